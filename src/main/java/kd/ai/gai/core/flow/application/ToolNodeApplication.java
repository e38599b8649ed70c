/*
 * Runs one tool node of a flow. It prepares the node environment, gathers the node's inputs into a
 * ToolMessage, and sends them to ToolService as a request map. A null or FAILED result becomes a
 * KDException. On success, only the returned data fields named as output variables are written
 * back as node properties; then a trace log is saved and the debug variable values are cached. The
 * breakpoint hooks and compile do nothing, so all the work happens in invoke.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ToolMessage;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ToolNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(ToolNodeApplication.class);
    private Context context;
    private Flow gaiFlow;

    private ToolAction action;
    /**
     * Index of this node's branch in a parallel run, passed on to FlowUtils.buildInputData when
     * the inputs are gathered.
     */
    private int parallelIndex;

    public ToolNodeApplication(Context context, Flow gaiFlow, ToolAction action, int parallelIndex) {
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
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void invoke(Execution e) {
        // Taken before initialization, so the start time handed to the trace log covers the whole
        // node run, tool call included.
        long start = System.currentTimeMillis();
        // node initializer
        initExecEnv(this.context, this.action, this.gaiFlow, e);

        ToolMessage message = buildToolMessage(context, gaiFlow, action, e, parallelIndex);

        Map<String, Object> toolRequestParams = buildToolRequestParams(message);

        BaseResult toolResult = ToolService.toolService(toolRequestParams);
        // A null result and a FAILED error code both abort the node before any output is set; the
        // failed case first logs the whole result as JSON.
        if (toolResult == null) {
            log.info("flow error result: tool request return NULL");
            throw new KDException(Errors.TOOL_NO_RETURN);
        } else if (toolResult.getErrCode().equals(BaseResult.FAILED)) {
            log.info("flow error result {}", JsonUtil.toJson(toolResult));
            throw new KDException(Errors.TOOL_REQUEST_FAILED);
        }

        // Outputs are written as node properties before the trace log is saved and the debug
        // values are cached.
        Map<String, String> resultMap = buildResultMap(this.action, toolResult);
        // 接收节点输出参数
        FlowUtils.setNodeProperties(e, message.getNodeId(), resultMap);

        saveTraceLog(context, gaiFlow, action, message, start, resultMap);

        //缓存工具输出变量值,用于前端变量选择和cps变量替换
        cacheDebugVarValue(context, gaiFlow, action.getId(), e);
    }

    public ToolMessage buildToolMessage(Context context, Flow flow, ToolAction toolAction, Execution e, int parallelIndex) {
        ToolMessage toolMessage = new ToolMessage();
        toolMessage.setChatSessionId(context.getChatSessionId());
        toolMessage.setPageId(context.getBizPageId());
        toolMessage.setFlowId(flow.getId());
        toolMessage.setNodeId(toolAction.getId());
        toolMessage.setToolId(toolAction.getToolId());
        toolMessage.setToolType(toolAction.getToolType());

        Map<String, String> params = FlowUtils.buildInputData(context, action, e, parallelIndex);
        // Runs after buildInputData, so an input variable replaces any gathered entry with the
        // same name; if both supply "city", the variable's value is sent.
        buildCustomInputParams(params, toolAction);
        toolMessage.setInputParams(params);

        return toolMessage;
    }

    private void buildCustomInputParams(Map<String, String> params, ToolAction toolAction) {
        List<Var> inputVarList = toolAction.getInputVarList();
        if (inputVarList != null) {
            for (Var var : inputVarList) {
                if (var.isInput())
                    params.put(var.getName(), var.getValue());
            }
        }
    }

    /**
     * Keeps only the keys of the returned data that match an output variable name, turning each
     * value into text with String.valueOf. Data {"a":1,"b":2} with outputs [a] gives {"a":"1"}. A
     * null value becomes "null", and a declared output missing from the data is missing from the
     * map.
     */
    private Map<String, String> buildResultMap(ToolAction toolAction, BaseResult toolResult) {
        List<Var> outputVarList = toolAction.getOutputVarList();
        Set<String> outputSet = new HashSet<>(outputVarList.size());
        for (Var var : outputVarList) {
            outputSet.add(var.getName());
        }

        JSONObject jsonObject = toolResult.getDataAsJSONObject();
        Map<String, String> resultMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            if (outputSet.contains(entry.getKey())) {
                resultMap.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return resultMap;
    }

    /**
     * ToolService receives the tool id, tool type, chat session id and input map under the keys
     * toolId, type, chatSessionId and params.
     */
    private Map<String, Object> buildToolRequestParams(ToolMessage message) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("toolId", message.getToolId());
        requestParams.put("type", message.getToolType());
        requestParams.put("chatSessionId", message.getChatSessionId());
        requestParams.put("params", message.getInputParams());

        return requestParams;
    }
}
