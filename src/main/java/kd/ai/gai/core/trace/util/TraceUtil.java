/*
 * Records monitoring step logs for GPT flow nodes, LLM prompt and generation calls, vector
 * retrieval, trust-layer checks and agent tool calls, and sends them to MonitorServiceHelper.
 * Calls for one conversation are linked through EngineCache app-cache entries that live under the
 * chat session id or the task id. Those entries map the chat session to a session id, a flow to
 * its process and trace ids, and a trace to its cloud, app and monitor ids. startFlow,
 * buildTraceId, endLLMLog and savePromptLog write these entries first; the save methods read them
 * back, fill a StepLog through buildStepLog, and write back the ids the monitor returns. Streamed
 * LLM output is gathered chunk by chunk per task and logged once, when the end message arrives.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.MserviceAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.ScriptAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.CodeMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.RecommendNodeMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.engine.message.ToolMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.trace.entity.StepLogResult;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Has only static members. All shared state sits in EngineCache app and local caches, under keys
 * built by the helper methods at the end of the class, so each key format must stay the same for
 * its readers and writers.
 */
public class TraceUtil {

    private static final Log logger = LogFactory.getLog(TraceUtil.class);

    /**
     * Prefix joined with a taskId to store the LLM call's start time. endLLMLog writes it, and the
     * async LLM log methods read it and then remove it.
     */
    public static final String LLM_TASK_START_TIME_PRE = "llmTaskStartTime";

    /**
     * Prefix joined with a taskId to store the serialized LLM parameters. savePromptLog and
     * transformPromptLog write it, and the sync and async generation logs read it as their step
     * input and then remove it.
     */
    public static final String LLM_TASK_LLM_INPUT = "llmTaskLLMInput";

    /**
     * Prefix joined with a taskId to store the trace id chosen for an async LLM call, so the
     * callback that arrives later logs under the same trace.
     */
    public static final String LLM_TASK_TRACE = "llmTaskTraceId";

