/*
 * Resumes a flow after a prompt (LLM) node. inject casts params to an LLM callback message and
 * fetches the session context and the cached flow. It then copies the output computed in the LLM
 * flow into the main Execution as that node's properties, and refreshes the cached debug variable
 * values.
 */
package kd.ai.gai.core.flow.callback;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.flow.application.BaseNodeApplication;
import kd.ai.gai.core.flow.application.MessageNodeApplication;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class PromptNodeCallback extends BaseNodeApplication implements Callback {
    private static final Log log = LogFactory.getLog(MessageNodeApplication.class);

    @Override
    public void compile(VariableScope scope) {
        // 空方法
    }

    @Override
    public boolean inject(Execution e, Object params) {
        LLMActionCallbackMessage callbackMessage = (LLMActionCallbackMessage) params;
        // N1.将LLM Flow中计算得到的节点参数，注入到主Execution中
        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        // Node properties are written before cacheDebugVarValue, so the cache step reads an
        // execution that already holds this node's outputs.
        FlowUtils.setNodeProperties(e, callbackMessage.getNodeId(), callbackMessage.getFlowOutput());
        cacheDebugVarValue(context, flow, callbackMessage.getNodeId(), e);
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
