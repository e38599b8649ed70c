/*
 * Resumes a flow after a repository-reply node. inject first restores the memory properties
 * carried by the message into the Execution. It then looks up the session context and the cached
 * flow, writes the message's flow output as the node's properties, and refreshes the cached debug
 * variable values.
 */
package kd.ai.gai.core.flow.callback;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.flow.application.BaseNodeApplication;
import kd.ai.gai.core.flow.application.MessageNodeApplication;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class RepoReplyNodeCallback extends BaseNodeApplication implements Callback {
    private static final Log log = LogFactory.getLog(MessageNodeApplication.class);

    @Override
    public void compile(VariableScope scope) {
        // 空方法
    }

    @Override
    public boolean inject(Execution e, Object params) {
        log.info("RepoReplyHandler callback");
        RepoReplyCallbackMessage callbackMessage = (RepoReplyCallbackMessage) params;


        //注入变量
        String memoryProperties = callbackMessage.getMemoryProperties();
        // memoryProperties is a JSON string whose top level must be an object, because the parsed
        // value is cast to a Map.
        Map<String, ?> memoryPropertiesMap = (Map<String, ?>) JSON.parse(memoryProperties);
        // The memory properties are copied before the flow lookup. If the flow turns out to be
        // missing, they stay in the execution even though an exception follows.
        FlowUtils.copyNodeProperties(e, memoryPropertiesMap);

        String chatSessionId = callbackMessage.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        // A missing cached flow aborts with a flow-not-existed business error naming the flow id.
        if (flow == null) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            throw new KDBizException(Errors.flowInstanceNotExisted(callbackMessage.getFlowId()));
        }
        // Node outputs are set after the memory copy and before the cache refresh, so
        // cacheDebugVarValue sees both.
        FlowUtils.setNodeProperties(e, callbackMessage.getNodeId(), callbackMessage.getFlowOutput());
        cacheDebugVarValue(context, flow, callbackMessage.getNodeId(), e);
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
