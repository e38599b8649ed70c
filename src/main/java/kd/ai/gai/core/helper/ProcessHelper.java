/*
 * Starts a service-orchestration flow for one process id and blocks until its final result is
 * available. callProcess builds a fresh API context and picks either the new flow engine or the
 * legacy handler engine, while agentCallProcess reuses the context cached for the session named in
 * params and always uses the flow engine. When the first result is still RUNNING, both wait on
 * ClusterWaiter under a key made of the session id and process id, then read the final result JSON
 * from FlowCacheData under that same key. The flow side must therefore store its result there and
 * wake the waiter using the same key format.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.util.FlowUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 服务编排辅助工具
 */
public class ProcessHelper {

    /**
     * Only static helpers; no instances are created.
     */
    private ProcessHelper() {}

    private static final Log logger = LogFactory.getLog(ProcessHelper.class);

    public static Result callProcess(long processId, String userInput, Map<String, String> params) {
        Context context = Context.create4API();
        String chatSessionId = context.getChatSessionId();
        // 构建入参消息
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(processId);
        startFlowMessage.setChatSessionId(chatSessionId);
        startFlowMessage.setInParams(params);
        startFlowMessage.setUserInput(userInput);
        Result result = null;
        // The engine choice is global, made by AgentServiceService, not per process.
        if (AgentServiceService.isNewFlowEngine()) { // 新版流程引擎
            result = FlowUtils.startFlow(context, startFlowMessage);
        } else { // 旧版插件引擎
            result = HandlerFactory.runHandler(context, startFlowMessage);
        }
        // Kept before the wait because the result object may be replaced by a timeout result or a
        // deserialized one, and the trace id is put back on it at the end.
        String traceId = result.getTraceId();
        if (result.getStatus() == Result.Status.RUNNING) {
            // For session "abc" and process 42 the key is "abc_42"; the flow must use this exact
            // format when it caches its result and signals the waiter.
            String key = String.format("%s_%s", chatSessionId, processId);
            try {
                ClusterWaiter.waiting(chatSessionId, key);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the cache is still read afterwards, so with no
                // entry the call ends as FLOW_RUN_TIMEOUT.
                logger.error(e.getMessage(), e);
            } finally {
                // Runs whether the wait returned or threw, so the waiter registration for this key
                // is released in both cases.
                ClusterWaiter.remove(key);
            }
            String resultStr = FlowCacheData.getCache(chatSessionId, key);
            // A missing cache entry after the wait is reported as a timeout error, not as null.
            if (resultStr == null) {
                result = new Result(Errors.FLOW_RUN_TIMEOUT);
            } else {
                // Cleared once read so a later call with the same session and process does not
                // pick up this stale result.
                FlowCacheData.clearCache(chatSessionId, key);
                result = JSON.parseObject(resultStr, Result.class);
                // Result的errorCode需要手动转换一下
                JSONObject jsonObject = JSON.parseObject(resultStr);
                // The nested object is rebuilt from its "code" and "message" fields; when it is
                // absent, the errorCode from the plain bean parse is left as is.
                JSONObject errorCodeObj = jsonObject.getJSONObject("errorCode");
                if (errorCodeObj != null) {
                    result.setErrorCode(
                        new ErrorCode(errorCodeObj.getString("code"), errorCodeObj.getString("message")));
                }
            }
        }
        result.setTraceId(traceId);
        return result;
    }

    public static Result agentCallProcess(long processId, String userInput, Map<String, String> params) {
        // The session id must be passed in params; the context is the one already cached for that
        // session rather than a new API context.
        String chatSessionId = params.get("chatSessionId");
        Context context = FlowCacheData.getContext(chatSessionId);
        // 构建入参消息
        StartFlowMessage startFlowMessage = new StartFlowMessage();
        startFlowMessage.setProcessId(processId);
        startFlowMessage.setChatSessionId(chatSessionId);
        startFlowMessage.setInParams(params);
        startFlowMessage.setUserInput(userInput);
        Result result = FlowUtils.startFlow(context, startFlowMessage);

        String traceId = result.getTraceId();
        if (result.getStatus() == Result.Status.RUNNING) {
            String key = String.format("%s_%s", chatSessionId, processId);
            try {
                ClusterWaiter.waiting(chatSessionId, key);
                // Runs only when the wait returns normally; on interrupt the waiting push is
                // skipped.
                PushMsgService.pushWaiting(context, 0L, context.getTaskId());
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            } finally {
                ClusterWaiter.remove(key);
            }
            String resultStr = FlowCacheData.getCache(chatSessionId, key);
            if (resultStr == null) {
                result = new Result(Errors.FLOW_RUN_TIMEOUT);
            } else {
                FlowCacheData.clearCache(chatSessionId, key);
                result = JSON.parseObject(resultStr, Result.class);
                // Result的errorCode需要手动转换一下
                JSONObject jsonObject = JSON.parseObject(resultStr);
                JSONObject errorCodeObj = jsonObject.getJSONObject("errorCode");
                if (errorCodeObj != null) {
                    result.setErrorCode(
                            new ErrorCode(errorCodeObj.getString("code"), errorCodeObj.getString("message")));
                }
            }
        }
        result.setTraceId(traceId);
        return result;
    }

}
