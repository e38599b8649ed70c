/*
 * Passes API-service prompt calls to the general LLM handler and relays the asynchronous results.
 * process wraps the API message in an LLMMessage that carries an APICallbackMessage holding the
 * chat session id, runs it through HandlerFactory and returns a result flagged as callback.
 * callback receives each piece of model output and numbers it with GaiCache.counter for the task.
 * It converts knowledge citations to API reference data and hands the payload to pushMessage.
 * pushMessage streams the JSON to a PromptIterator found for the session and trace id, or else
 * stores it in GaiCache.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.APILLMData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.sse.cache.SSEIteratorCache;
import kd.ai.gai.core.sse.iterator.PromptIterator;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.httpsse.core.BlockingIterator;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * API服务的大模型提示词处理及回调处理类
 */
public class APILLMHandler implements IMessageHandler<APILLMMessage>, IActionCallBack<APICallbackMessage> {

    private static final Log logger = LogFactory.getLog(APILLMHandler.class);

    @Override
    public void callback(APICallbackMessage message) {
        logger.info(String.format("【GPT提示-OpenApi服务】API回调，回调信息：%s ", JSON.toJSONString(message)));
        String chatSessionId = message.getChatSessionId();
        String taskId = message.getTaskId();
        // Sequence number for this callback within the task; pushMessage also uses it to build the
        // cache key.
        long seqNo = GaiCache.counter(taskId);
        List<KnowledgeCitationData> citationInfos = message.getCitationInfos();
        List<APIReferenceData> apiReferenceData = KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);
        // Citations are serialized to a JSON string before they go into the payload.
        APILLMData llmData = new APILLMData(message.getTaskId(), message.getErrCode(), message.getErrMsg(),
            seqNo, message.isStream(), message.isEnd(), message.getLlmValue(), message.getLlmThink(), JsonUtil.toJson(apiReferenceData));
        llmData.setSessionId(chatSessionId);
        pushMessage(llmData);
        // 记录流式输出日志
        TraceUtil.saveIfStreamAsyncLLMLog(FlowCacheData.getContext(chatSessionId), message);
    }

    @Override
    public Result process(Context context, APILLMMessage message) {
        // Only the chat session id is set here; callback later uses it to find the flow context.
        APICallbackMessage callbackMessage = new APICallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
    
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(message.getPromptId());
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(message.getParamMap());
        llmMessage.setRepoIdList(message.getRepoIdList());
        llmMessage.setUseKnowledgeTopK(message.getUseKnowledgeTopK());

        Result result = HandlerFactory.runHandler(context, llmMessage);
        // Marks the returned result as a callback result, whatever the LLM handler produced.
        result.setCallback(true);
        return result;
    }

    /**
     * 推送回调消息：存在SSE迭代器时直接推送，否则写入缓存
     * @param llmData
     */
    private void pushMessage(APILLMData llmData) {
        // Any code other than OK forces end, so an error during streaming still finishes the
        // iterator below.
        if (!llmData.getErrCode().equals(Errors.OK.getCode())) {
            llmData.setEnd(true);
        }

        String llmDataStr = JSON.toJSONString(llmData);
        Context context = FlowCacheData.getContext(llmData.getSessionId());
        // Looked up by session id and the current request's trace id; anything that is not a
        // PromptIterator, including no iterator at all, takes the cache path.
        BlockingIterator<String> sseIterator = SSEIteratorCache.get(context.getChatSessionId(), RequestContext.get().getTraceId());
        if (sseIterator instanceof PromptIterator) {
            logger.info("SSE push:" + llmDataStr);
            sseIterator.put(llmDataStr);
            // Example: a streamed chunk with end false is only put; the final chunk, or any
            // non-stream message, also finishes the iterator.
            if (llmData.isEnd() || !llmData.isStream()) {
                SSEIteratorCache.finish(context.getChatSessionId(), RequestContext.get().getTraceId());
            }
        }
        else {
            // Key combines the task id with the sequence number from callback.
            String apiKey = GaiCache.buildOpenApiKey(llmData.getTaskId(), llmData.getSeqNo());
            GaiCache.put(apiKey, llmDataStr);
            logger.info(String.format("【GPT提示-OpenApi服务】API回调,写入：chatSessionId :%s, 计数器：%s, key:%s ,msg: %s",
                    llmData.getSessionId(), llmData.getSeqNo(), apiKey, llmDataStr));
        }
    }
}
