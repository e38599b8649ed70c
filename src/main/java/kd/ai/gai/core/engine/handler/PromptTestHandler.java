/*
 * Pushes a prompt-test model reply to the client and logs it. The session Context is looked up in
 * FlowCacheData by the callback's chat session id. An error code other than OK pushes the error,
 * logs the call and stops there. Otherwise the handler pushes through either the streaming or the
 * non-streaming path, then sends the bottom message that lists the citations.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 提示词测试回调
 */
public class PromptTestHandler implements IActionCallBack<PromptTestCallbackMessage> {

    @Override
    public void callback(PromptTestCallbackMessage callbackMessage) {

        String chatSessionId = callbackMessage.getChatSessionId();
        // The context is used right away with no null check, so it must already be cached for this
        // chat session when the callback arrives.
        Context context = FlowCacheData.getContext(callbackMessage.getChatSessionId());
        String assistantPageId = context.getAssistantPageId();
        String rootPageId = context.getRootPageId();
        String globalSessionId = context.getGlobalSessionId();
        String taskId = callbackMessage.getTaskId();
        // The stream and think pushes use the fixed flow id "0", while the bottom message below
        // uses the callback's own flow id.
        String flowId = "0";
        // This early return also skips the bottom message, so a failed call shows no reference
        // files.
        if (!Errors.OK.getCode().equals(callbackMessage.getErrCode())) {
            PushMsgService.pushErrMsg(context, callbackMessage.getErrCode(), callbackMessage.getErrMsg());
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);
            return;
        }

        String llmValue = callbackMessage.getLlmValue();
        String llmThink = callbackMessage.getLlmThink();
        if (callbackMessage.isStream()) {
            if (callbackMessage.isEnd()) {
                // 流式结束推送
                if (StringUtils.isNotEmpty(llmValue)) {
                    // On the final stream chunk, any remaining value is pushed first, and then the
                    // stream-down push closes the stream whether or not that value was empty.
                    PushMsgService.pushStreamChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                }
                PushMsgService.pushStreamDown(context, taskId, flowId, callbackMessage.getLlmValue(), "", "0");
                // 保存日志
                TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
            } else {
                // 流式模式推送
                if (StringUtils.isNotEmpty(llmThink)) {
                    // Mid-stream, think text wins: a chunk that carries both think and value
                    // pushes only the think part, and a chunk with neither is neither pushed nor
                    // logged.
                    PushMsgService.pushStreamThinkChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
                    // 保存日志
                    TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
                } else if (StringUtils.isNotEmpty(llmValue)) {
                    PushMsgService.pushStreamChat(context, taskId, flowId, callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                    // 保存日志
                    TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
                }
            }

        } else {
            // 非流式模式推送
            if (StringUtils.isNotEmpty(llmThink)) {
                // Unlike the streaming path, a non-streamed reply can push both parts, think
                // first, and is logged once even if both are empty.
                PushMsgService.pushThinkChat(context, taskId, llmThink, callbackMessage.getSearchInfos());
            }
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushChat(context, taskId, llmValue, callbackMessage.getSearchInfos());
            }
            TraceUtil.savePromptTestStreamAsyncLLMLog(context, callbackMessage);
        }
        // The long flow id is turned into a string by concatenating it with an empty string.
        LLMActionHandler.sendChatBottomMsg(context, "gai_gpt_playground", assistantPageId, rootPageId, globalSessionId, chatSessionId, taskId, callbackMessage.getFlowId() + "", "参考文件", callbackMessage.getCitationInfos());
    }
}
