/*
 * Runs a user script as a flow node. buildCodeMessage resolves each mapped input from upstream
 * node variables, records it in an ordered parameter map and substitutes it into the code text.
 * invoke compiles the result with the engine's shared script context plus $input, evaluates it,
 * and stores the output either as one "output" string or, when JSON parsing is enabled, as one
 * property per configured output variable. Compile, run and parse failures are each turned into a
 * distinct KDBizException naming the action. The outputs go to the trace log and the debugger
 * cache.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.CodeMessage;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CodeNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(CodeNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private CodeAction action;
    //并行任务中的第几个任务
    private int parallelIndex;

    public CodeNodeApplication(Context context, Flow gaiFlow, CodeAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        long start =System.currentTimeMillis();
        initExecEnv(context,action,gaiFlow, e);
        CodeMessage message = buildCodeMessage(context, gaiFlow, action, e,parallelIndex);
        // The engine-wide script context is copied into a new map so that adding $input does not
        // change the shared context.
        Map<String, Object> scriptCtx = new HashMap<>(10);
        scriptCtx.putAll(Constant.ENGINE.scriptCtx);
        scriptCtx.put("$input",message.getInParams());

        Script p = null;
        Object result = null;
        try {
            // Compiling separately from evaluating lets syntax errors be reported as compile
            // errors and runtime failures as execute errors.
            p = GaiScript.compile(message.getCode(), scriptCtx);
        }catch (Exception ex){
            log.error("代码编译错误:{}"+ex.getMessage(),ex);
            throw new KDBizException(Errors.codeCompileError(action.getName(), ex.getMessage()));
        }

        try {
            result =p.eval(scriptCtx);
            log.info("code eval result: {}", result);
        } catch (Exception ex) {
            String msg = Util.formatException(ex);
            log.error("代码执行异常:{}"+msg,ex);
            throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage()));
        }
        // The evaluation result is reduced to a string first; both output modes start from this
        // string.
        String resultStr = StrUtils.getEvalResult(result);
        Map<String,String> outputDataMap = new HashMap<>();

        if (message.isEnableParseJson()) {
            //解析执行结果
            if (StringUtils.isEmpty(resultStr)) {
                log.error("执行结果为空");
                throw new KDBizException(Errors.codeResultParseError(action.getName(), "代码执行结果为空。"));
            }
            JSONObject resultJo;
            try {
                resultJo = JSONObject.parseObject(resultStr);
            } catch (Exception ex) {
                log.error("执行结果转JSON异常:{}"+ex.getMessage(),ex);
                throw new KDBizException(Errors.codeResultParseError(action.getName(), String.format("代码执行结果：%s。不是有效JSONObject。", resultStr)));
            }
            List<Var> outputVarList = action.getOutputVarList();
            //根据结果和输出变量配置设置变量值
            if (outputVarList != null && !outputVarList.isEmpty()) {
                outputVarList.forEach(var -> {
                    // Each output variable is looked up by name in the parsed object, and a
                    // missing key stores null. For {"a":1} with outputs a and b, a is "1" and b is
                    // null.
                    Object varValue = resultJo.get(var.getName());
                    FlowUtils.setNodeProperty(e, action.getId(), var.getName(), varValue);

                    outputDataMap.put(var.getName(),varValue != null ? varValue.toString() :null);
                });
            }
        }else{
            //直接存结果
            FlowUtils.setNodeProperty(e, action.getId(), "output", resultStr);
            outputDataMap.put("output",resultStr);
        }

        action.setName(e.getDefine().getTitle());
        saveTraceLog(context,gaiFlow,action,message,start,outputDataMap);
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

    public CodeMessage buildCodeMessage(Context context, Flow flow, CodeAction codeAction, Execution e, int parallelIndex) {
        // An AtomicReference holds the code so the lambda below can replace it after each
        // substitution.
        AtomicReference<String> code = new AtomicReference<>(codeAction.getCode());
        CodeMessage message = new CodeMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(codeAction.getId());
        message.setEnableParseJson(codeAction.isEnableParseJson());
        Map<String, Object> inParams = new LinkedHashMap<>();
        // chatSessionId is always the first entry of the LinkedHashMap; a mapped input with that
        // name overwrites its value.
        inParams.put("chatSessionId",context.getChatSessionId());

        List<VarMapper> inParamMap = codeAction.getInParamMap();
        if (inParamMap != null && !inParamMap.isEmpty()) {
            //有入参需要
            inParamMap.forEach(inParam -> {
                String propertyName = FlowUtils.getPropertyName(inParam.getOutNodeId(), inParam.getOutVarName());
                // The value is read for this parallel task's index, so parallel copies of the node
                // each see their own upstream values.
                String value = FlowUtils.getVarValue(context, propertyName,e,parallelIndex);
                inParams.put(inParam.getInVarName(), value);
                // Substitutions run in mapping order, and each one works on the code text left by
                // the previous one.
                code.set(FlowUtils.fillCode(code.get(), inParam.getInVarName(), value));
            });
        }
        message.setInParams(inParams);
        message.setCode(code.get());
        return message;
    }

}
