/*
 * Resumes a flow after an ask-user node once the user's reply arrives. inject looks up the session
 * context and the cached flow, and builds the node's output map from the reply. It then saves the
 * node run log, writes the outputs into the Execution as that node's properties, and refreshes the
 * cached debug variable values. These steps run in order, so the log and the cache both see the
 * same output map. compile does nothing.
 */
package kd.ai.gai.core.flow.callback;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.flow.application.BaseNodeApplication;
import kd.ai.gai.core.flow.application.MessageNodeApplication;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public final class AskUserNodeCallback extends BaseNodeApplication implements Callback {
    private static final Log log = LogFactory.getLog(MessageNodeApplication.class);

    @Override
    public void compile(VariableScope scope) {
        // 空方法
    }

    @Override
    public boolean inject(Execution e, Object params) {
        // params must be an AskUserCallbackMessage; any other type fails here with a
        // ClassCastException.
        AskUserCallbackMessage callbackMessage = (AskUserCallbackMessage) params;
        // N1.根据用户的回复生成节点输出参数
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        // If the session context is gone (for example, evicted from the cache), the callback stops
        // with a business error that carries both the session id and the flow id.
        if (context == null) {
            log.error("会话ID（{}）的上下文不存在，有可能被清除", callbackMessage.getChatSessionId());
            throw new KDBizException(Errors.getFlowContextIsNull(
                    String.format("chat sessionid:%s flowId:%s", callbackMessage.getChatSessionId(), callbackMessage.getFlowId())));
        }

        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        if (flow == null) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            throw new KDBizException(Errors.flowInstanceNotExisted(callbackMessage.getFlowId()));
        }
        Map<String, String> outData = new HashMap<>();
        // The node id is assumed to name an AskUserAction in the cached flow, because the result
        // is cast without a check.
        AskUserAction askUserAction = (AskUserAction) flow.findActionById(callbackMessage.getNodeId());
        ChatMessage chatMessage = callbackMessage.getChatMessage();
        //创建变量
        if (!(chatMessage.getInParaMap() ==null || chatMessage.getInParaMap().isEmpty() )) {
            Map<String,String> inData = chatMessage.getInParaMap();
            for(Var var : askUserAction.getOutputVarList()){
                String val = inData.get(var.getName());
                if(val != null){
                    outData.put(var.getName(), val);
                }
            }
        }
        // Free-text input goes under the fixed key askUser_output, next to any declared variables.
        // Empty input leaves that key absent.
        if(StringUtils.isNotEmpty(chatMessage.getUserInput())){
            outData.put("askUser_output", chatMessage.getUserInput());
        }
        
        // N2.持久化节点运行日志
        long end = System.currentTimeMillis();
        Node node = flow.findNodeById(callbackMessage.getNodeId());
        TraceUtil.saveFlowNodeLog(new Result(Errors.OK), context, flow, node, callbackMessage.getMessage(),
                askUserAction, callbackMessage.getStartTs(), end, outData);
        // N3.更新节点属性，以便后续节点可以从Execution中获取当前节点的执行结果
        FlowUtils.setNodeProperties(e, callbackMessage.getNodeId(), outData);
        // N4.更新本地缓存中的变量
        cacheDebugVarValue(context, flow, callbackMessage.getNodeId(), e);
        // The method either returns true or throws; it has no false path.
        return true;
    }
    
    @Override
    public String toString() {
        return "";
    }
}
