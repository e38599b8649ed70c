/*
 * Stops a running chat answer and flow. Stop state is kept as the string "TRUE" in app caches,
 * keyed by the chat session or the task id. Running code polls those flags through isTaskStopped,
 * isSSEStopped and isStopped. process sets the flags, marks the user message cancelled, pushes the
 * stop, clears the ask-user cache, stops the task, reports a STOP feedback and ends the flow.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.StringUtils;

/**
 * 停止处理
 */
public class StopStreamHandler implements IMessageHandler<StopStreamMessage> {
    private static final Log logger = LogFactory.getLog(StopStreamHandler.class);

    /**
     * 停止流式输出业务处理过程如下：
     * <p>
     * 1. 标记流程已取消
     * 2. 停止 SSE 的 iterator 检测
     * 3. 把当前用户消息设置为取消状态
     * 4. 发送停止消息到客户端
     * 5. 清理当前会话的用户交互消息
     * 6. 停止对话的 gpt 响应
     * 7. 上报用户反馈
     * 8. 强制结束流程
     */
    @Override
    public Result process(Context context, StopStreamMessage message) {
        // 中止当前流程的下一动作
        FlowCacheData.putCache(context.getChatSessionId(), "flowCancelled", "true");

        // 停止 sse 迭代
        stopSSEIterator(context.getChatSessionId(), message.getSseRequestTraceId());

        // 更新数据库，当前用户消息
        MessageService.updateUserMessage2Cancelled(context.getChatSessionId());

        // 推送客户端停止
        PushMsgService.pushStopStream(context);

        // 清理用户交互的缓存值
        FlowCacheData.clearCache(context.getChatSessionId(), context.getChatSessionId() + "_ASK_USER");

        // 停止文本生成
        if (StringUtils.isNotEmpty(message.getTaskId())) {
            // A text-generation task is stopped only when the message names one.
            stopTask(message.getTaskId());
        }

        // 用户反馈-停止流式输出
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.STOP.getId(), KDDateUtils.now().getTime()));

        // 强行结束 StartFlow 执行的当前流程
        if (message.getFlowId() != 0) {
            // Only a nonzero flow id gets the F_STOP flag; both branches then end the flow with
            // the same arguments.
            IAppCache sessionCache = EngineCache.getAppCache(context.getChatSessionId());
            sessionCache.put(getFlowStopFlagKey(message.getFlowId()), "TRUE");
            return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);
        }

        return FlowNextHandler.endFlow(context, message.getFlowId(), false, null);

    }


    /**
     * 通过设置停止标志，通知 sse 的 iterator 停止迭代
     */
    private void stopSSEIterator(String chatSessionId, String sseRequestTraceId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        // The key includes the SSE request trace id, so only that request's iterator sees the
        // stop.
        sessionCache.put(getSSEIteratorStopFlagKey(chatSessionId, sseRequestTraceId), "TRUE");
    }

    // 会话级 sse 停止标记缓存 key
    private static String getSSEIteratorStopFlagKey(String chatSessionId, String sseRequestTraceId) {
        // For session "s1" and trace "t9" the key is "SSE_STOP_s1_t9".
        return String.format(String.format("SSE_STOP_%s_%s", chatSessionId, sseRequestTraceId));
    }

    private static String getFlowStopFlagKey(long flowId) {
        // For flow 42 the key is "F_STOP_42".
        return "F_STOP_" + flowId;
    }

    /**
     * Always sets the task's stop flag. Only an all-digit task id, such as "12345", is also sent
     * to LlmService.stopGpt, while an id like "abc-1" only gets the flag. A digit string beyond
     * the long range passes the regex but makes parseLong throw, after the flag is already set.
     */
    public static void stopTask(String taskId) {
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        taskCache.put("stop_stream" + taskId, "TRUE");
        if (taskId.matches("\\d+")) {
            //是 gpt 停止
            LlmService.stopGpt(Long.parseLong(taskId));
        }
    }

    /**
     * Reads the flag that stopTask writes, in the same task-scoped cache and under the same key.
     */
    public static boolean isTaskStopped(String taskId) {
        IAppCache taskCache = EngineCache.getAppCache(taskId);
        return "TRUE".equals(taskCache.get("stop_stream" + taskId, String.class));
    }

    public static boolean isSSEStopped(String chatSessionId, String sseRequestTraceId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        return "TRUE".equals(sessionCache.get(getSSEIteratorStopFlagKey(chatSessionId, sseRequestTraceId), String.class));
    }

    /**
     * 检查当前流程是否被标记为停止，或当前请求的 SSE 是否已被停止。
     * @param chatSessionId
     * @param flowId
     * @return
     */
    public static boolean isStopped(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        // The SSE check uses the trace id of the current RequestContext, so it detects only a stop
        // aimed at the request running this check.
        return "TRUE".equals(sessionCache.get(getFlowStopFlagKey(flowId), String.class)) || isSSEStopped(chatSessionId, RequestContext.get().getTraceId());
    }


    /**
     * Clears only the flow flag; the SSE and task stop flags stay in their caches.
     */
    public static void removeStopFlag(String chatSessionId, long flowId) {
        IAppCache sessionCache = EngineCache.getAppCache(chatSessionId);
        sessionCache.remove(getFlowStopFlagKey(flowId));
    }
}