    /**
     * Returns the monitor session id for a chat session. It reads CHAT-SESSION-<id> from the
     * session's app cache, or creates and stores a new id when none is cached. For example, an
     * empty cache yields a fresh LogUtil.genSessionId() value that is also stored, while a cached
     * "123" yields 123. Only KDBizException is caught; in that case the method returns 0.
     */
    public static long handleAgentLogSessionId(String chatSessionId){
        long sid = 0;
        try{
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            // A cached literal "null" counts as missing, the same as an empty value, so a new
            // session id replaces it.
            if(StringUtils.isEmpty(sessionId) || "null".equalsIgnoreCase(sessionId)){
                sid = LogUtil.genSessionId();
                logger.info("缓存 chatSessionId({}): sessionId({})", chatSessionId, sid);
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(sid));
            }else{
                sid = Long.parseLong(sessionId);
            }
        }catch(KDBizException e){
            logger.error("智能体日志记录处理session失败:{}", e.getMessage());
        }
        return sid;
    }

    /**
     * Overwrites the cached session id for the chat session without checking what was there. Later
     * saves read this value, so it decides which monitor session they join.
     */
    public static void cacheSessionId(String chatSessionId, long sessionId){
        try{
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            logger.info("缓存 chatSessionId({}): sessionId({})", chatSessionId, sessionId);
            appCache.put(chatSessionKey(chatSessionId), String.valueOf(sessionId));
        } catch(KDBizException e){
            logger.error("智能体日志记录处理session失败:{}", e.getMessage());
        }
    }

    /**
     * Prepares the cache for one flow run. It makes sure a session id exists, maps the flow id to
     * the process id and to a trace id, and maps that trace id to the request's monitor trace id.
     * It must run before saveFlowNodeLog for the same flow; otherwise the node logs find no
     * process or trace and record 0. Any exception is logged and swallowed.
     */
    public static void startFlow(Context context, Flow flow, long processId){
        try {
            logger.info("开始GPT流程日志记录,processId({}),flowId({})",processId,flow.getId());
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            // Creates a session id only when none is cached. An existing value is kept, so several
            // flows in one chat share a session.
            if(StringUtils.isEmpty(sessionId) || "null".equalsIgnoreCase(sessionId)){
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(LogUtil.genSessionId()));
            }
            long flowId = flow.getId();
            appCache.put(flowProcessKey(flowId), String.valueOf(processId));
            // The context's trace id is reused when it is positive; otherwise a new one is made.
            // For example, a context trace id of 0 gives LogUtil.genTraceId(), and a value of 77
            // keeps 77.
            long traceId = context.getTraceId() > 0 ? context.getTraceId() : LogUtil.genTraceId();
            appCache.put(flowTraceKey(flowId), String.valueOf(traceId));
            // buildStepLog uses this mapping to copy the platform request's trace id onto every
            // step logged under this trace.
            appCache.put(traceMonitorKey(traceId), RequestContext.get().getTraceId());
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Logs one executed flow node. It chooses the step type, input and output from the concrete
     * Action subtype and the matching Message subtype, then passes everything to the private
     * saveFlowLog together with the session, process and trace ids cached by startFlow.
     * actionMessage must be the message class that matches the action, because the branches cast
     * it directly. A mismatch throws ClassCastException, which the outer catch logs, and the step
     * is then dropped.
     */
    public static void saveFlowNodeLog(Result result, Context context, Flow flow, Node node, Message actionMessage, Action action, long start, long end, Map<String, String> data){
        try {
            String chatSessionId = context.getChatSessionId();
            long flowId = flow.getId();
            long nodeId = node.getId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            String processId = appCache.get(flowProcessKey(flowId), String.class);
            String traceId = appCache.get(flowTraceKey(flowId), String.class);
            // Becomes 0 when startFlow has not mapped this flow to a process.
            long pid = StringUtils.isEmpty(processId) ? 0 : Long.parseLong(processId);
            logger.info("保存GPT流程节点日志,chatSessionId({}),processId({}),flowId({}),nodeId({})", chatSessionId, processId, flowId, nodeId);
            String stepType = "";
            String stepInput = "";
            String stepOutput = "";
            JSONObject metadataJo = new JSONObject();
            String nodeName = action.getName();
            // A node counts as a parallel inner node when it sits inside a block whose block node
            // is a parallel block.
            boolean isParallenBlockInnerNode = action.isBlockInnerNode() && flow.findNodeById(action.getBlockNodeId()).isParallelBlockNode();
            // Nodes in a parallel branch, and the parallel block's start and end nodes, get the
            // worker thread's name added so that branches running at the same time can be told
            // apart in the log.
            if(isParallenBlockInnerNode || org.apache.commons.lang3.StringUtils.endsWith(nodeName, Constant.ENGINE.NODE_NAME_PARALLEL_BLOCK_START) || org.apache.commons.lang3.StringUtils.endsWith(nodeName, Constant.ENGINE.NODE_NAME_PARALLEL_BLOCK_END)){
                String threadName = Thread.currentThread().getName();
                // Keeps the text before the first "/" in the thread name. For example,
                // "ai-gai-flow-parallel-threadPool-3/x" becomes
                // "ai-gai-flow-parallel-threadPool-3", and the replacements below turn it into
                // "parallel-3", which gives a node name such as "Step(parallel-3)".
                threadName = threadName.substring(0, threadName.indexOf("/"));
                threadName = org.apache.commons.lang3.StringUtils.replace(threadName, "ai-gai-flow-parallel-threadPool", "parallel");
                threadName = org.apache.commons.lang3.StringUtils.replace(threadName, "ai-gai-threadPool", "parallel");
                nodeName = String.format("%s(%s)", action.getName(), threadName);
            }
            metadataJo.put("nodeName", nodeName);
            metadataJo.put("flowId", flowId);

            // This default output covers most branches: the error message when the result is not
            // OK, otherwise the node's output data as JSON, or "" when there is no data. Some
            // branches below override it.
            ErrorCode errorCode = result.getErrorCode();
            if(!Errors.OK.getCode().equals(errorCode.getCode())){
                stepOutput = errorCode.getMessage();
            }else{
                stepOutput = data == null ? "" : JSONObject.toJSONString(data);
            }

            // For a Start node the data map is the flow's input, so it becomes the step input and
            // the output is cleared.
            if(action instanceof Start){
                stepInput = JSONObject.toJSONString(data);
                stepOutput = "";
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_START.getType();
            }
            else if (action instanceof End) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_END.getType();
            }
            else if(action instanceof JavaPluginAction){
                JavaActionMessage message = (JavaActionMessage) actionMessage;
                stepInput = JSONObject.toJSONString(message.getParams());
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_ACTION.getType();
            }
            else if(action instanceof ToolAction){
                ToolMessage message = (ToolMessage) actionMessage;
                stepInput = JSONObject.toJSONString(message.getInputParams());
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.TOOL.getType();
            }
            else if(action instanceof LLMAction) {
                LLMActionMessage message = (LLMActionMessage) actionMessage;
                stepInput = message.getUserInput();
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROMPT.getType();
            }
            else if(action instanceof MessageAction){
                // A message node's output is replaced by its element list, even when the result
                // carries an error.
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_MESSAGE.getType();
                stepInput = "";
                MsgNodeMessage message = (MsgNodeMessage) actionMessage;
                stepOutput = JSONObject.toJSONString(message.getElementList());
            }
            else if (action instanceof MserviceAction) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_ACTION.getType();
            }
            else if (action instanceof ScriptAction) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROCESS_ACTION.getType();
            }
            else if (action instanceof AskUserAction) {
                AskUserMessage message = (AskUserMessage) actionMessage;
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.ASK_USER.getType();
                stepInput = JSONObject.toJSONString(message.getElementList());
            }
            else if (action instanceof CodeAction) {
                CodeMessage message = (CodeMessage) actionMessage;
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.CODE.getType();
                stepInput = JSONObject.toJSONString(message.getInParams());
            }
            else if (action instanceof RepoAction) {
                RepoMessage message = (RepoMessage) actionMessage;
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.REPO.getType();
                // The whole RepoMessage is serialized as the input, not just one field.
                stepInput = JSONObject.toJSONString(message);
            }
            else if (action instanceof VirtualAction) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.VIRTUAL.getType();
            }
            else if (action instanceof ParallelAction) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.BATCH_PROCESS.getType();
            }
            else if (action instanceof LoopAction) {
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.LOOP.getType();
            }
            else if (action instanceof RecommendAction) {
                RecommendNodeMessage message = (RecommendNodeMessage)actionMessage;
                stepInput = JSONObject.toJSONString(message);
                stepType = kd.ai.gai.core.trace.constant.Constant.StepType.RECOMMEND.getType();
            }
            // For LLMAction the StepLog is still built but not sent, so this call produces no
            // monitor row and no cache write-back for LLM nodes.
            Boolean saveLog = Boolean.FALSE;
            if(!(action instanceof LLMAction)){
                saveLog = Boolean.TRUE;
            }
            // The thought is empty and the creation time is now. The result's ErrorCode object
            // goes into the tags.
            saveFlowLog(chatSessionId, context.getUserId(), sessionId, traceId, pid, flowId, nodeId, stepType, stepInput, stepOutput, "", start, end, System.currentTimeMillis(), saveLog, result.getErrorCode(), metadataJo);
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Builds and, when saveLog is true, sends a flow-node StepLog. The tags hold the process
     * number and name plus result.errCode. The cloud and app ids come from the trace-keyed cache
     * entries that buildTraceId writes. After a successful save, the trace and session ids
     * returned by the monitor are written back under the flow and chat-session keys, so later
     * nodes of the same flow reuse them. Any exception is logged and swallowed.
     */
    private static void saveFlowLog(String chatSessionId, long userId, String sessionId, String traceId, long processId, long flowId, long nodeId, String stepType, String stepInput, String stepOutput, String thought, long start, long end, long createTime, Boolean saveLog, ErrorCode errorCode, JSONObject metadataJo) {
        try {
            logger.info("保存GPT流程节点日志,chatSessionId({}),sessionId({}),traceId({}),userId({}),processId({}),flowId({}),nodeId({})", chatSessionId, sessionId, traceId, userId, processId, flowId, nodeId);
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessById(processId);
            JSONObject tagObject = buildProcessTags(process);
            String tags = JSONObject.toJSONString(buildResultTags(tagObject, errorCode));
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            // When no metadata object is given, the metadata is null rather than "{}".
            String metadata = metadataJo != null ? metadataJo.toJSONString() : null;
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, traceId, null, userId, processId, tags, metadata, nodeId, stepType, stepInput, stepOutput, thought, start, end, createTime);
            if(saveLog){
                StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
                // The monitor may return null. In that case the cached ids stay as they were.
                if(result != null){
                    appCache.put(flowTraceKey(flowId), String.valueOf(result.getTraceId()));
                    appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
                }
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Logs a node described by a prepared FlowNodeLog. It fills the log's sessionId and processId
     * in place from the cache, so the caller's object is changed. Tags, metadata, input and output
     * come from the log's own build methods. Unlike the private overload there is no saveLog
     * switch: the step is sent whenever no earlier step throws. The returned trace and session ids
     * are cached in the same way.
     */
    public static void saveFlowLog(FlowNodeLog log){
        try {
            logger.info(String.format("记录任务流节点日志。日志结构：%s", JSON.toJSONString(log)));
            FlowNodeLog.FlowInfo flowInfo = log.getFlowInfo();
            FlowNodeLog.SessionInfo sessionInfo = log.getSessionInfo();
            IAppCache appCache = EngineCache.getAppCache(sessionInfo.getChatSessionId());
            String sessionId = appCache.get(chatSessionKey(sessionInfo.getChatSessionId()), String.class);
            sessionInfo.setSessionId(sessionId);
            String strProcessId = appCache.get(flowProcessKey(flowInfo.getFlowId()), String.class);
            // Becomes 0 when the flow has no cached process mapping.
            long processId = StringUtils.isEmpty(strProcessId) ? 0 : Long.parseLong(strProcessId);
            flowInfo.setProcessId(processId);
            // May be null when startFlow did not run. buildStepLog then records trace id 0, and
            // the cloud and app ids fall back to "".
            String traceId = appCache.get(flowTraceKey(flowInfo.getFlowId()), String.class);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            StepLog stepLog = buildStepLog(cloudId, appId, sessionInfo.getChatSessionId(), sessionId, traceId,
                    null, sessionInfo.getUserId(), processId, log.buildTags(), log.buildMetaData(),
                    log.getNodeInfo().getNodeId(), log.getStepType().getType(), log.buildInput(), log.buildOutput(),
                    "", log.getStartTime(), log.getEndTime(), System.currentTimeMillis());
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if(result != null){
                appCache.put(flowTraceKey(flowInfo.getFlowId()), String.valueOf(result.getTraceId()));
                appCache.put(chatSessionKey(sessionInfo.getChatSessionId()), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Stores the trace id and start time for an async LLM task under task-scoped keys.
     * saveAsyncLLMLog and saveAsyncStreamLLMLog read them when the callback arrives. If this has
     * not run, they log a start time of 0 and a newly made trace id.
     */
    public static void endLLMLog(String taskId, long traceId, long start) {
        EngineCache.getAppCache(taskId).put(LLM_TASK_TRACE + taskId, String.valueOf(traceId));
        EngineCache.getAppCache(taskId).put(LLM_TASK_START_TIME_PRE + taskId, start);
    }

    /**
     * Chooses the trace id for an LLM call and caches what later saves will need. A flow call uses
     * the trace cached for the flow. An agent call uses, or records, a trace tied to the run id.
     * Other calls use the context trace or a new one. Cloud and app ids are cached for the trace,
     * and so is the monitor trace id. If an exception occurs, the method returns whatever value it
     * had reached, starting with the context's trace id.
     */
    public static long buildTraceId(Context context, LLMMessage message){
        long traceId = context.getTraceId();
        try{
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            if(StringUtils.isEmpty(sessionId) || "null".equalsIgnoreCase(sessionId)){
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(LogUtil.genSessionId()));
            }
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            if(llmParsedMessage != null){
                long flowId = llmParsedMessage.getFlowId();
                // For a flow call, the trace cached by startFlow or the flow saves wins over the
                // context. For example, with a context trace of 5 and FLOW-TRACE-42 holding "9",
                // the result is 9.
                if(flowId != 0){
                    String trace = appCache.get(flowTraceKey(flowId), String.class);
                    if(!StringUtils.isEmpty(trace)){
                        traceId = Long.parseLong(trace);
                    }else{
                        traceId = traceId > 0 ? traceId : LogUtil.genTraceId();
                    }
                }else if(llmParsedMessage instanceof AgentCallBackMessage){
                    AgentCallBackMessage agentCallBackMessage = (AgentCallBackMessage)llmParsedMessage;
                    String agentRunId = agentCallBackMessage.getAgentMessage().getRunId();
                    String cacheTraceId = appCache.get(traceAgentRunKey(agentRunId), String.class);
                    if(StringUtils.isEmpty(cacheTraceId)){
                        traceId = traceId > 0 ? traceId : LogUtil.genTraceId();
                        appCache.put(traceAgentRunKey(agentRunId),String.valueOf(traceId));
                    }else{
                        traceId = traceId > 0 ? traceId : Long.parseLong(cacheTraceId);
                    }
                }else{
                    traceId = traceId > 0 ? traceId : LogUtil.genTraceId();
                }

                // Only microservice callbacks carry their own cloud and app ids. They are cached
                // under the chosen trace for buildStepLog to read.
                if(llmParsedMessage instanceof MserviceLLMCallbackMessage){
                    MserviceLLMCallbackMessage callbackMessage = (MserviceLLMCallbackMessage) llmParsedMessage;
                    String cloudId = callbackMessage.getCloudId();
                    String appId = callbackMessage.getAppId();
                    appCache.put(traceCloudKey(traceId), cloudId);
                    appCache.put(traceAppKey(traceId), appId);
                }
            }else{
                // With no callback message at all, the trace gets the fixed cloud id "ai" and app
                // id "gai".
                traceId = traceId > 0 ? traceId : LogUtil.genTraceId();
                String cloudId = "ai";
                String appId = "gai";
                appCache.put(traceCloudKey(traceId), cloudId);
                appCache.put(traceAppKey(traceId), appId);
            }
            // Ties the chosen trace to the current request's trace id, which buildStepLog copies
            // into monitorTraceId.
            String monitorTraceId = RequestContext.get().getTraceId();
            appCache.put(traceMonitorKey(traceId), monitorTraceId);
        } catch(Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
        return traceId;
    }

    /**
     * Returns the trace id that buildTraceId cached for an agent run. If no mapping exists, it
     * returns the run id itself; for example, run 500 with nothing cached returns 500. It has no
     * try/catch, so cache errors reach the caller.
     */
    public static long getAgentTraceIdByRunId(String chatSessionId, long runId){
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String cacheTraceId = appCache.get(traceAgentRunKey(String.valueOf(runId)), String.class);
        if(!StringUtils.isEmpty(cacheTraceId)){
            return Long.parseLong(cacheTraceId);
        }
        return runId;
    }

    /**
     * Logs a finished non-stream async LLM call. The prompt comes from the chat session's local
     * cache under "prompt"+taskId. The input, start time and trace come from the task's app cache,
     * and the first-token time from the task's local cache. Then saveLLMLog runs and the three
     * task entries are removed, so a reused taskId starts clean. Exceptions are logged with their
     * stack trace.
     */
    public static void saveAsyncLLMLog(Context context, LLMParsedMessage message) {
        try {
            String chatSessionId = context.getChatSessionId();
            LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
            long flowId = message.getFlowId();
            int nodeId = message.getNodeId();
            String nodeName = null;
            nodeName = getNodeName(context.getChatSessionId(), flowId, nodeId, nodeName);
            String taskId = message.getTaskId();
            // The prompt must have been put in the chat session's local cache beforehand.
            // saveLLMLog reads fields from it, so without it no log is saved.
            Prompt prompt = (Prompt) appCache.get("prompt"+taskId);
            String llmInput = EngineCache.getAppCache(taskId).get(LLM_TASK_LLM_INPUT+taskId, String.class);
            String start = EngineCache.getAppCache(taskId).get(LLM_TASK_START_TIME_PRE+taskId, String.class);
            String trace = EngineCache.getAppCache(taskId).get(LLM_TASK_TRACE+taskId, String.class);
            logger.info("LLMToken llmStartTime:{}", start);
            // With no start time cached, startTime is 0, so the recorded latency becomes the full
            // epoch time of the end.
            long startTime = StringUtils.isEmpty(start) ? 0 : Long.parseLong(start);
            long end = System.currentTimeMillis();
            long traceId = StringUtils.isEmpty(trace) ? LogUtil.genTraceId(): Long.parseLong(trace);
            String firstTokenTime = (String) EngineCache.getLocalCache(taskId).get("task_first_token_time");
            logger.info("LLMToken firstTokenTime:{},taskId:{},traceId:{}", firstTokenTime, taskId, traceId);
            logger.info("LLMToken llmStartTime:{},llmEndTime:{}", start, end);
            // With no first-token time recorded, the end time is used. For example, firstTokenTime
            // null and end 1700 gives firstTime 1700.
            long firstTime = StringUtils.isEmpty(firstTokenTime) ? end : Long.parseLong(firstTokenTime);
            String stepOutput = "";
            String stepThought = "";
            String errCode = message.getErrCode();

            // On an error code the output is the error message and the thought stays empty.
            // Otherwise the model's value and its thinking text are logged.
            if (!Errors.OK.getCode().equals(errCode)) {
                stepOutput = message.getErrMsg();
            } else {
                stepOutput = message.getLlmValue();
                stepThought = message.getLlmThink();
            }
            logger.info("LLMToken errCode:{},stepOutput:{}", errCode, stepOutput);
            // The token count is passed as 0, so no token usage is recorded here.
            saveLLMLog(taskId, context, traceId, flowId, nodeId, prompt, llmInput, stepOutput, stepThought, startTime, end, errCode, 0, firstTime, nodeName);
            // The cleanup runs only after the log call. saveLLMLog catches its own failures, so
            // the cleanup is skipped only when something before it throws.
            EngineCache.getAppCache(taskId).remove(LLM_TASK_LLM_INPUT+taskId);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_START_TIME_PRE+taskId);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_TRACE+taskId);
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败:{}", e.getMessage(), e);
        }
    }

    /**
     * 记录streamllm异步任务监控日志
     */
    public static void saveAsyncStreamLLMLog(Context context, LLMParsedMessage message, String llmValue, String llmThink) {
        // Works like saveAsyncLLMLog, except that on success the output and thought come from the
        // llmValue and llmThink arguments. Those hold the text gathered from the stream, not a
        // field of the final message.
        try {
            String chatSessionId = context.getChatSessionId();
            LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
            long flowId = message.getFlowId();
            int nodeId = message.getNodeId();
            String nodeName = null;
            nodeName = getNodeName(context.getChatSessionId(), flowId, nodeId, nodeName);
            String taskId = message.getTaskId();
            Prompt prompt = (Prompt) appCache.get("prompt"+taskId);
            String llmInput = EngineCache.getAppCache(taskId).get(LLM_TASK_LLM_INPUT+taskId, String.class);
            String start = EngineCache.getAppCache(taskId).get(LLM_TASK_START_TIME_PRE+taskId, String.class);
            String trace = EngineCache.getAppCache(taskId).get(LLM_TASK_TRACE+taskId, String.class);
            logger.info("LLMToken llmStartTime:{}", start);
            long startTime = StringUtils.isEmpty(start) ? 0 : Long.parseLong(start);
            long end = System.currentTimeMillis();
            long traceId = StringUtils.isEmpty(trace) ? LogUtil.genTraceId(): Long.parseLong(trace);
            String firstTokenTime = (String) EngineCache.getLocalCache(taskId).get("task_first_token_time");
            logger.info("LLMToken firstTokenTime:{},taskId:{},traceId:{}", firstTokenTime, taskId, traceId);
            logger.info("LLMToken llmStartTime:{},llmEndTime:{}", start, end);
            long firstTime = StringUtils.isEmpty(firstTokenTime) ? end : Long.parseLong(firstTokenTime);
            String stepOutput = "";
            String stepThought = "";
            String errCode = message.getErrCode();

            if (!Errors.OK.getCode().equals(errCode)) {
                stepOutput = message.getErrMsg();
            } else {
                // The caller's accumulated text is used here. On an error the accumulated text is
                // dropped in favour of the error message.
                stepOutput = llmValue;
                stepThought = llmThink;
            }
            logger.info("LLMToken errCode:{},stepOutput:{}", errCode, stepOutput);
            saveLLMLog(taskId, context, traceId, flowId, nodeId, prompt, llmInput, stepOutput, stepThought, startTime, end, errCode, 0, firstTime, nodeName);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_LLM_INPUT+taskId);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_START_TIME_PRE+taskId);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_TRACE+taskId);
        } catch(Exception e) {
            logger.error("GPT任务调用记录日志失败:{}", e.getMessage(), e);
        }
    }

    /**
     * Writes formatcontent_tag onto the aicc_task record whose id is taskId, through a new dynamic
     * object that has only the id and that field set. There is no try/catch, so save failures
     * reach the caller.
     */
    public static void saveTaskFormatContent(String taskId, String content) {
        DynamicObject taskObject = BusinessDataServiceHelper.newDynamicObject("aicc_task");
        taskObject.set("id", taskId);
        taskObject.set("formatcontent_tag", content);
        SaveServiceHelper.update(taskObject);
    }

    /**
     * 根据是否为stream记录对应日志，stream时先累积输出，结束时再记录
     */
    public static void saveIfStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        // For stream messages, each chunk's value and thinking text are appended to per-task
        // buffers in the task's app cache. When the end message arrives, its own value is
        // appended, the full text is passed to saveAsyncStreamLLMLog, and both buffers are
        // removed. Non-stream messages go straight to saveAsyncLLMLog. A stream message with an
        // empty taskId is ignored.
        if (message.isStream()) {
            // Buffer key prefixes; the taskId is added to each. The thought prefix is the same
            // string used by saveMserviceStreamAsyncLLMLog, so both methods share that task's
            // thought buffer.
            String cacheKey   = "llmTaskLLMOutputCache_";
            String thoughtCacheKey   = "llmTaskLLMThoughtCache_";
            String taskId = message.getTaskId();
            if (StringUtils.isNotEmpty(taskId)) {
                if (message.isEnd()) {
                    String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                    // For example, if the buffer holds "Hel" and the end chunk carries "lo",
                    // "Hello" is logged. A null buffer or null chunk counts as "".
                    String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(message.getLlmValue(), ""));
                    // Unlike the output, the end message's own thinking text is not appended. If
                    // no thought chunk arrived, null is passed on.
                    String thoughtHisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                    saveAsyncStreamLLMLog(context, message, cacheMessages, thoughtHisMsg);
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", cacheKey, taskId));
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", thoughtCacheKey, taskId));
                } else {
                    String llmValue = message.getLlmValue();
                    String llmThink = message.getLlmThink();
                    // Only non-empty chunks are stored, so empty keep-alive chunks cause no cache
                    // write.
                    if (StringUtils.isNotNull(llmValue) && llmValue.length() > 0) {
                        String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                        String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(llmValue, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", cacheKey, taskId), cacheMessages);
                    }
                    // Thought chunks are gathered separately from the output so that the final log
                    // can fill both the output and the thought fields.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmThink)) {
                        String hisThoughtMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                        String thoughtCacheMessages = String.format("%s%s", StringUtils.getStringValue(hisThoughtMsg, ""), StringUtils.getStringValue(llmThink, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", thoughtCacheKey, taskId), thoughtCacheMessages);
                    }
                }
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * 根据是否为stream记录对应日志，stream时先累积输出，结束时再记录
     */
    public static void saveMserviceStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        // Same flow as saveIfStreamAsyncLLMLog. It uses its own output buffer prefix, with no
        // underscore, but the same thought buffer prefix.
        if (message.isStream()) {
            String cacheKey   = "llmTaskMserviceLLMOutputCache";
            String thoughtCacheKey   = "llmTaskLLMThoughtCache_";
            String taskId = message.getTaskId();
            if (StringUtils.isNotEmpty(taskId)) {
                if (message.isEnd()) {
                    String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                    String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(message.getLlmValue(), ""));
                    String thoughtHisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                    saveAsyncStreamLLMLog(context, message, cacheMessages, thoughtHisMsg);
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", cacheKey, taskId));
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", thoughtCacheKey, taskId));
                } else {
                    String llmValue = message.getLlmValue();
                    String llmThink = message.getLlmThink();
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
                        String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                        String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(llmValue, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", cacheKey, taskId), cacheMessages);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmThink)) {
                        String hisThoughtMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                        String thoughtCacheMessages = String.format("%s%s", StringUtils.getStringValue(hisThoughtMsg, ""), StringUtils.getStringValue(llmThink, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", thoughtCacheKey, taskId), thoughtCacheMessages);
                    }
                }
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * Same stream gathering as the other two variants, with prompt-test output and thought
     * prefixes of its own, so these buffers never mix with the other variants' buffers.
     */
    public static void savePromptTestStreamAsyncLLMLog(Context context, LLMParsedMessage message) {
        if (message.isStream()) {
            String cacheKey   = "llmTaskPromptTestLLMOutputCache";
            String thoughtCacheKey   = "llmTaskPromptTestLLMThoughtCache";
            String taskId = message.getTaskId();
            if (StringUtils.isNotEmpty(taskId)) {
                if (message.isEnd()) {
                    String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                    String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(message.getLlmValue(), ""));
                    String hisThoughtMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                    saveAsyncStreamLLMLog(context, message, cacheMessages, hisThoughtMsg);
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", cacheKey, taskId));
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", thoughtCacheKey, taskId));
                } else {
                    String llmValue = message.getLlmValue();
                    String llmThink = message.getLlmThink();
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
                        String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
                        String cacheMessages = String.format("%s%s", StringUtils.getStringValue(hisMsg, ""), StringUtils.getStringValue(llmValue, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", cacheKey, taskId), cacheMessages);
                    }
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmThink)) {
                        String hisThoughtMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", thoughtCacheKey, taskId), String.class);
                        String cacheThoughtMessages = String.format("%s%s", StringUtils.getStringValue(hisThoughtMsg, ""), StringUtils.getStringValue(llmThink, ""));
                        EngineCache.getAppCache(taskId).put(String.format("%s%s", thoughtCacheKey, taskId), cacheThoughtMessages);
                    }
                }
            }
        } else {
            saveAsyncLLMLog(context, message);
        }
    }

    /**
     * Logs a synchronous LLM call for which the caller already has the output, the trace and the
     * timing. The flow and node ids, and with them the node name, come from the callback message
     * when there is one; otherwise they are 0 and null. The first-token time is set to the end
     * time. The cached LLM input is read as the step input and then removed.
     */
    public static void saveSyncLLMLog(String taskId, Context context, LLMMessage message, String llmValue, String llmThink, Prompt prompt, long traceId, long start, long end, String errCode){
        try {
            LLMParsedMessage llmParsedMessage = message.getCallbackMessage();
            long flowId = 0;
            long nodeId = 0;
            String nodeName = null;
            if(llmParsedMessage != null){
                flowId = llmParsedMessage.getFlowId();
                nodeId = llmParsedMessage.getNodeId();
                // The node id is narrowed to int because the flow action lookup takes an int.
                nodeName = getNodeName(context.getChatSessionId(), flowId, (int)nodeId, nodeName);
            }
            String llmInput = EngineCache.getAppCache(taskId).get(LLM_TASK_LLM_INPUT+taskId, String.class);
            saveLLMLog(taskId, context, traceId, flowId, nodeId, prompt, llmInput, llmValue, llmThink, start, end, errCode, 0, end, nodeName);
            EngineCache.getAppCache(taskId).remove(LLM_TASK_LLM_INPUT+taskId);
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Builds and saves the GPT_GENERATION step shared by the sync and async LLM paths. For a flow
     * call it looks up the process through the flow's cached process id. The tags hold the prompt,
     * the process, the result errCode and any cached agent info. The metadata holds the prompt,
     * node name, taskId and flowId. The model name is the prompt's service number. Only the
     * session id is written back after saving.
     */
    private static void saveLLMLog(String taskId, Context context, long traceId, long flowId, long nodeId, Prompt prompt, String stepInput, String stepOutput, String stepThought, long start, long end, String errCode, int token, long firstTokenTime, String nodeName){
        try {
            String chatSessionId = context.getChatSessionId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            prompt.getLlm();
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0;
            kd.ai.gai.core.domain.dto.Process process = null;
            // A flowId of 0 marks a call outside a flow: the process id stays 0 and no process
            // tags are added.
            if(flowId != 0){
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
            }
            logger.info("保存GPT LLM日志,chatSessionId({}),processId({}),flowId({}),nodeId({})", chatSessionId, processId, flowId, nodeId);
            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            JSONObject tagObj = buildLLMPromptTags(chatSessionId, process, prompt);
            String tags = JSONObject.toJSONString(buildResultTags(chatSessionId, tagObj, errCode));
            JSONObject metadataJo = buildLLMPromptMetadata(prompt, nodeName, taskId);
            // flowId goes into the metadata only for flow calls, so that non-flow entries have no
            // flowId field.
            if(flowId != 0){
                metadataJo.put("flowId",flowId);
            }
            String metadata = JSONObject.toJSONString(metadataJo);
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, prompt.getServiceNumber(), context.getUserId(), processId, tags, metadata, nodeId, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_GENERATION.getType(), stepInput, stepOutput, stepThought, start, end, System.currentTimeMillis(), token);
            stepLog.setPromptId(prompt.getId());
            stepLog.setErrorCode(errCode);
            // A firstTokenTime of 0 falls back to the end time. For example, end 2000 and
            // firstTokenTime 0 record 2000.
            stepLog.setFirstTokenTime(firstTokenTime == 0 ? new Date(end) : new Date(firstTokenTime));
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            // Only the session id is refreshed here. Trace ids for LLM calls come from
            // buildTraceId, not from the monitor's response.
            if(result != null){
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Logs the prompt step of an LLM call as GPT_PROMPT, with the user input as input and the
     * serialized LLM parameters as output. It also caches those parameters under the task's input
     * key, where the later generation log picks them up as its step input. So for a given task it
     * must run before saveSyncLLMLog or saveAsyncLLMLog. The user id comes from the request
     * context. Exceptions are logged and swallowed.
     */
    public static void savePromptLog(String taskId, String chatSessionId, long traceId, String modelName, String userInput, String llmParamString, String thought, long flowId, long nodeId, Prompt prompt, long start, long end){
        try {
            long userId = RequestContext.get().getCurrUserId();
            // With an empty taskId nothing is cached, and the generation log then records a null
            // input.
            if(!StringUtils.isEmpty(taskId)) {
                EngineCache.getAppCache(taskId).put(LLM_TASK_LLM_INPUT + taskId, llmParamString);
            }
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0;
            kd.ai.gai.core.domain.dto.Process process = null;
            String nodeName = null;
            if(flowId != 0){
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
                nodeName = getNodeName(chatSessionId, flowId, (int) nodeId, nodeName);
            }
            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            // Prompt tags here carry no result.errCode, because the prompt step has no outcome
            // yet.
            String tags = JSONObject.toJSONString(buildLLMPromptTags(chatSessionId, process, prompt));
            // Uses the two-argument metadata builder, so unlike the transformed prompt log, this
            // one has no taskId and no flowId in its metadata.
            String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt, nodeName));
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, modelName, userId, processId, tags, metadata, nodeId, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROMPT.getType(), userInput, llmParamString, thought, start, end, System.currentTimeMillis());
            stepLog.setPromptId(prompt.getId());
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if(result != null){
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch (Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    @Nullable
    private static String getNodeName(String chatSessionId, long flowId, int nodeId, String nodeName) {
        Flow flow = FlowCacheData.getFlowById(chatSessionId, flowId);
        if (flow != null) {
            Action llmAction = flow.findActionById(nodeId);
            nodeName = llmAction != null ? llmAction.getName() : null;
            // 如果是推荐问题
            if (nodeName != null && ProcessNodeType.RecommendQuestion.getName().equals(nodeName)) {
                String llmName = ResManager.loadKDString(ProcessNodeType.Llm.getName(), "TraceUtil_0", "ai-gai-core");
                nodeName = nodeName + "-" + llmName;
            }
        }
        return nodeName;
    }

    /**
     * 记录emberingModel向量化日志
     */
    public static void saveVectorRetrieverLog(String chatSessionId, long traceId, String userInput, String vectorOutput, String thought, long flowId,  long nodeId,  Prompt prompt, long start, long end){
        // Logs a vector-retrieval step, as savePromptLog does, but with the GPT_VECTOR_RETRIEVER
        // type, the retrieval output and the model number of the first repository's embedding
        // model. It caches no LLM input.
        try {
            long userId = RequestContext.get().getCurrUserId();
            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
            long processId = 0;
            kd.ai.gai.core.domain.dto.Process process = null;
            String nodeName = null;
            if(flowId != 0){
                String pid = appCache.get(flowProcessKey(flowId), String.class);
                processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
                process = ProcessService.getProcessById(processId);
                nodeName = getNodeName(chatSessionId, flowId, (int) nodeId, nodeName);
            }
            // Gives "" when the prompt has no repositories or the user input is empty.
            String modelName = parseModelName(prompt, userInput); // 获取embemmingModel
            String tags = JSONObject.toJSONString(buildLLMPromptTags(chatSessionId, process, prompt));
            String trace = String.valueOf(traceId);
            String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
            String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
            String metadata = JSONObject.toJSONString(buildLLMPromptMetadata(prompt, nodeName));
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, modelName, userId, processId, tags, metadata, nodeId, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_VECTOR_RETRIEVER.getType(), userInput, vectorOutput, thought, start, end, System.currentTimeMillis());
            stepLog.setPromptId(prompt.getId());
            StepLogResult result = MonitorServiceHelper.saveStepLog(stepLog);
            if(result != null){
                appCache.put(chatSessionKey(chatSessionId), String.valueOf(result.getSessionId()));
            }
        } catch(Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * Sends a vector-retrieval step and a prompt step in one saveTraceSteps call, in that order,
     * under the given trace. The session id is parsed from the cache, with 0 when it is missing.
     * There is no try/catch, and the monitor's response is not written back to the cache.
     */
    public static void saveTraceVectorAndPromptLog(String chatSessionId, long traceId, VectorRetrieverLog vectorRetrieverLog, PromptLog promptLog) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        List<StepLog> logs = new ArrayList<>();
        logs.add(transformVectorRetrieverLog(traceId, vectorRetrieverLog));
        logs.add(transformPromptLog(traceId, promptLog));
        MonitorServiceHelper.saveTraceSteps(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId), traceId, logs);
    }

    /**
     * Like saveTraceVectorAndPromptLog, with a trust-layer step placed between the retrieval step
     * and the prompt step.
     */
    public static void saveTraceStepsLog(String chatSessionId, long traceId, VectorRetrieverLog vectorRetrieverLog, PromptLog promptLog, TrustLayerLog trustLayerLog) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        List<StepLog> logs = new ArrayList<>();
        logs.add(transformVectorRetrieverLog(traceId, vectorRetrieverLog));
        logs.add(transformTrustLayerLog(traceId, trustLayerLog));
        logs.add(transformPromptLog(traceId, promptLog));
        MonitorServiceHelper.saveTraceSteps(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId), traceId, logs);
    }

    /**
     * Sends a single trust-layer step under the trace, with the same session-id handling as the
     * batch variants.
     */
    public static void saveTraceTrustLog(String chatSessionId, long traceId, TrustLayerLog trustLayerLog) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        List<StepLog> logs = new ArrayList<>();
        logs.add(transformTrustLayerLog(traceId, trustLayerLog));
        MonitorServiceHelper.saveTraceSteps(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId), traceId, logs);
    }

    /**
     * Builds, but does not save, a GPT_TRUST_LAYER step. The output is the check's error message
     * and its error code is recorded. The process and node are 0 and there are no process tags;
     * the flowId is kept only in the metadata.
     */
    private static StepLog transformTrustLayerLog(long traceId, TrustLayerLog trustLayerLog) {
        String chatSessionId = trustLayerLog.getChatSessionId();
        Prompt prompt = trustLayerLog.getPrompt();
        String userInput = trustLayerLog.getUserInput();
        String output = trustLayerLog.getErrorMsg();
        String errorCode = trustLayerLog.getErrorCode();
        long start = trustLayerLog.getStart();
        long end = trustLayerLog.getEnd();
        long userId = RequestContext.get().getCurrUserId();
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        String tags = JSONObject.toJSONString(buildLLMPromptTags(chatSessionId, null, prompt));
        String trace = String.valueOf(traceId);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        String taskId = trustLayerLog.getTaskId();
        // There is no node name, because the trust check is not tied to a flow node.
        JSONObject metadataJo = buildLLMPromptMetadata(prompt, null, taskId);
        if (trustLayerLog.getFlowId() != 0L) {
            metadataJo.put("flowId", trustLayerLog.getFlowId());
        }
        String metadata = JSONObject.toJSONString(metadataJo);
        StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, null, userId, 0, tags,
                metadata, 0, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_TRUST_LAYER.getType(), userInput, output,
                "", start, end, System.currentTimeMillis());
        stepLog.setPromptId(prompt.getId());
        stepLog.setErrorCode(errorCode);
        return stepLog;
    }

    /**
     * Builds, but does not save, a vector-retrieval step with the same fields as
     * saveVectorRetrieverLog. It also adds the taskId to the metadata, and the flowId for flow
     * calls.
     */
    private static StepLog transformVectorRetrieverLog(long traceId, VectorRetrieverLog vectorRetrieverLog) {
        long flowId = vectorRetrieverLog.getFlowId();
        long nodeId = vectorRetrieverLog.getNodeId();
        String chatSessionId = vectorRetrieverLog.getChatSessionId();
        Prompt prompt = vectorRetrieverLog.getPrompt();
        String userInput = vectorRetrieverLog.getUserInput();
        String vectorOutput = vectorRetrieverLog.getVectorOutput();
        String think = vectorRetrieverLog.getThink();
        long start = vectorRetrieverLog.getStart();
        long end = vectorRetrieverLog.getEnd();
        long userId = RequestContext.get().getCurrUserId();
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        long processId = 0;
        kd.ai.gai.core.domain.dto.Process process = null;
        String nodeName = null;
        if(flowId != 0){
            String pid = appCache.get(flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
            process = ProcessService.getProcessById(processId);
            nodeName = getNodeName(chatSessionId, flowId, (int) nodeId, nodeName);
        }
        String modelName = parseModelName(prompt, userInput); // 获取embemmingModel
        String tags = JSONObject.toJSONString(buildLLMPromptTags(chatSessionId, process, prompt));
        String trace = String.valueOf(traceId);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        String taskId = vectorRetrieverLog.getTaskId();
        JSONObject metadataJo = buildLLMPromptMetadata(prompt, nodeName, taskId);
        if(flowId != 0){
            metadataJo.put("flowId",flowId);
        }
        String metadata = JSONObject.toJSONString(metadataJo);
        StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, modelName, userId, processId, tags, metadata, nodeId, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_VECTOR_RETRIEVER.getType(), userInput, vectorOutput, think, start, end, System.currentTimeMillis());
        stepLog.setPromptId(prompt.getId());
        return stepLog;
    }

    /**
     * Builds, but does not save, a GPT_PROMPT step. Like savePromptLog, it caches the LLM
     * parameters under the task's input key as a side effect, so the later generation log of this
     * task finds its input even when the batch is sent first.
     */
    private static StepLog transformPromptLog(long traceId, PromptLog promptLog) {
        long flowId = promptLog.getFlowId();
        long nodeId = promptLog.getNodeId();
        String taskId = promptLog.getTaskId();
        String llmParamString = promptLog.getLlmParamString();
        String chatSessionId = promptLog.getChatSessionId();
        Prompt prompt = promptLog.getPrompt();
        String modelName = promptLog.getModelName();
        String userInput = promptLog.getUserInput();
        long start = promptLog.getStart();
        long end = promptLog.getEnd();
        long userId = RequestContext.get().getCurrUserId();
        if(!StringUtils.isEmpty(taskId)) {
            EngineCache.getAppCache(taskId).put(LLM_TASK_LLM_INPUT + taskId, llmParamString);
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        long processId = 0;
        kd.ai.gai.core.domain.dto.Process process = null;
        String nodeName = null;
        if(flowId != 0){
            String pid = appCache.get(flowProcessKey(flowId), String.class);
            processId = StringUtils.isEmpty(pid) ? 0 : Long.parseLong(pid);
            process = ProcessService.getProcessById(processId);
            nodeName = getNodeName(chatSessionId, flowId, (int) nodeId, nodeName);
        }
        String trace = String.valueOf(traceId);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        String tags = JSONObject.toJSONString(buildLLMPromptTags(chatSessionId, process, prompt));
        JSONObject metadataJo = buildLLMPromptMetadata(prompt, nodeName, taskId);
        // Adds the flowId only for flow calls, the same as the other metadata builders.
        if (promptLog.getFlowId() != 0L) {
            metadataJo.put("flowId", promptLog.getFlowId());
        }
        String metadata = JSONObject.toJSONString(metadataJo);
        StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, modelName, userId, processId, tags, metadata, nodeId, kd.ai.gai.core.trace.constant.Constant.StepType.GPT_PROMPT.getType(), userInput, llmParamString, "", start, end, System.currentTimeMillis());
        stepLog.setPromptId(prompt.getId());
        return stepLog;
    }

    /**
     * 解析当前embemmingModel
     */
    private static String parseModelName(Prompt prompt, String userInput){
        // Takes the embedding model only from the first repository id. For example, repo ids [11,
        // 12] give the embedding model number of repository 11. Without repositories, or with
        // empty user input, the result is "".
        List<Long> repoIdList = prompt.getRepoIds();
        logger.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        if(repoIdList != null && !repoIdList.isEmpty() && !kd.bos.dataentity.utils.StringUtils.isEmpty(userInput)){
            RepoVO repoInfo = RepoService.getRepoInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            return embeddingModel.getNumber();
        }
        return "";
    }

    /**
     * Same as the full builder with a total token count of 0.
     */
    private static StepLog buildStepLog(String cloudId, String appId, String chatSessionId, String sessionId, String traceId, String modelName, long userId, long processId, String tags, String metadata, long nodeId, String stepType, String stepInput, String stepOutput, String stepThought, long start, long end, long createTime) {
        return buildStepLog(cloudId, appId, chatSessionId, sessionId, traceId, modelName, userId, processId, tags, metadata, nodeId, stepType, stepInput, stepOutput, stepThought, start, end, createTime, 0);
    }

    /**
     * Fills a StepLog from the given values. Empty session or trace id strings become 0. The
     * latency is end minus start in milliseconds; for example, start 1000 and end 1750 give 750. A
     * createTime of 0 means now. The monitor trace id and the assistant and agent ids are then
     * added from the chat session's app cache.
     */
    private static StepLog buildStepLog(String cloudId, String appId, String chatSessionId, String sessionId, String traceId, String modelName, long userId, long processId, String tags, String metadata, long nodeId, String stepType, String stepInput, String stepOutput, String stepThought, long start, long end, long createTime,int token) {
        logger.info("保存Step日志,cloudId({}),appId({}),chatSessionId({}),processId({}),nodeId({}),stepType({}),sessionId({}),traceId({})", cloudId, appId, chatSessionId, processId, nodeId, stepType, sessionId, traceId);
        StepLog stepLog = new StepLog();
        stepLog.setChatSessionId(chatSessionId);
        // sessionId and traceId arrive as cached strings and must hold numbers, because they are
        // parsed directly.
        stepLog.setSessionId(StringUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId));
        stepLog.setTraceId(StringUtils.isEmpty(traceId) ? 0 : Long.parseLong(traceId));
        stepLog.setUserId(userId);
        stepLog.setCloudId(cloudId);
        stepLog.setAppId(appId);
        stepLog.setModelName(modelName);
        stepLog.setTags(tags);
        stepLog.setGptProcessId(processId);
        stepLog.setGptProcessNodeId(nodeId);
        stepLog.setStepType(stepType);
        stepLog.setStepOutput(stepOutput);
        stepLog.setStepInput(stepInput);
        stepLog.setThought(stepThought);
        stepLog.setMetadata(metadata);
        stepLog.setStepBeginTime(new Date(start));
        stepLog.setStepFinishTime(new Date(end));
        stepLog.setTotalToken(token);
        // Scale 0 keeps the latency a whole number of milliseconds.
        stepLog.setLatency(new BigDecimal(end - start).setScale(0));
        stepLog.setCreateTime(createTime == 0 ? new Date() : new Date(createTime));
        IAppCache cache = EngineCache.getAppCache(chatSessionId);
        // The cache-based details are set only when a cache exists for the chat session; otherwise
        // those fields stay unset.
        if(cache != null) {
            String mTraceId = cache.get(traceMonitorKey(traceId), String.class);
            stepLog.setMonitorTraceId(mTraceId);
            // 通过缓存获取助手ID和智能体ID
            String assistantId = cache.get("_chat_session_assistant_cache_", String.class);
            String agentId = cache.get("_chat_session_agent_cache_", String.class);
            stepLog.setAssistantId(StringUtils.isEmpty(assistantId) ? 0 : Long.parseLong(assistantId));
            stepLog.setAgentId(StringUtils.isEmpty(agentId) ? 0 : Long.parseLong(agentId));
            logger.info("save log assistantId:{},agentId:{}", assistantId, agentId);
        }
        return stepLog;
    }

    /**
     * 封装智能体工具调用日志
     */
    private static void saveAgentCallToolLog(String chatSessionId, String sessionId, long traceId, long toolId, String toolName,
                                            String userInput, String toolOutput, String appId, String cloudId, long start, long end) {
        // Builds a TOOL step with empty tags, metadata holding the tool name and id, process and
        // node 0, and a null thought, then saves it. The monitor's response is not cached.
        // Exceptions are logged and swallowed.
        try {
            long userId = RequestContext.get().getCurrUserId();
            String trace = String.valueOf(traceId);
            String tags = JSONObject.toJSONString(new JSONObject());
            JSONObject metadataJo = new JSONObject();
            metadataJo.put("toolName", toolName);
            metadataJo.put("toolId", toolId);
            String metadata = JSONObject.toJSONString(metadataJo);
            StepLog stepLog = buildStepLog(cloudId, appId, chatSessionId, sessionId, trace, null, userId, 0, tags, metadata, 0, kd.ai.gai.core.trace.constant.Constant.StepType.TOOL.getType(), userInput, toolOutput, null, start, end, System.currentTimeMillis());
            MonitorServiceHelper.saveStepLog(stepLog);
        } catch(Exception e) {
            logger.error("GPT任务调用记录日志失败");
        }
    }

    /**
     * 封装智能体工具调用日志
     */
    public static void saveAgentCallToolLog(String chatSessionId, Long runId, long toolId, String toolName, String userInput, String toolOutput, long start, long end) {
        // Resolves the session from the chat session key, the trace from the agent run mapping
        // that buildTraceId writes, and the cloud and app ids from that trace. The run mapping
        // must exist, because Long.parseLong throws NumberFormatException on null, and this method
        // does not catch it.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String sessionId = appCache.get(chatSessionKey(chatSessionId), String.class);
        String trace = appCache.get(traceAgentRunKey(String.valueOf(runId)), String.class);
        Long traceId = Long.parseLong(trace);
        String appId = StringUtils.getStringValue(appCache.get(traceAppKey(traceId), String.class), "");
        String cloudId = StringUtils.getStringValue(appCache.get(traceCloudKey(traceId), String.class), "");
        saveAgentCallToolLog(chatSessionId, sessionId, traceId, toolId, toolName, userInput, toolOutput, appId, cloudId, start, end);
    }

    /**
     * The Prompt object itself is put into the metadata, so all its serializable fields end up in
     * the JSON.
     */
    private static JSONObject buildLLMPromptMetadata(Prompt prompt, String nodeName) {
        JSONObject object = new JSONObject();
        object.put("nodeName",nodeName);
        object.put("prompt", prompt);
        return object;
    }

    /**
     * Adds taskId to the base metadata. A null taskId is still put as a key.
     */
    private static JSONObject buildLLMPromptMetadata(Prompt prompt, String nodeName, String taskId) {
        JSONObject object = buildLLMPromptMetadata(prompt, nodeName);
        object.put("taskId",taskId);
        return object;
    }

    /**
     * Returns an empty object when there is no process, so callers can always add more tags.
     */
    private static JSONObject buildProcessTags(kd.ai.gai.core.domain.dto.Process process) {
        JSONObject object = new JSONObject();
        if (process != null){
            object.put("process",new JSONObject());
            object.getJSONObject("process").put("number",process.getNumber());
            object.getJSONObject("process").put("name",process.getName());
        }
        return object;
    }

    /**
     * Changes tagObject in place and returns it. It adds result.errCode as a string, and the agent
     * info cached under "agent" in the chat session's app cache when there is any.
     */
    private static JSONObject buildResultTags(String chatSessionId, JSONObject tagObject, String errCode) {
        JSONObject object = new JSONObject();
        object.put("errCode",errCode);
        tagObject.put("result",object);
        JSONObject agentInfo = EngineCache.getAppCache(chatSessionId).get("agent", JSONObject.class);
        if (agentInfo != null) {
            tagObject.put("agent", agentInfo);
        }
        return tagObject;
    }

    /**
     * Puts the whole ErrorCode object under result.errCode, not a code string, and adds no agent
     * info.
     */
    private static JSONObject buildResultTags(JSONObject tagObject, ErrorCode errorCode) {
        JSONObject object = new JSONObject();
        object.put("errCode",errorCode);
        tagObject.put("result",object);
        return tagObject;
    }

    /**
     * Combines process tags, prompt number and name, and any cached agent info into one tag
     * object. A null process or prompt just leaves out its section.
     */
    private static JSONObject buildLLMPromptTags(String chatSessionId, kd.ai.gai.core.domain.dto.Process process, Prompt prompt) {
        JSONObject object = buildProcessTags(process);
        if (prompt != null) {
            object.put("prompt",new JSONObject());
            object.getJSONObject("prompt").put("number",prompt.getNumber());
            object.getJSONObject("prompt").put("name",prompt.getName());
        }
        JSONObject agentInfo = EngineCache.getAppCache(chatSessionId).get("agent", JSONObject.class);
        if (agentInfo != null) {
            object.put("agent", agentInfo);
        }
        return object;
    }

    /**
     * Key under which a flow's trace id is cached, for example "FLOW-TRACE-42". It is public,
     * unlike the other key helpers.
     */
    public static String flowTraceKey(long flowId){
        return String.format("FLOW-TRACE-%s", flowId);
    }

    /**
     * Key for the chat session's monitor session id, read by nearly every save path.
     */
    private static String chatSessionKey(String chatSessionId){
        return String.format("CHAT-SESSION-%s", chatSessionId);
    }

    /**
     * Key that maps a flow id to the process id given to startFlow.
     */
    private static String flowProcessKey(long flowId){
        return String.format("FLOW-PROCESS-%s", flowId);
    }

    /**
     * The long and String overloads produce the same key, for example "TRACE-CLOUD-9" for trace 9,
     * so values written with a numeric trace can be read with its string form.
     */
    private static String traceCloudKey(long traceId){
        return traceCloudKey(String.valueOf(traceId));
    }

    private static String traceCloudKey(String traceId){
        return String.format("TRACE-CLOUD-%s", traceId);
    }

    /**
     * Same pairing as the cloud key, for the app id.
     */
    private static String traceAppKey(long traceId){
        return traceAppKey(String.valueOf(traceId));
    }

    private static String traceAppKey(String traceId){
        return String.format("TRACE-APP-%s", traceId);
    }

    /**
     * Key for the platform request trace id stored for a trace. buildStepLog reads it with the
     * string form of the trace.
     */
    private static String traceMonitorKey(long traceId){
        return traceMonitorKey(String.valueOf(traceId));
    }

    private static String traceMonitorKey(String traceId){
        return String.format("TRACE-MONITOR-%s", traceId);
    }

    /**
     * Key from an agent run id to its trace id, written by buildTraceId and read by
     * getAgentTraceIdByRunId and the public saveAgentCallToolLog.
     */
    private static String traceAgentRunKey(String runId){
        return String.format("TRACE-AGENT-RUN-%s", runId);
    }
}
