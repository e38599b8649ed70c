/*
 * Runs a flow node that calls a large language model and handles the replies that come back for
 * it. process wraps the node's action message in an LLMMessage that carries a prepared callback
 * message, and runs it through HandlerFactory. Replies arrive at one of four entry points:
 * callback, promptNodeCallBack, doCallback for repository replies, and doQueryEntityCallback. Each
 * one handles a non-OK error code by running a FlowErrorMessage and pushes intermediate stream
 * chunks to the page. On the final chunk, each joins the text held in the session's local cache
 * under "streamBuffer"+taskId, stores it as an assistant message and, in three of the four, adds
 * citation cards through sendChatBottomMsg. The flow then advances through
 * FlowNextHandler.callBack or through signalFlow, and both paths read the context and flow from
 * FlowCacheData by chat session id.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.vo.ChunkData;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * Holds no state besides the static logger, so process and every callback can run on any thread
 * and rebuild everything from the message and FlowCacheData.
 */
public class LLMActionHandler implements IMessageHandler<LLMActionMessage>, IActionCallBack<LLMActionCallbackMessage> {

    private static final Log log = LogFactory.getLog(LLMActionHandler.class);

    /**
     * Copies the flow id, node id, page ids, session ids and merge flag onto the callback message
     * so that the asynchronous reply can be routed back to this node and chat card. The
     * parse-output flag is set to true before the message is handed on.
     */
    @Override
    public Result process(Context context, LLMActionMessage message) {
        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setParseOutput(true);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setPageId(context.getAssistantPageId());
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        callbackMessage.setMergeLastMessageCard(message.isMergeLastMessageCard());
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(callbackMessage);
        llmMessage.setUserInput(message.getUserInput());
        llmMessage.setPromptId(message.getPromptId());
        llmMessage.setRepoIdList(message.getRepoIdList());
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(message.getParams());
        // The node's output is not written here; it is written only when the reply reaches
        // callback(). The callback flag marks this Result as one whose outcome comes later through
        // that callback.
        Result result = HandlerFactory.runHandler(context, llmMessage);
        result.setCallback(true);
        return result;
    }

    /**
     * Receives both streamed chunks and final replies for nodes started by process. A message that
     * is neither streaming nor the end falls through every branch and does nothing.
     */
    @Override
    public void callback(LLMActionCallbackMessage callbackMessage) {
        log.info("搜索源信息： {}", callbackMessage.getSearchInfos());

        String chatSessionId = callbackMessage.getChatSessionId();

        // Reused by the push, message and trace calls below; the error path looks the context up
        // again by the same session id.
        Context context = FlowCacheData.getContext(chatSessionId);
        //如果errCode不为OK，表示流程需要终止

        String errCode = callbackMessage.getErrCode();
        // A null or empty code also counts as failure and becomes LLM_ERROR. For
        // MESSAGE_REPLACE_OK the raw errMsg is kept, while any other non-OK code gets the
        // "大语言模型出错：" prefix. For example, a null code with errMsg "timeout" yields
        // ErrorCode(LLM_ERROR code, "大语言模型出错：timeout").
        if (StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
            errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
            log.error("回调错误", callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            String errMsg = callbackMessage.getErrMsg();
            if (!errCode.equals(Errors.MESSAGE_REPLACE_OK.getCode())) {
                errMsg = "大语言模型出错：" + callbackMessage.getErrMsg();
            }
            message.setErrorCode(new ErrorCode(errCode, errMsg));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            // The error handler runs first and the trace log is saved after it. The method then
            // returns, so no node data is written and FlowNextHandler is never reached.
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        }

        String llmValue = callbackMessage.getLlmValue();
        String llmThink = callbackMessage.getLlmThink();
        // Intermediate streaming chunk: the thinking text and the answer text are pushed
        // separately, each only when non-empty and both with the chunk's seqNo. A chunk that has
        // thinking text but an empty value triggers only pushStreamThinkChat. Nothing is stored,
        // so the node keeps waiting for the end message.
        if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
            }
            //流式输出前台信息
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        } else {
            // Only end messages go further. The streaming branch persists the whole answer, but
            // node data is written for streamed and non-streamed ends alike.
            if (callbackMessage.isEnd()) {
                if (callbackMessage.isStream()) {
                    if (StringUtils.isNotEmpty(llmValue)) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                    }

                    context.getSlideenv();
                    // This tag JSON is stored with the assistant message. replaceLast is always
                    // false, and concatLast follows the node's merge-last-card flag.
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());

                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);

