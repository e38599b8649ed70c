/*
 * Closes a flow in a chat session. It builds the final Result, either the message's error code or
 * OK with output variables gathered from cached node data, and caches it as JSON under
 * "sessionId_defId". It then stops the flow's runtime, releases that key and pushes a waiting-done
 * notice. Last, it clears the cached data for this round. When the flow has already left the
 * cache, only the waiting-done notice is pushed and OK is returned.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EndFlowHandler implements IMessageHandler<EndFlowMessage> {

    private static final Log log = LogFactory.getLog(EndFlowHandler.class);

    @Override
    public Result process(Context context, EndFlowMessage message) {
        Flow flow = FlowCacheData.getFlowById(context.getChatSessionId(), message.getFlowId());
        if (flow == null) {
            log.error("flow {} 不存在，缓存被清除", message.getFlowId());
            PushMsgService.pushWaitingDone(context);
            return new Result(Errors.OK);
        }
        Result flowResult;
        if (message.isError()) {
            flowResult = new Result(message.getErrorCode());
        } else {
            flowResult = new Result(Errors.OK);
            List<VarMapper> outParamMap = flow.getEnd().getOutParamMap();
            if (outParamMap != null && !outParamMap.isEmpty()) {
                Map<String, String> data = new HashMap<>(outParamMap.size());
                for (VarMapper varMapper : outParamMap) {
                    // Each mapper copies one value from an output node's cache into data under the
                    // input name; mapper (out node 7, out var "answer", in var "reply") sets
                    // data["reply"] to node 7's "answer", or null if it is absent.
                    Map<String, String> outDataMap = FlowCacheData.getFlowNodeData(context.getChatSessionId(), flow.getId(), varMapper.getOutNodeId());
                    data.put(varMapper.getInVarName(), outDataMap.get(varMapper.getOutVarName()));
                }
                flowResult.setData(data);
            }
        }
        flowResult.setStatus(Result.Status.END);
        // Key is the session id plus the flow definition id, e.g. "s1_300"; the same key is used
        // to cache the result and to release.
        String key = String.format("%s_%s", context.getChatSessionId(), flow.getDefId());
        // The result is cached before ClusterWaiter.release is called with the key, so it is
        // already stored when the release happens.
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));
        terminateRuntime(context, flow);
        ClusterWaiter.release(key);
        PushMsgService.pushWaitingDone(context);
        clearFlowCacheData(context, message, flow);
        return flowResult;
    }

    private static void terminateRuntime(Context context, Flow flow) {
        FlowRuntime runtime = FlowCacheData.getRuntime(context.getChatSessionId(), flow.getId());
        if (runtime != null && !runtime.isTerminated()) {
            runtime.terminate();
            // The runtime document is cleared only when a live runtime was found and terminated
            // here.
            FlowCacheData.clearCache(context.getChatSessionId(), String.format("%s_%s", flow.getId(), "FLOW_RUNTIME_DOC"));
        }
    }

    /**
     * 清除本轮会话生成的数据
     */
    private void clearFlowCacheData(Context context, EndFlowMessage message, Flow flow) {
        String chatSessionId = context.getChatSessionId();
        long flowId = message.getFlowId();
        // Node data is removed for the start node and every action, then the flow itself and the
        // session's "_ASK_USER" entry.
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        FlowCacheData.clearFlow(chatSessionId, flowId);
        FlowCacheData.clearCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");
    }
}
