/*
 * Opens one batch of a parallel block, for the batch number given by parallelIndex. It first
 * terminates the execution for batches whose index is not below the parallel limit. It then
 * exposes each block variable's whole array under its plain name and in the node scope, reading
 * constants from the var's JSON value and other vars from the prefixed variable the init node
 * stored. Finally it copies the init node's memory snapshot into this execution's memory and
 * records each array's element at parallelIndex in the trace.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.flow.script.GaiScript;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class ParallelBlockStartNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(ParallelBlockStartNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private ParallelAction action;
    private int parallelIndex;

    public ParallelBlockStartNodeApplication(Context context, Flow gaiFlow, ParallelAction action, int parallelIndex) {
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
        long start = System.currentTimeMillis();

        String parallelLimitVar = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, Constant.ENGINE.PARALLEL_LIMIT, this.action.getId());
        int parallelLimit = (int) e.get(parallelLimitVar);
        // Example: with a limit of 3, indices 0, 1 and 2 run and index 3 terminates; this also
        // keeps the end node's write into its array within bounds.
        if (this.parallelIndex > parallelLimit-1){
            log.info("并行节点：{}({})入参数组超过并行运行数量设置， parallelIndex：{} / {}", this.action.getName(), this.action.getId(), this.parallelIndex, parallelLimit);

            //中断后续处理
            e.terminate();
            // Returning before initExecEnv means a terminated batch saves no trace and no debug
            // values.
            return;
        }

        initExecEnv(context, action, gaiFlow, e);

        Map<String, Object> scriptCtx = new HashMap<>(10);
        scriptCtx.putAll(Constant.ENGINE.scriptCtx);
        scriptCtx.put("parallelBlockNodeName", String.valueOf(action.getName()));
        String code = "println('parallelBlockStart, nodeName:' + parallelBlockNodeName + ' parallelArrayIndex:" + parallelIndex + "');";
        Script script = GaiScript.compile(code, scriptCtx);
        script.eval(scriptCtx);

        Map<String, String> bizResult = new HashMap<>();
        bizResult.put("parallelIndex", String.valueOf(this.parallelIndex));
        List<Var> varList = this.action.getVarList();
        if (varList != null && !varList.isEmpty()) {
            varList.forEach(var -> {
                List<Object> valueList = new ArrayList<>();
                if (var.isInput()){
                    if (StringUtils.isNotEmpty(var.getValue())) {
                        //输入参数是常量
                        valueList = JSONObject.parseArray(var.getValue(), Object.class);
                    }
                } else {
                    String inputVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, var.getName(), this.action.getId());
                    // Reads the list the init node stored under the same prefixed name; the cast
                    // assumes that value is a list.
                    valueList = (List<Object>) FlowUtils.getFlowVarValue(inputVarName, e, var.getVarFieldType());
                }
                //将数组设置到variable，key为变量名称（不带nodeId）
                e.set(var.getName(), valueList);
                //将变量值封装到节点作用域
                FlowUtils.setNodeProperty(e, this.action.getId(), var.getName(), valueList);

                // An array with no element at parallelIndex, or a null at that position, is
                // recorded as "null"; an empty constant value yields an empty list.
                Object item = this.parallelIndex < valueList.size() ? valueList.get(this.parallelIndex) : null;
                bizResult.put(var.getName(), String.valueOf(item));
            });
        }

        //将并行初始化节点缓存的内存属性填充到当前执行环境
        String parentMemoryPropertiesVarName = String.format("%s_%s_%s", Constant.ENGINE.PARALLEL_BLOCK_INPUT_PREFIX, "parentMemoryProperties", this.action.getId());
        String parentMemoryProperties = (String) e.get(parentMemoryPropertiesVarName);
        if(StringUtils.isNotEmpty(parentMemoryProperties)) {
            // The snapshot is the init node's memory properties as JSON; each entry is set one by
            // one, overwriting any property with the same key already in this execution's memory.
            Map data = JSONObject.parseObject(parentMemoryProperties);
            DataArea memory = e.getMemory();
            for (Iterator iterator = data.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ?> entry = (Map.Entry) iterator.next();
                memory.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // Only the element this batch works on is traced: an array ["x","y"] at index 1 records y.
        VirtualAction virtualAction = new VirtualAction(this.action.getId(), e.getDefine().getTitle());
        this.saveTraceLog(this.context, this.gaiFlow, virtualAction, null, start, bizResult);
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

}