                    String taskId = callbackMessage.getTaskId();
                    // The full answer is the cached text for this task plus the final chunk, and a
                    // null on either side counts as empty. For example, a cached "Hello " and a
                    // final "world" give "Hello world". The key includes taskId, so each task in a
                    // session reads its own buffer.
                    String buffer = (String) appCache.get("streamBuffer" + taskId);
                    buffer = buffer == null ? "" : buffer;
                    buffer = buffer + (llmValue == null ? "" : llmValue);

                    // Unlike the answer buffer, the final chunk's llmThink is not appended here;
                    // only the cached thinking text is stored.
                    String thinkBuffer = (String) appCache.get("streamThinkBuffer" + taskId);
                    thinkBuffer = thinkBuffer == null ? "" : thinkBuffer;

                    // The returned message is needed for its id, which pushStreamDown sends to the
                    // page as a string.
                    Message message = MessageService.insertMessage(context.getChatSessionId(), buffer, thinkBuffer, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());

                    PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()), "0");
                    //向前端推送文件参考信息
                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    // Citation cards are pushed only after the answer message is stored and the
                    // stream is closed. sendChatBottomMsg does nothing when the list is null or
                    // empty.
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", "参考文件", citationInfos);
                }
                // A non-empty jsonValue becomes the node's output as it stands. Otherwise the raw
                // model text is stored under prompt_output, reasoning_output is added only when
                // thinking text exists, and reference_output holds the citations as a JSON string.
                if (callbackMessage.getJsonValue() != null && !callbackMessage.getJsonValue().isEmpty()) {
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), callbackMessage.getJsonValue());
                } else {
                    // 将大模型的输出保存到流程节点输出数据中
                    Map<String, String> data = new HashMap<>();
                    data.put("prompt_output", llmValue);
                    if(StringUtils.isNotEmpty(llmThink)){
                        data.put("reasoning_output", llmThink);
                    }
                    data.put("reference_output", JSONObject.toJSONString(callbackMessage.getCitationInfos()));
                    
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), data);
                }
                // The trace is saved before control passes on, so it is recorded even if
                // FlowNextHandler fails.
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                FlowNextHandler.callBack(callbackMessage);
            }
        }
    }

    /**
     * Has the same shape as callback, but for flows moved on by signalFlow. It fails fast when the
     * flow is no longer cached, it throws after reporting an error, and it writes no node data
     * itself, because the whole callback message travels with the signal.
     */
    public static void promptNodeCallBack(LLMActionCallbackMessage callbackMessage) {
        log.info("新引擎搜索源信息： {}", callbackMessage.getSearchInfos());

        String chatSessionId = callbackMessage.getChatSessionId();

        Context context = FlowCacheData.getContext(chatSessionId);

        Flow flow = FlowCacheData.getFlowById(callbackMessage.getChatSessionId(), callbackMessage.getFlowId());
        // Checked before any error-code handling, so a missing flow instance throws KDBizException
        // even when the reply itself carries an error.
        if (null == flow) {
            log.error("无法找到流程ID（{}）的缓存信息，有可能被清除", callbackMessage.getFlowId());
            throw new KDBizException(Errors.flowInstanceNotExisted(callbackMessage.getFlowId()));
        }



        //如果errCode不为OK，表示流程需要终止

        String errCode = callbackMessage.getErrCode();
        // The mapping is the same as in callback, but after the error handler and trace log it
        // throws KDBizException with the code, so the caller sees the failure instead of a silent
        // return.
        if (StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
            errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
            log.error("回调错误", callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            String errMsg = callbackMessage.getErrMsg();
            if (!errCode.equals(Errors.MESSAGE_REPLACE_OK.getCode())) {
                errMsg = "大语言模型出错：" + callbackMessage.getErrMsg();
            }
            message.setErrorCode(new ErrorCode(errCode, errMsg));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            throw new KDBizException(errCode);
        }

        String llmValue = callbackMessage.getLlmValue();
        String llmThink = callbackMessage.getLlmThink();
        // Intermediate chunks are handled as in callback: optional thinking and answer pushes,
        // then a trace save and return.
        if (callbackMessage.isStream() && !callbackMessage.isEnd()) {
            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
            }
            //流式输出前台信息
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        } else {
            // Non-streaming messages that are not the end are ignored without a trace save.
            if (callbackMessage.isEnd()) {
                if (callbackMessage.isStream()) {
                    if (StringUtils.isNotEmpty(llmValue)) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, callbackMessage.isMergeLastMessageCard(), callbackMessage.getSearchInfos());
                    }

                    context.getSlideenv();
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", callbackMessage.isMergeLastMessageCard());
                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);


                    String taskId = callbackMessage.getTaskId();
                    String buffer = (String) appCache.get("streamBuffer" + taskId);
                    buffer = buffer == null ? "" : buffer;
                    buffer = buffer + (llmValue == null ? "" : llmValue);

                    String thinkBuffer = (String) appCache.get("streamThinkBuffer" + taskId);
                    thinkBuffer = thinkBuffer == null ? "" : thinkBuffer;

                    Message message = MessageService.insertMessage(context.getChatSessionId(), buffer, thinkBuffer, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());

                    PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()), "0");
                    //向前端推送文件参考信息
                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", "参考文件", citationInfos);
                }
                // No setFlowNodeData call here; the flow receives the final message through the
                // signal.
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                signalFlow(chatSessionId, callbackMessage);
            }
        }
    }

    /**
     * Handles repository replies. The showMessage flag decides whether anything is pushed or
     * stored as a chat message, and the merge-last-card flag is always false here.
     */
    public static void doCallback(RepoReplyCallbackMessage callbackMessage) {

        String chatSessionId = callbackMessage.getChatSessionId();

        Context context = FlowCacheData.getContext(chatSessionId);

        //如果errCode不为OK，表示流程需要终止
        String errCode = callbackMessage.getErrCode();
        // Every non-OK code, MESSAGE_REPLACE_OK included, gets the "大语言模型出错：" prefix here.
        if (StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
            errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
            log.error("回调错误", callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(new ErrorCode(errCode, "大语言模型出错：" + callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        }

        String llmValue = callbackMessage.getLlmValue();
        String llmThink = callbackMessage.getLlmThink();
        // When showMessage is false, intermediate chunks fall into the else branch and, as they
        // are not the end, nothing happens and no trace is saved.
        if (callbackMessage.isStream() && !callbackMessage.isEnd() && callbackMessage.isShowMessage()) {
            if (StringUtils.isNotEmpty(llmThink)) {
                PushMsgService.pushStreamThinkChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmThink, false, callbackMessage.getSearchInfos());
            }
            //流式输出前台信息
            if (StringUtils.isNotEmpty(llmValue)) {
                PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        } else {
            if (callbackMessage.isEnd()) {
                // When streaming is off or showMessage is false, the final push, the message
                // insert and the citations are skipped, but node data and flow advancement below
                // still run.
                if (callbackMessage.isStream() && callbackMessage.isShowMessage()) {
                    if (StringUtils.isNotEmpty(llmValue)) {
                        PushMsgService.pushStreamChat(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", callbackMessage.getSeqNo(), llmValue, false, callbackMessage.getSearchInfos());
                    }
                    context.getSlideenv();
                    Map<String, Object> tagMap = new HashMap<>(3);
                    tagMap.put("replaceLast", false);
                    tagMap.put("concatLast", false);
                    LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
                    // Uses the same per-task buffer keys as the other callbacks; the final chunk
                    // is appended, and the cached thinking text is used as it is.
                    String buffer = (String) appCache.get("streamBuffer" + callbackMessage.getTaskId());
                    buffer = buffer == null ? "" : buffer;
                    buffer = buffer + (llmValue == null ? "" : llmValue);

                    String thinkBuffer = (String) appCache.get("streamThinkBuffer" + callbackMessage.getTaskId());
                    thinkBuffer = thinkBuffer == null ? "" : thinkBuffer;

                    Message message = MessageService.insertMessage(context.getChatSessionId(), buffer, thinkBuffer, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());

                    PushMsgService.pushStreamDown(context, callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", llmValue, StrUtils.longAsString(message.getMessageId()), "0");
                    //向前端推送文件参考信息
                    List<KnowledgeCitationData> citationInfos = callbackMessage.getCitationInfos();
                    sendChatBottomMsg(context, null, callbackMessage.getPageId(), context.getRootPageId(), context.getGlobalSessionId(), callbackMessage.getChatSessionId(), callbackMessage.getTaskId(), callbackMessage.getFlowId() + "", "参考文件", citationInfos);
                }
                // When present, jsonValue is written first. On the old-engine path the node data
                // is then set again from flowOutput.
                if (callbackMessage.getJsonValue() != null && !callbackMessage.getJsonValue().isEmpty()) {
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), callbackMessage.getJsonValue());
                }
                TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
                //开启新引擎
                if (AgentServiceService.isNewFlowEngine()) {
                    signalFlow(chatSessionId, callbackMessage);
                } else {
                    // The cast is unchecked: because of erasure, the map's value types are not
                    // verified at this point.
                    Map<String, String> data = (Map<String, String>) callbackMessage.getFlowOutput();
                    FlowCacheData.setFlowNodeData(callbackMessage.getChatSessionId(), callbackMessage.getFlowId(), callbackMessage.getNodeId(), data);
                    FlowNextHandler.callBack(callbackMessage);
                }

            }
        }

    }

    /**
     * 向前端推送参考的文件信息
     * @param context 上下文
     * @param pageId       页面id
     * @param title 标题
     */
    public static void sendChatBottomMsg(Context context, String k, String pageId, String rootPageId, String globalSessionId, String chatSessionId, String taskId, String flowId, String title, List<KnowledgeCitationData> knowledgeCitationData) {
        // A null or empty citation list produces no PROCESS message and no push. Otherwise all
        // chunk ids are loaded in one lookup, one card item is built per citation, a PROCESS
        // message is inserted with the marker text, and the bottom card is pushed with that
        // message's id.
        if (knowledgeCitationData == null || knowledgeCitationData.isEmpty()) {
            return;
        }
        StringBuilder logMsgBuilder = new StringBuilder();

        // Ids are gathered from every citation whatever its source, so one ChunkService call
        // serves them all. Each citation's getChunkItems must return a non-null list, because
        // isEmpty is called on it without a check.
        List<Long> chunkIds = new ArrayList<>();
        for (KnowledgeCitationData knowledgeCitationDatum : knowledgeCitationData) {
            List<KnowledgeCitationData.ChunkItem> chunkItems = knowledgeCitationDatum.getChunkItems();
            if (!chunkItems.isEmpty()) {
                for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                    Long chunkId  = chunkItem.getChunkId();
                    chunkIds.add(chunkId);

                }
            }
        }
        // Chunks and file preview parameters are cached under the same "needcachedKnowledge" key,
        // scoped to this session and task.
        List<Chunk> chunks = ChunkService.getByListWithTaskCache(chunkIds, chatSessionId, taskId, "needcachedKnowledge");
        KnowledgeCitationHelper.cacheFilePreviewParams(chatSessionId, "needcachedKnowledge", taskId);

        // Items keep the input order of the citations, and each item also carries the citation's
        // own order value.
        List<ContextData.Item> webItems = new ArrayList<>(knowledgeCitationData.size());
        for (KnowledgeCitationData knowledgeCitationDatum : knowledgeCitationData) {
            String citationTitle = knowledgeCitationDatum.getTitle();
            String source = knowledgeCitationDatum.getSource();
            String linkUrl = knowledgeCitationDatum.getLinkUrl();
            long fileId = knowledgeCitationDatum.getFileId();
            int order = knowledgeCitationDatum.getOrder();
            ContextData.Item item = null;
            // For "doc" citations, each chunk item is matched against the loaded chunks by id, and
            // the first match supplies the text for a ChunkData superscript. A chunk item with no
            // loaded chunk adds neither a superscript nor a marker.
            if ("doc".equals(source)) {
                item = new ContextData.Item(AttType.document, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
                List<KnowledgeCitationData.ChunkItem> chunkItems = knowledgeCitationDatum.getChunkItems();
                if (!chunkItems.isEmpty()) {
                    for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                        long chunkId = chunkItem.getChunkId();
                        for (Chunk chunk : chunks) {
                            if (chunk.getId() == chunkId) {
                                logMsgBuilder.append("[gairepodoc]");
                                // Marker format is
                                // fileId##chunkId##chunkOrder##page##chatSessionId##taskId inside
                                // [gairepodoc] tags. For example, file 7, chunk 42, order 1, page
                                // 3, session s and task t give
                                // [gairepodoc]7##42##1##3##s##t[/gairepodoc].
                                logMsgBuilder.append(fileId).append("##").append(chunkId).append("##").append(chunkItem.getChunkOrder()).append("##").append(chunkItem.getPage()).append("##").append(chatSessionId).append("##").append(taskId);
                                logMsgBuilder.append("[/gairepodoc]");

                                ChunkData chunkData = new ChunkData(chunkItem.getChunkOrder(), chunk.getChunk(), chunkItem.getPage());
                                item.getSuperscript().add(chunkData);
                                break;
                            }
                        }

                    }
                }
            } else if ("bill".equals(source)) {
                // "bill" citations follow the same chunk matching and markers as "doc"; only the
                // attachment type differs.
                item = new ContextData.Item(AttType.bill, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
                List<KnowledgeCitationData.ChunkItem> chunkItems = knowledgeCitationDatum.getChunkItems();
                if (!chunkItems.isEmpty()) {
                    for (KnowledgeCitationData.ChunkItem chunkItem : chunkItems) {
                        long chunkId = chunkItem.getChunkId();
                        for (Chunk chunk : chunks) {
                            if (chunk.getId() == chunkId) {
                                logMsgBuilder.append("[gairepodoc]");
                                logMsgBuilder.append(fileId).append("##").append(chunkId).append("##").append(chunkItem.getChunkOrder()).append("##").append(chunkItem.getPage()).append("##").append(chatSessionId).append("##").append(taskId);
                                logMsgBuilder.append("[/gairepodoc]");

                                ChunkData chunkData = new ChunkData(chunkItem.getChunkOrder(), chunk.getChunk(), chunkItem.getPage());
                                item.getSuperscript().add(chunkData);
                                break;
                            }
                        }

                    }
                }
            } else if ("code".equals(source)) {
                // "code" citations record only the file id in the marker and carry no chunk
                // superscripts.
                logMsgBuilder.append("[gairepodoc]");
                logMsgBuilder.append(fileId);
                logMsgBuilder.append("[/gairepodoc]");

                item = new ContextData.Item(AttType.code, citationTitle, linkUrl, order);
                item.setFileId(fileId + "");
            } else {
                // Any other source, a null one included, becomes a knowledge item, and linkUrl
                // must be non-null because startsWith is called on it.
                logMsgBuilder.append("[gairepodoc]");
                logMsgBuilder.append(fileId);
                logMsgBuilder.append("[/gairepodoc]");

                String url = linkUrl;
                // Only a leading {domainContextUrl} placeholder is replaced, and only its first
                // occurrence. For example, "{domainContextUrl}/kb/1" becomes the platform's domain
                // context URL followed by "/kb/1".
                boolean isNextCloud = url.startsWith("{domainContextUrl}");
                if (isNextCloud) {
                    String domainContextUrl = UrlService.getDomainContextUrl();
                    url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                }

                item = new ContextData.Item(AttType.knowledge, citationTitle, url, order);
                // Knowledge items get no file id, and Cosmic preview is turned off for them.
                item.setPreviewByCosmic(false);
            }
            webItems.add(item);
        }

        ContextData contextData;

        contextData = new ContextData(chatSessionId, taskId, flowId + "", title, webItems);

        context.getSlideenv();

        // The concatenated markers are stored as a PROCESS message with empty thinking text and no
        // tag. Its id is attached to the card before the push, so the card and the stored record
        // share one message id.
        Message message = MessageService.insertMessage(chatSessionId, logMsgBuilder.toString(), "", null,
                context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        contextData.setMessageId(StrUtils.longAsString(message.getMessageId()));
        PushMsgService.pushChatBottom(context, contextData);

    }


    /**
     * Handles query-entity replies. Nothing is pushed while streaming; only the end message is
     * acted on, and non-end messages are ignored without a trace save.
     */
    public static void doQueryEntityCallback(QueryEntityCallbackMessage callbackMessage) {

        String chatSessionId = callbackMessage.getChatSessionId();

        Context context = FlowCacheData.getContext(chatSessionId);

        //如果errCode不为OK，表示流程需要终止

        String errCode = callbackMessage.getErrCode();
        // Every non-OK code gets the "大语言模型出错：" prefix here as well, and the method returns after
        // the error handler and trace save.
        if (StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
            errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
            log.error("回调错误", callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(new ErrorCode(errCode, "大语言模型出错：" + callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            return;
        }

        String llmValue = callbackMessage.getLlmValue();

        if (callbackMessage.isEnd()) {
            Map<String, Object> tagMap = new HashMap<>(3);
            tagMap.put("replaceLast", false);
            tagMap.put("concatLast", false);
            LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
            String buffer = (String) appCache.get("streamBuffer" + callbackMessage.getTaskId());
            buffer = buffer == null ? "" : buffer;
            // llmValue is normalised to "" before joining, so a null final chunk still leaves the
            // cached buffer intact.
            llmValue = llmValue == null ? "" : llmValue;
            buffer = buffer + llmValue;

            String thinkBuffer = (String) appCache.get("streamThinkBuffer" + callbackMessage.getTaskId());
            thinkBuffer = thinkBuffer == null ? "" : thinkBuffer;

            MessageService.insertMessage(context.getChatSessionId(), buffer, thinkBuffer, JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.ASSISTANT, context.messageIsEnable());

            // The full joined text is copied onto the message so that the flow receives the whole
            // answer with the signal, not just the last chunk.
            callbackMessage.setAllMsg(buffer);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callbackMessage);
            signalFlow(chatSessionId, callbackMessage);
        }
    }

    /**
     * 发送信号给流程实例，失败时推送流程错误消息
     */
    private static void signalFlow(String chatSessionId, LLMParsedMessage callbackMessage) {
        // Failures are reported rather than rethrown, so callers return normally. A platform
        // KDException keeps its ErrorCode, a gai KDException contributes its code with its own
        // message, and any other exception becomes an internal error carrying its message. The
        // callback message must be an LLMParsedMessage, which the three callers pass in.
        try {
            FlowUtils.signal(chatSessionId, callbackMessage.getFlowId(), callbackMessage);
        } catch (Exception ex) {
            log.error("signalFlow error", ex);
            ErrorCode errorCode = null;
            if (ex instanceof KDException) {
                errorCode = ((KDException) ex).getErrorCode();
            } else if (ex instanceof kd.ai.gai.exception.KDException) {
                kd.ai.gai.exception.KDException gaiKDException = (kd.ai.gai.exception.KDException) ex;
                errorCode = new ErrorCode(gaiKDException.getErrorCode().getCode(), gaiKDException.getMessage());
            } else {
                errorCode = Errors.internalError(ex.getMessage());
            }
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(errorCode);
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
        }
    }

}
