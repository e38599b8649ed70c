/*
 * Sends prompts to a language model and turns the model's replies into parsed messages for the
 * engine. process resolves the prompt, checks licences and loads chat history. It then either runs
 * the model synchronously, returning text, citations and parsed outputs in the Result, or starts
 * an asynchronous task and caches the callback message and the prompt under the task id. callback
 * later receives each raw batch of that task, reads those cached entries back, and stops early
 * when the task, stream, flow or chat is cancelled. For streams it trims newlines, withholds
 * citation text and accumulates buffers in the session cache, building the full answer on the
 * final batch before dispatching to the action handlers or HandlerFactory.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.PropUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Serves both as the IMessageHandler for LLMMessage and as the IActionCallBack for raw model
 * batches; it keeps no instance state, and all per-task state lives in EngineCache under the task
 * id or the chat session id.
 */
public class LLMHandler implements IMessageHandler<LLMMessage>, IActionCallBack<LLMRawMessage> {

    private static final Log logger = LogFactory.getLog(LLMHandler.class);
    /**
     * Key prefix, joined with the task id in the task cache, that marks a stop as already handled
     * so that later batches of the same task are dropped.
     */
    private static final String STOP_RESULT_KEY_MESSAGESENDED = "stop_result_messagesended";

    /**
     * Handles one raw batch of an asynchronous model task. Stopped or cancelled tasks return
     * without dispatch, as do batches with nothing to show and batches whose citation text is
     * being withheld; otherwise a parsed message is dispatched, carrying an error code when the
     * batch failed or processing threw.
     */
    @Override
    public void callback(LLMRawMessage result) {
        String taskId = String.valueOf(result.getId());
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
        // Written by process in asynchronous mode under "llmTask" plus the task id; when the entry
        // is absent, the callback fails here with a KDBizException.
        String llmParsedMessageString = (String) taskCache.get("llmTask" + taskId);
        logger.info("GAI 异步调用回调缓存获取，taskId({}),content：{}", taskId, llmParsedMessageString);
        if (StringUtils.isEmpty(llmParsedMessageString)) {
            throw new KDBizException("GAI 异步调用回调缓存获取失败。");
        }
        LLMParsedMessage llmParsedMessage = JsonUtil.fromJson(llmParsedMessageString, LLMParsedMessage.class);
        String chatSessionId = llmParsedMessage.getChatSessionId();

        // Stop checks come before error handling, so a stopped task sends nothing, not even an
        // error.
        if (isTaskStop(result, llmParsedMessage, chatSessionId)) {
            logger.info(String.format("任务[%s] 已停止，不再发送消息。", taskId));
            return;
        }

        logger.info("AICC 回调 LLMHandler {}", JSON.toJSON(result));
        LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
        // The task id and this batch's error fields are copied so that the dispatched message
        // reports this batch's outcome.
        llmParsedMessage.setTaskId(taskId);
        llmParsedMessage.setErrCode(result.getErrCode());
        llmParsedMessage.setErrMsg(result.getErrMsg());

        // A failed batch is forwarded at once without parsing. Its arrival time is stored under
        // task_first_token_time as a first batch would store it, and under the new flow engine the
        // message is marked as the end of the stream.
        if (!Errors.OK.getCode().equals(result.getErrCode())) {
            long time = System.currentTimeMillis();
            logger.info("LLMToken callback error,errorCode:{},time:{},taskId:{}", result.getErrCode(), time, taskId);
            taskCache.put("task_first_token_time", String.valueOf(time));
            if(AgentServiceService.isNewFlowEngine() ){
                llmParsedMessage.setEnd(true);
                llmHandlerCallback(llmParsedMessage, chatSessionId);
            }else{
                HandlerFactory.callback(llmParsedMessage);
            }

            logger.info("task : {} is error {} -- {}.", taskId, result.getErrCode(), result.getErrMsg());
            return;
        }

        try {
            // Cached by process in the session cache under "prompt" plus the task id; it supplies
            // the model and the chunk ids used for parsing and citations.
            Prompt prompt = (Prompt) appCache.get("prompt" + taskId);
            LLM llm = prompt.getLlm();

            boolean stream = result.isStream();
            // The executor is chosen by model and stream mode, and it parses the raw lines into
            // content, reasoning and search infos.
            LlmService helper = LlmServiceFactory.getExecutor(llm, stream);
            String msg = null;
            String think = null;
            boolean end;
            if (stream) {
                int seqNo = result.getStreamSeqNO();
                List<LLMSearchInfo> searchInfos = null;
                String tailMsg = "";
                String tailThink = "";
                // A pre-parsed batch gives text and reasoning directly. Otherwise each raw line is
                // parsed and sorted: content goes to the answer, reasoning to the think text, and
                // a line with neither marks the end of the stream.
                if (result.isParsedResult()) {
                    think = result.getLlmThinkValue();
                    msg = result.getLlmValue();
                    searchInfos = result.getSearchInfoList();
                } else {
                    List<String> lineList = result.getResult();
                    StringBuilder msgBuild = new StringBuilder();
                    StringBuilder thinkBuild = new StringBuilder();
                    boolean isEnd = false;
                    for (String line : lineList) {
                        ModelResult modelResult = helper.getResult(new ModelResultParam(true, line));
                        if (modelResult.getContent() != null) {
                            msgBuild.append(modelResult.getContent());
                        } else if (modelResult.getThink() != null) {
                            thinkBuild.append(modelResult.getThink());
                        } else {
                            isEnd = true;
                        }
                        // Keeps the first non-null search info list among the lines.
                        if (searchInfos == null) {
                            searchInfos = modelResult.getSearchInfoList();
                        }
                    }
                    // When an end line was seen, the collected text becomes the tail while msg and
                    // think stay null, which sends control to the final-batch branch below with
                    // that tail appended.
                    if (!isEnd) {
                        think = thinkBuild.toString();
                        msg = msgBuild.toString();
                    } else {
                        tailThink = thinkBuild.toString();
                        tailMsg = msgBuild.toString();
                    }
                }

                logger.info("流式批次：  {}, msg:{},think:{}, searchInfo: {}", seqNo, msg, think, JSON.toJSONString(searchInfos));
                // Only the first batch (sequence 0) records the first token time and the search
                // infos.
                if (seqNo == 0) {
                    long first = System.currentTimeMillis();
                    taskCache.put("task_first_token_time", String.valueOf(first));
                    llmParsedMessage.setSearchInfos(searchInfos);
                }

                // A later, non-final batch whose answer and reasoning are both empty strings is
                // dropped; null values do not match here because null signals the end.
                if (msg != null && msg.isEmpty() && think != null && think.isEmpty() && !"success".equals(result.getStatus()) && seqNo != 0) {
                    return;
                }

                // streamBuffer and streamThinkBuffer hold what has been sent so far; they decide
                // first-fragment trimming and are read back on the final batch.
                String msgCached = (String) appCache.get("streamBuffer" + taskId);
                String thinkCached = (String) appCache.get("streamThinkBuffer" + taskId);
                // With nothing new, nothing buffered and no tail, there is nothing to send or
                // finalise, so the batch is dropped.
                if (StringUtils.isEmpty(msg) && StringUtils.isEmpty(think) && StringUtils.isEmpty(msgCached) && StringUtils.isEmpty(thinkCached)
                        && StringUtils.isEmpty(tailMsg) && StringUtils.isEmpty(tailThink)) {
                    return;
                }

                // Remembers per task whether any reasoning has appeared, so that the newline
                // handling below applies once reasoning has started.
                Object hasThinkObj = appCache.get("streamHasThink" + taskId);
                boolean hasThink = hasThinkObj != null && (Boolean) hasThinkObj;
                if (!hasThink && StringUtils.isNotEmpty(think)) {
                    hasThink = true;
                    appCache.put("streamHasThink" + taskId, hasThink);
                }

                // The first reasoning fragment (nothing buffered yet) loses its leading newlines;
                // if that leaves nothing and there is no answer text, the batch is dropped.
                if (hasThink && StringUtils.isEmpty(thinkCached) && StringUtils.isNotEmpty(think)) {
                    think = StrUtils.clearStartNewLine(think);
                    if (StringUtils.isEmpty(think) && StringUtils.isEmpty(msg)) {
                        return;
                    }
                }

                // One trailing newline of each reasoning fragment is held back in
                // streamThinkNewLine and re-added in front of the next fragment, so a newline at
                // the very end of the reasoning is never sent. For fragments "a\n" then "b", the
                // first sends "a" and holds the newline, and the second sends "\nb"; for "a\n",
                // "\n", "b" the sends are "a", "\n", "\nb", giving "a\n\nb".
                if (hasThink && StringUtils.isNotEmpty(think)) {
                    if (StringUtils.endsWith(think, "\n")) {
                        String heldNewLine = (String) appCache.get("streamThinkNewLine" + taskId);
                        if (StringUtils.isNotEmpty(heldNewLine)) {
                            think = String.format("\n%s", think);
                        }
                        appCache.put("streamThinkNewLine" + taskId, "\n");
                        // Drops the newline just held; a fragment that was only a newline, with no
                        // answer text, is not sent at all.
                        think = think.substring(0, think.length() - 1);
                        if (StringUtils.isEmpty(think) && StringUtils.isEmpty(msg)) {
                            return;
                        }
                    } else {
                        // A fragment without a trailing newline releases any held newline in front
                        // of itself and clears the marker.
                        String thinkNewLineCached = (String) appCache.get("streamThinkNewLine" + taskId);
                        if (StringUtils.isNotEmpty(thinkNewLineCached)) {
                            appCache.remove("streamThinkNewLine" + taskId);
                            think = String.format("\n%s", think);
                        }
                    }
                }

                // Leading newlines are removed from the first answer fragment, judged by the
                // answer buffer still being empty.
                if (StringUtils.isEmpty(msgCached) && StringUtils.isNotEmpty(msg)) {
                    msg = StrUtils.clearStartNewLine(msg);
                    if (StringUtils.isEmpty(msg) && StringUtils.isEmpty(think)) {
                        return;
                    }
                }

                // Both values being null means the stream ended, either from a parsed batch with
                // no text or from an end line among the raw lines. The full answer is rebuilt from
                // the session buffers plus this batch's tail.
                if (msg == null && think == null) {
                    end = true;
                    msg = (String) appCache.get("streamBuffer" + taskId);
                    String allThink = (String) appCache.get("streamThinkBuffer" + taskId);
                    String streamRepoBuffer = (String) appCache.get("streamRepoBuffer" + taskId);
                    if (StringUtils.isNotEmpty(tailThink)) {
                        allThink = (allThink == null ? "" : allThink) + tailThink;
                    }
                    // While citation text is being withheld, the tail joins that withheld text;
                    // otherwise it joins the answer buffer.
                    if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                        streamRepoBuffer = streamRepoBuffer + tailMsg;
                    } else if (StringUtils.isNotEmpty(tailMsg)) {
                        msg = (msg == null ? "" : msg) + tailMsg;
                    }
                    // The answer buffer comes first and the withheld text second, with missing
                    // parts counted as empty; for example, a buffer "Hi" with no withheld text and
                    // a tail "!" gives "Hi!".
                    String allChatMsg = (msg == null ? "" : msg) + (streamRepoBuffer == null ? "" : streamRepoBuffer);
                    llmParsedMessage.setAllMsg(allChatMsg);
                    llmParsedMessage.setAllThink(allThink);
                    saveAiccTaskInfo(taskId, llmParsedMessage);
                    // History gets the answer only when an answer buffer exists and it does not
                    // hold the functioncall marker, which replaces the buffer whenever function
                    // call text is streamed.
                    if (msg != null && !msg.contains("functioncall")) {
                        ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, allChatMsg, allThink)));
                    }
                    // All other text has already been streamed, so the final batch carries only
                    // resolved citation text still held back, or the content of this batch.
                    if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                        // Only withheld citation text is resolved here; the rest of the answer was
                        // already sent in earlier batches.
                        msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, prompt.getChunkIdList(), streamRepoBuffer);
                    } else {
                        msg = tailMsg;
                    }
                    think = StringUtils.isEmpty(tailThink) ? null : tailThink;

                    llmParsedMessage.setSeqNo(result.getStreamSeqNO());
                    // Citation infos are gathered by session and task id after
                    // getSupKnowledgeIndex has run for this task.
                    List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
                    logger.info("【流】大模型流式消息汇总：{}。\r\n。搜索出的chunkIds：{} 。使用的知识库引用信息为{}", allChatMsg, JSON.toJSON(prompt.getChunkIdList()), JSON.toJSON(citationInfos));

                    llmParsedMessage.setCitationInfos(citationInfos);

                    // When the node wants parsed outputs, the full answer is read as JSON. If no
                    // JSON is found, the whole text becomes the GPT_OUTPUT value; otherwise the
                    // configured output variables are extracted. The copy into a HashMap keeps the
                    // map writable, because Collections.singletonMap is immutable and reasoning is
                    // added afterwards.
                    if (llmParsedMessage.isParseOutput()) {
                        JSONObject jsonObject = GaiUtils.toJson(allChatMsg);
                        Map<String, String> outMap = new HashMap<>(jsonObject.isEmpty() ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), allChatMsg) : getPromptJsonMap(allChatMsg, jsonObject, prompt.getPromptOutVarList()));
                        // think 信息放大模型回答结构体中，非大模型出参
                        if (StringUtils.isNotEmpty(allThink)) {
                            outMap.put(OutPreVar.RESONING_OUTPUT.getVar(), allThink);
                        }
                        llmParsedMessage.setJsonValue(outMap);
                    }
                } else {
                    end = false;
                    List<Long> chunkIdList = prompt.getChunkIdList();
                    // Citation handling runs only when the prompt has knowledge chunks. A fragment
                    // containing "########" starts withholding text in streamRepoBuffer, and later
                    // fragments are appended but not sent until one again contains the marker. The
                    // whole withheld text is then resolved by getSupKnowledgeIndex, sent in this
                    // batch, and the buffer is cleared. For fragments "x########1", "2",
                    // "########y", the first two send nothing and the third sends the resolution
                    // of "x########12########y".
                    if (null != chunkIdList && !chunkIdList.isEmpty()) {
                        String streamRepoBuffer = (String) appCache.get("streamRepoBuffer" + taskId);
                        if (StringUtils.isNotEmpty(streamRepoBuffer)) {
                            if (msg != null && !msg.contains("########")) {
                                appCache.put("streamRepoBuffer" + taskId, streamRepoBuffer + msg);
                                return;
                            }

                            msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, chunkIdList, streamRepoBuffer + msg);
                            appCache.put("streamRepoBuffer" + taskId, "");
                        } else if (msg != null && msg.contains("########")) {
                            appCache.put("streamRepoBuffer" + taskId, msg);
                            return;
                        }
                    }
                    // Reasoning accumulates in streamThinkBuffer for use on the final batch; empty
                    // fragments leave it unchanged.
                    String streamThinkBuffer = (String) appCache.get("streamThinkBuffer" + taskId);
                    streamThinkBuffer = null == streamThinkBuffer ? "" : streamThinkBuffer;
                    if (StringUtils.isNotEmpty(think)) {
                        appCache.put("streamThinkBuffer" + taskId, streamThinkBuffer + think);
                    }
                    String streamBuffer = (String) appCache.get("streamBuffer" + taskId);
                    streamBuffer = null == streamBuffer ? "" : streamBuffer;
                    // Answer text, after citation resolution, accumulates in streamBuffer. A
                    // fragment with function or tool call markers replaces the whole buffer with
                    // the literal "functioncall", which the final batch checks before saving
                    // history.
                    if (msg != null) {
                        if (msg.contains("function.name") || msg.contains("function.arguments") || msg.contains("function_call") || msg.contains("tool_call")) {
                            appCache.put("streamBuffer" + taskId, "functioncall");
                        } else {
                            appCache.put("streamBuffer" + taskId, streamBuffer + msg);
                        }
                    }

                    llmParsedMessage.setSeqNo(result.getStreamSeqNO());
                }
            } else {
                // A non-streamed reply is always final. Its first raw line is parsed by the
                // executor, but a pre-parsed batch takes its text and reasoning instead.
                end = true;
                int seqNo = result.getStreamSeqNO();
                if (seqNo == 0) {
                    long first = System.currentTimeMillis();
                    logger.info("LLMToken set no stream first token return time:{},taskId:{}", first, taskId);
                    taskCache.put("task_first_token_time", String.valueOf(first));
                }

                ModelResult modelResult = helper.getResult(new ModelResultParam(false, result.getResult().get(0)));
                if (result.isParsedResult()) {
                    msg = result.getLlmValue();
                    think = result.getLlmThinkValue();
                } else {
                    msg = modelResult.getContent();
                    think = modelResult.getThink();
                }
                // Leading newlines are removed from both the answer and the reasoning before they
                // are saved and cited.
                msg = StrUtils.clearStartNewLine(msg);
                think = StrUtils.clearStartNewLine(think);
                ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, msg, think)));
                llmParsedMessage.setAllThink(think);
                List<Long> chunkIdList = prompt.getChunkIdList();
                // Chunk ids are narrowed by filterContext against the answer, using the streaming
                // executor for a fixed LLM constant, before citation markers in the answer are
                // resolved.
                chunkIdList = LlmServiceFactory.getExecutor(LLM.BAIDU_ERNIE_BOT, true).filterContext(msg, chunkIdList);
                logger.info("【非流】使用的知识库块信息：{}。", JSON.toJSON(chunkIdList));
                msg = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, chunkIdList, msg);
                List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);
                llmParsedMessage.setCitationInfos(citationInfos);
                // Parsed outputs are built the same way as on the streaming final batch, with
                // reasoning added under RESONING_OUTPUT.
                if (llmParsedMessage.isParseOutput()) {
                    JSONObject jsonObject = GaiUtils.toJson(msg);
                    Map<String, String> outMap = new HashMap<>(jsonObject.isEmpty() ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), msg) : getPromptJsonMap(msg, jsonObject, prompt.getPromptOutVarList()));
                    // think 信息放大模型回答结构体中，非大模型出参
                    if (StringUtils.isNotEmpty(think)) {
                        outMap.put(OutPreVar.RESONING_OUTPUT.getVar(), think);
                    }
                    llmParsedMessage.setJsonValue(outMap);
                }
            }
            // These are set only when processing succeeded; after an exception the message keeps
            // its earlier values plus the error.
            llmParsedMessage.setStream(stream);
            llmParsedMessage.setEnd(end);
            llmParsedMessage.setLlmValue(msg);
            llmParsedMessage.setLlmThink(think);
        } catch (Exception e) {
            // Any failure becomes an error on the dispatched message. A KDBizException keeps its
            // own code, falling back to LLM_ERROR when that code is blank, and other exceptions
            // use LLM_ERROR, so the engine still receives a reply.
            logger.error("gai LLM callback 异步调用出错。", e);
            if (e instanceof KDBizException) {
                String errCode = ((KDBizException) e).getErrorCode().getCode();
                errCode = StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
                llmParsedMessage.setErrCode(errCode);
            } else {
                llmParsedMessage.setErrCode(Errors.LLM_ERROR.getCode());
            }
            llmParsedMessage.setErrMsg(e.getMessage());
        }

        // Checked again after processing, so a chat cancelled in the meantime gets no further
        // message; the check also stops the model task.
        if (stopChatSession(chatSessionId, taskId, true)) {
            return;
        }

        // The new flow engine routes by message type through llmHandlerCallback; otherwise
        // HandlerFactory takes every message.
        if(AgentServiceService.isNewFlowEngine() ){
            llmHandlerCallback(llmParsedMessage, chatSessionId);
        }else{
            HandlerFactory.callback(llmParsedMessage);
        }
    }

    /**
     * Stores the full answer and reasoning in the task trace as a JSON map with keys msg and
     * think; errors are only logged, so a trace failure does not interrupt the final batch.
     */
    private void saveAiccTaskInfo(String taskId, LLMParsedMessage llmParsedMessage) {
        try {
            Map<Object, Object> map = new HashMap<>(2);
            map.put("msg", llmParsedMessage.getAllMsg());
            map.put("think", llmParsedMessage.getAllThink());
            TraceUtil.saveTaskFormatContent(taskId, JSON.toJSONString(map));
        } catch (Exception e) {
            logger.error("saveAiccTaskInfo error", e);
        }
    }

    /**
     * Routes a parsed message by its runtime type to the matching LLMActionHandler entry point,
     * checking the types in the order shown, and sends any other message to HandlerFactory.
     */
    private static void llmHandlerCallback(LLMParsedMessage llmParsedMessage, String chatSessionId){
        if(llmParsedMessage instanceof LLMActionCallbackMessage){
            LLMActionCallbackMessage llmActionCallbackMessage = (LLMActionCallbackMessage) llmParsedMessage;
            LLMActionHandler.promptNodeCallBack(llmActionCallbackMessage);
        }else if(llmParsedMessage instanceof RepoReplyCallbackMessage){
            RepoReplyCallbackMessage repoReplyCallbackMessage = (RepoReplyCallbackMessage) llmParsedMessage;
            LLMActionHandler.doCallback(repoReplyCallbackMessage);
        }else if (llmParsedMessage instanceof QueryEntityCallbackMessage) {
            QueryEntityCallbackMessage queryEntityCallbackMessage = (QueryEntityCallbackMessage) llmParsedMessage;
            LLMActionHandler.doQueryEntityCallback(queryEntityCallbackMessage);
        } else{
            HandlerFactory.callback(llmParsedMessage);
        }
    }

    /**
     * Starts one model call for a message. A licence failure returns a Result holding only that
     * error; otherwise the Result carries the model's code and message, plus a data map in sync
     * mode or the task id in async mode.
     */
    @Override
    public Result process(Context context, LLMMessage message) {
        logger.info("gai耗时记录 1.process ");
        String chatSessionId = context.getChatSessionId();
        Prompt prompt = message.getPrompt();
        Result result = new Result();
        // Without a ready prompt, the prompt is loaded by id and its knowledge repositories are
        // unioned with those passed in; the set collapses duplicates and does not keep order. The
        // prompt type is then set to 0.
        if (message.getPrompt() == null) {
            long promptId = message.getPromptId();
            prompt = PromptService.getById(promptId);
            if (message.getRepoIdList() != null && !message.getRepoIdList().isEmpty()) {
                // 合并知识库
                Set<Long> allRepoSet = new HashSet<>(message.getRepoIdList());
                if (prompt.getRepoIds() != null) {
                    allRepoSet.addAll(prompt.getRepoIds());
                }
                logger.info("合并知识库，原来：{}，传递{},结果{}", prompt.getRepoIds(), message.getRepoIdList(), allRepoSet);
                prompt.setRepoIds(new ArrayList<>(allRepoSet));
            }
            prompt.setPromptType(0);
        }

        // The prompt licence is checked by prompt id, and the repository licence only when the
        // prompt has repositories.
        if (Context.needCheckLicense(context)) {
            try {
                GPTLicenseHelper.checkLic("gai_prompt", prompt.getId());
                if (prompt.getRepoIds() != null && prompt.getRepoIds().size() > 0) {
                    GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
                }
            } catch (KDBizException e) {
                logger.error(e.getMessage(), e);
                result.setErrorCode(e.getErrorCode());
                return result;
            }
        }

        Decrypt.decrypt(prompt);
        // History is limited by the prompt's remembercount and is scoped to this session and
        // prompt.
        List<UserHistoryMessage> history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), prompt.getId());
        boolean sync = message.isSync();
        long start = System.currentTimeMillis();
        long traceId = TraceUtil.buildTraceId(context, message);
        Result2User result2User;
        if (sync) {
            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            // Flow and node ids default to 0 when the message has no callback message.
            long flowId = 0;
            int nodeId = 0;
            if(callbackMessage != null){
                flowId = callbackMessage.getFlowId();
                nodeId = callbackMessage.getNodeId();
            }
            // 同步模式
            result2User = LlmService.syncGpt(prompt, message.getParamMap(), history, message.getUserInput(), chatSessionId, traceId, message.getUseKnowledgeTopK(), flowId, nodeId);
            // The model start time falls back to the moment process started when the service
            // reports 0.
            long startLlm = (result2User.getStartLlm() == 0 ? start : result2User.getStartLlm());
            long end = System.currentTimeMillis();
            String think = result2User.getThink();
            String content = result2User.getContent();
            // The user input is saved with role 0 before the answer with role 1, so history keeps
            // the question ahead of its answer.
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));
            ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(1, content, think)));

            String taskId = result2User.getTaskId();
            // Citations are resolved after the history save, so history holds the answer text as
            // the model returned it.
            content = KnowledgeCitationHelper.getSupKnowledgeIndex(chatSessionId, taskId, prompt.getChunkIdList(), content);
            List<KnowledgeCitationData> citationInfos = KnowledgeCitationHelper.getCitationInfo(chatSessionId, taskId);

            List<APIReferenceData> apiReferenceData = KnowledgeCitationHelper.boxCitationInfoToAPIService(citationInfos);
            // The data map returns the task id, reasoning, the cited answer, references converted
            // for API callers and the citation infos as JSON strings.
            Map<String, String> data = new HashMap<>(2);
            data.put("taskId", taskId);
            data.put("think", think);
            data.put("llmValue", content);
            data.put("referenceInfos", SerializationUtils.toJsonString(apiReferenceData));
            // jsonValue is added only when the callback message asks for parsed outputs, using the
            // same JSON extraction as callback.
            if (message.getCallbackMessage() != null && message.getCallbackMessage().isParseOutput()) {
                JSONObject jsonObject = GaiUtils.toJson(content);
                Map<String, String> outMap = jsonObject.isEmpty() ? Collections.singletonMap(OutPreVar.GPT_OUTPUT.getVar(), content) : getPromptJsonMap(content, jsonObject, prompt.getPromptOutVarList());
                data.put("jsonValue", SerializationUtils.toJsonString(outMap));
            }
            data.put("citationInfos", SerializationUtils.toJsonString(citationInfos));
            // searchInfos is included only when the service returned a non-empty list.
            if(result2User.getSearchInfoList() != null && !result2User.getSearchInfoList().isEmpty()){
                data.put("searchInfos", SerializationUtils.toJsonString(result2User.getSearchInfoList()));
            }
            result.setData(data);

            TraceUtil.saveSyncLLMLog(result2User.getTaskId(), context, message, content, think, prompt, traceId, startLlm, end, result2User.getCode());

        } else {
            // 异步模式
            result2User = LlmService.doAsyncGpt(message.isStream(), prompt, message.getParamMap(), history, message.getUserInput(), chatSessionId, message.getCallbackMessage(), traceId, message.getUseKnowledgeTopK());
            // 跟踪log
            String taskId = result2User.getTaskId();
            long startLlm = result2User.getStartLlm();
            logger.info("LLMToken 开始调用LLM时间：{},traceId:{},taskId:{}", startLlm, traceId, taskId);
            TraceUtil.endLLMLog(taskId, traceId, startLlm);
            LLMParsedMessage callbackMessage = message.getCallbackMessage();
            // 处理 aicc 请求流程
            callbackMessage.setChatSessionId(chatSessionId);
            LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
            taskCache.put("llmTask" + taskId, JsonUtil.messageToJson(callbackMessage));
            // Records the model number for this task in the task cache under MsgSplit.LLM.
            taskCache.put("MsgSplit.LLM" + taskId, prompt.getLlm().getNumber());

            logger.info("GAI 异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(callbackMessage));

            EngineCache.getLocalCache(chatSessionId).put("prompt" + taskId, prompt);
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            // For agent messages in function-call role mode, an input starting with "functioncall"
            // is saved with role 2 instead of as a user turn, and any function-call agent task is
            // flagged with function_call_mask.
            if (llmParsedMessage instanceof AgentCallBackMessage) {
                AgentCallBackMessage agentCallBackMessage = (AgentCallBackMessage) (llmParsedMessage);
                AgentMessage agentMessage = agentCallBackMessage.getAgentMessage();
                String roleMode = agentMessage.getAgent().getRoleMode();
                if (roleMode.equals(RoleModeEnum.FUNCTIONCALL.getId()) && agentMessage.getUserInput().startsWith("functioncall")) {
                    ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(2, agentMessage.getUserInput())));
                } else {
                    ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));
                }
                if (roleMode.equals(RoleModeEnum.FUNCTIONCALL.getId())) {//FunctionCall消息特殊标记
                    taskCache.put("function_call_mask", true);
                }
            } else {
                ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, message.getUserInput())));
            }

            TrustLayerContext trustLayerContext = result2User.getTrustLayerContext();
            // The masking context is cached, and message splitting enabled, only when masking
            // entries exist.
            if (trustLayerContext != null && trustLayerContext.getMaskingInfoList() != null && !trustLayerContext.getMaskingInfoList().isEmpty()) {
                taskCache.put("TrustLayer.MaskingContext" + taskId, JSON.toJSONString(trustLayerContext));
                taskCache.put("MsgSplit.Enable" + taskId, "true");
            }
            // Stores for this task whether SensitiveCheckService requires checking.
            taskCache.put("TrustLayer.SensitiveCheck.Enable", String.valueOf(SensitiveCheckService.isNeedCheck()));
            List<Chunk> chunkList = result2User.getChunkList();

            long beforeChunk = result2User.getBeforeChunk();
            long endChunk = result2User.getEndChunk();

            // Trace logs are built from the timing values and texts returned by the service, and
            // the three are saved together.
            VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, message.getUserInput(), JSON.toJSONString(chunkList), callbackMessage, prompt, beforeChunk, endChunk);
            vectorRetrieverLog.setTaskId(taskId);

            String llmParamString = result2User.getLlmParamString();
            long startPrompt = result2User.getStartPrompt();
            long endPrompt = result2User.getEndPrompt();
            PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, prompt.getServiceNumber(), JSON.toJSONString(chunkList), llmParamString, callbackMessage, prompt, startPrompt, endPrompt);

            TrustLayerLog trustLayerLog = new TrustLayerLog(chatSessionId, traceId, message.getUserInput(), prompt, callbackMessage.getFlowId(), callbackMessage.getNodeId());
            trustLayerLog.setTaskId(taskId);
            trustLayerLog.setStart(result2User.getStartTrust());
            trustLayerLog.setEnd(result2User.getEndTrust());
            trustLayerLog.setErrorCode(result2User.getCode());
            trustLayerLog.setErrorMsg(result2User.getErrMsg());

            TraceUtil.saveTraceStepsLog(chatSessionId, traceId, vectorRetrieverLog, promptLog, trustLayerLog);

            result.setTaskId(taskId);
        }
        // 设置输出
        result.setErrorCode(new ErrorCode(result2User.getCode(), result2User.getErrMsg()));
        logger.info("gai耗时记录 2.process done ");
        return result;
    }

    /**
     * Maps each configured output variable to text from the model's JSON. GPT_OUTPUT gets the
     * whole object re-serialized when its jsonAnalysis flag is set, and the raw answer otherwise.
     * Other variables read a top-level key, or, for a dotted name that is not itself a key, a path
     * through PropUtil, so "a.b" on {"a":{"b":1}} gives "1"; missing keys give null values. An
     * empty variable list throws.
     */
    private static Map<String, String> getPromptJsonMap(String origin, JSONObject jsonObject, List<PromptOutVar> promptOutVarList) {
        Map<String, String> result = new HashMap<>();
        if (promptOutVarList == null || promptOutVarList.isEmpty()) {
            throw new KDBizException(String.format("请检查prompt中提示输出参数配置."));
        }
        for (PromptOutVar promptOutVar : promptOutVarList) {
            if (promptOutVar.getVar().equals(OutPreVar.GPT_OUTPUT.getVar())) {
                if (promptOutVar.getJsonAnalysis()) {
                    if (jsonObject.isEmpty()) {
                        throw new KDBizException("json提取异常：" + origin);
                    }
                    result.put(OutPreVar.GPT_OUTPUT.getVar(), jsonObject.toJSONString());
                } else {
                    result.put(OutPreVar.GPT_OUTPUT.getVar(), origin);
                }
            } else {
                if (!jsonObject.containsKey(promptOutVar.getVar()) && promptOutVar.getVar().contains(".")) {
                    Object value = PropUtil.getValueByPath(jsonObject, promptOutVar.getVar());
                    result.put(promptOutVar.getVar(), value == null ? null : value.toString());
                } else {
                    result.put(promptOutVar.getVar(), jsonObject.getString(promptOutVar.getVar()));
                }
            }
        }
        return result;
    }

    /**
     * Decides whether a batch must be dropped because its task is stopped. The first stop detected
     * is recorded under STOP_RESULT_KEY_MESSAGESENDED, so every later batch of the task returns
     * true at the first check. A cancelled chat returns true without that record, after
     * stopChatSession has stopped the model.
     */
    private boolean isTaskStop(LLMRawMessage result, LLMParsedMessage llmParsedMessage, String chatSessionId) {

        String taskId = String.valueOf(result.getId());
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);

        String hasSendStop = (String) taskCache.get(STOP_RESULT_KEY_MESSAGESENDED + taskId);
        if (StringUtils.isNotEmpty(hasSendStop)) {
            return true;
        }
        boolean isNeedStop = false;
        //判断对话任务是否中断
        if(stopChatSession(chatSessionId, taskId, false)){
            return true;
        }
        //判断任务是否中断
        if (StopStreamHandler.isTaskStopped(taskId) || "stopped".equals(result.getStatus())) {
            logger.info("task : {} is stopped.", taskId);
            isNeedStop = true;
        }
        //判断会话是否中断
        else if (StopStreamHandler.isSSEStopped(llmParsedMessage.getChatSessionId(), RequestContext.get().getTraceId())) {//判断SSE是否中断
            logger.info(" SEStop task : {} .", taskId);
            StopStreamHandler.stopTask(taskId);
            isNeedStop = true;
        } else if (llmParsedMessage.getFlowId() != 0 && StopStreamHandler.isStopped(llmParsedMessage.getChatSessionId(), llmParsedMessage.getFlowId())) {//判断流程是否中断
            logger.warn(String.format("flow %s is stopped. task:%s", llmParsedMessage.getFlowId(), taskId));
            StopStreamHandler.stopTask(taskId);
            isNeedStop = true;
        }

        if (isNeedStop) {
            // The stop error is written onto the raw message and the marker is stored for later
            // batches.
            result.setErrCode(Errors.STOP_STREAM.getCode());
            result.setErrMsg(Errors.STOP_STREAM.getMessage());
            taskCache.put(STOP_RESULT_KEY_MESSAGESENDED + taskId, "true");
        }
        return isNeedStop;
    }

    /**
     * 结束问答过程
     */
    private static boolean stopChatSession(String chatSessionId, String taskId, boolean stopStream) {

        // Treats the chat as cancelled when the flow cache holds a "flowCancelled" value that
        // parses as true. It then stops the model task when a task id is given, which must be
        // numeric for parseLong, and stops the chat through FlowUtils with the session's flow
        // context, returning true so that callers skip further work.
        String flowCancelled = FlowCacheData.getCache(chatSessionId, "flowCancelled");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(flowCancelled) && Boolean.parseBoolean(flowCancelled)) {
            if (StringUtils.isNotEmpty(taskId)) {
                LlmService.stopGpt(Long.parseLong(taskId));
            }
            Context context = FlowCacheData.getContext(chatSessionId);
            FlowUtils.stopChat(context, taskId, "0");
            return true;
        }
        return false;
    }
}
