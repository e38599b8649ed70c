/*
 * Sends the results of a microservice-started prompt call back to that service. callback builds
 * the payload and finds the session context by the message's session id. It then reads the target
 * service from the context's callback string, invokes that service and finally records a trace log
 * for the session.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.ai.gai.core.api.mservice.MserviceResultHelper;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 微服务发起的提示词调用的结果回调：把每个模型结果（流式时每个分片）按 MserviceResultHelper.buildCallMsg
 * 的格式回调给发起方的微服务。目标服务取自会话上下文中的回调信息（CallBackInfo 的 JSON，与推送消息的回调相同）；
 * 消息带的 cloudId、appId 不为空时优先使用。
 */
public class MserviceLLMHandler implements IActionCallBack<MserviceLLMCallbackMessage> {

    private static final Log log = LogFactory.getLog(MserviceLLMHandler.class);

    /**
     * The payload goes to the service as one JSON string argument. Without a session context or
     * callback service the result is only logged; a failing call is logged and not retried.
     */
    @Override
    public void callback(MserviceLLMCallbackMessage message) {
        // Built and serialized first, so that even the no-callback warning can log the full
        // result.
        Map<String, Object> payload = MserviceResultHelper.buildCallMsg(message);
        String payloadJson = JSON.toJSONString(payload);
        Context context = FlowCacheData.getContext(message.getChatSessionId());
        // A missing context means no callback info here and, further down, no trace log either.
        CallBackInfo callBackInfo = context == null ? null : parseCallBackInfo(context.getCallbackUrl());
        if (callBackInfo == null || StringUtils.isEmpty(callBackInfo.getServiceName())
                || StringUtils.isEmpty(callBackInfo.getMethodName())) {
            log.warn("微服务提示词回调：会话({})没有回调服务，结果未回调:{}", message.getChatSessionId(), payloadJson);
        } else {
            // isEmpty treats null and empty alike, so for either the value from the callback info
            // is used. A non-empty message value replaces it, for appId just as for cloudId.
            String cloudId = StringUtils.isEmpty(message.getCloudId()) ? callBackInfo.getCloudId() : message.getCloudId();
            String appId = StringUtils.isEmpty(message.getAppId()) ? callBackInfo.getAppId() : message.getAppId();
            try {
                Object ret = DispatchServiceHelper.invokeBizService(cloudId, appId, callBackInfo.getServiceName(),
                        callBackInfo.getMethodName(), new Object[]{payloadJson});
                log.info("微服务提示词回调 {}.{}.{}.{} 完成，返回:{}", cloudId, appId, callBackInfo.getServiceName(),
                        callBackInfo.getMethodName(), JSON.toJSONString(ret));
            } catch (Exception e) {
                log.error("微服务提示词回调失败:" + e.getMessage(), e);
            }
        }
        if (context != null) {
            TraceUtil.saveMserviceStreamAsyncLLMLog(context, message);
        }
    }

    /**
     * The context's callback holds either a URL or CallBackInfo JSON; only the JSON form names a
     * service.
     */
    private static CallBackInfo parseCallBackInfo(String callback) {
        // A URL-style callback, meaning anything that does not start with '{' after trimming,
        // gives null; callback treats that the same as a missing service.
        if (StringUtils.isEmpty(callback) || !callback.trim().startsWith("{")) {
            return null;
        }
        try {
            return JSON.parseObject(callback, CallBackInfo.class);
        } catch (Exception e) {
            // Malformed JSON also yields null after this warning, rather than failing the
            // callback.
            log.warn("回调信息不是有效的JSON:{}", callback);
            return null;
        }
    }
}
