/*
 * Drives one agent turn of LLM function calling over a streamed reply, keyed by the task id of
 * each callback. buildPrompt assembles the tool-restricted prompt. callback sends non-final chunks
 * to handlerStream, which routes think text, a "callStopTag" marker, "function." name and argument
 * fragments, and plain text. These pieces build up in the task's app cache under the prefixed keys
 * below. The final chunk goes to handleEndMessage, which reads that cache, so every earlier chunk
 * must pass through handlerStream first. When a stop marker is cached and no text was pushed,
 * executeFunction runs the tool through performAgentAction, records a run step, and either
 * re-enters HandlerFactory.runHandler with the observation as the next input or closes the stream.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.AgentResult;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.agent.parser.FunctionOutputParser;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolServiceFunctionCall;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

// 基于 function call 的 agent 规划器
public class FunctionCallPlanner  extends AgentCommonService implements Planner {
    /**
     * Serves both as the prompt id and as the key under which ChatHistoryService stores the
     * tool_calls JSON and the final input.
     */
    public final static long promptId = 2108086076261305344L;
    private static final Log log = LogFactory.getLog(FunctionCallPlanner.class);


    // 缓存键前缀
    final String cacheKey="llmTaskLLMOutputCache_";
    /**
     * Every key below is used as prefix + taskId, so each streaming task keeps its own entries in
     * its app cache. This one holds a Boolean that stays false while the reply is a function call
     * rather than displayable text.
     */
    final String msgPushedCacheKey= "llmTaskLLMOutputCache_msgPushed_";
    /**
     * Holds the function name from the first "function.name" chunk. Once set, later name chunks
     * are treated as a second call.
     */
    final String msgFunctionNameCacheKey="llmTaskFunction_name_";
    /**
     * Holds the function arguments, concatenated across argument chunks in arrival order.
     */
    final String msgFunctionArgumentsCacheKey="llmTaskFunction_arguments_";
    /**
     * Set to true when a second "function.name" chunk arrives. It makes later argument fragments
     * be ignored.
     */
    final String secondFunctionCacheKey = "secondFunction_key";
    /**
     * Holds the assistant Message as JSON, created on the first non-empty chunk and rewritten with
     * the accumulated text on each plain-text chunk.
     */
    final String messageCacheKey = "llmTaskMessageCache_";
    /**
     * Holds the whole "callStopTag" chunk. Its presence at the end chunk decides whether a
     * function is executed.
     */
    final String stopFunctionCacheKey = "stopFunctionCachekey";
    @Override
    public Map<String, String> getPromptParam(AgentMessage agentMessage) {

        // Delegates to the inherited two-argument overload with an empty array.
        return getPromptParam(agentMessage, new JSONArray());
    }

    @Override
    public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
        // 获取agent
        Agent agent = agentMessage.getAgent();

        // 构建提示词
        Prompt prompt = new Prompt();
        prompt.setId(promptId);
        // 记忆条数=当前设置*10+10
        agentMessage.setRememberCount(agent.getRememberCount() * 10 + 10);
        log.info("functionCall rememberCount{}", agentMessage.getRememberCount());
        prompt.setRemembercount(agentMessage.getRememberCount());
        prompt.setPrecision(true);
        // 模型服务如果不存在,则抛出异常
        Map<String, Object> service = AiccService.queryLlmAiccService(agent.getLlm());

        // A null or empty service map stops prompt building here, before the "llm" entry is read.
        if (service == null || service.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "提示对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。",
                            "GaiAgentReact_04", "ai-gai-core"));
        }
        // 模型标识
        String llmNumber = (String) service.get("llm");
        // 设置模型服务编码
        prompt.setServiceNumber(agent.getLlm());
        // Precision style is fixed for this planner, matching setPrecision(true) above.
        prompt.setLlmStyle(LlmStyle.PRECISION);
        // 构建提示词
        StringBuilder builder = new StringBuilder();
        // 严格限制工具选择：只能使用[{{tool_names}}]中的工具之一，不能使用其他工具，也不能随意捏造工具，请优先分析用户的意图，生成工具的执行计划，并执行对应的工具，所有工具执行完成之后，再进行总结

        builder.append(ResManager.loadKDString(
                "严格限制工具选择：只能使用[{{tool_names}}]中的工具之一，不能使用其他工具，也不能随意捏造工具，请优先分析用户的意图，生成工具的执行计划，并执行对应的工具，所有工具执行完成之后，再进行总结\r\n",
                "GaiAgentFunction_01",
                "ai-gai-core"));

        // Both {{tool_names}} and {{instruction}} are left as literal placeholders in the text;
        // this class does not substitute them.
        builder.append("{{instruction}}\n\n");

        // 知识库调用
        prompt.setReference(Boolean.FALSE);

        // Receives both the builder and the prompt, so the prompt text is read from the builder
        // only after this call.
        handleRepoAutoCall(agent, agentMessage, builder, prompt);

        // 在这里将所有的提示信息拼接起来 , 同时设置给模型
        prompt.setPrompt(builder.toString());

        // The model is parsed from the service's "llm" value, while the service number set earlier
        // is the agent's own llm code.
        LLM llm = LLM.parse(llmNumber);
        prompt.setLlm(llm);
        return prompt;
    }





    /**
     * Persists a tool observation as a RUNSTEP message that reuses the stored message of this turn
     * as a template. The observation always becomes the next user input. On the last message
     * nothing is saved and the step is not marked completed.
     */
    public void saveRunStepMessage(Context context, AgentCallBackMessage callBackMessage, String observation, RunStep runStep) {

        AgentMessage agentMessage = callBackMessage.getAgentMessage();

        Message message = MessageService.getMessageById(agentMessage.getMessageId());

        String chatSessionId = agentMessage.getChatSessionId();
        // 构建新的消息对象
        message.setMessageId(0L);
        message.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        message.setContentTag(observation);
        // Long.parseLong throws NumberFormatException if the run id is not numeric.
        message.setRunId(Long.parseLong(agentMessage.getRunId()));
        Long runStepId = ID.genLongId();
        // An existing positive step id is kept. A null or 0 id keeps the freshly generated one.
        if (runStep.getRunStepId() != null && runStep.getRunStepId() > 0) {
            runStepId = runStep.getRunStepId();
        }
        message.setRunStepId(runStepId);
        message.setCreateTime(KDDateUtils.now());

        // The step is saved as COMPLETED with the LLM value as its details, linked to the id of
        // the saved message.
        if (!agentMessage.isLastMessage()) {

            Message ms = MessageService.saveJavaMessage(chatSessionId, message);
            agentMessage.setUserInput(observation);

            runStep.setStepDetailsTag(callBackMessage.getLlmValue());
            runStep.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
            runStep.setMessageId(ms.getMessageId());
            runStep.setRunStepId(runStepId);
            RunService.saveJavaRunStep(context, runStep);
        } else {

            agentMessage.setUserInput(observation);

        }


    }
    @Override
    public Result callback(Context context, AgentCallBackMessage callBackMessage) {

        Result result = new Result();
        String taskId = callBackMessage.getTaskId();
        // Only streamed callbacks are processed. A non-stream callback gets back an empty Result.
        if (callBackMessage.isStream()) {

            String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);

            // Null parts count as empty. For example, a cached "Hel" plus a chunk "lo" gives
            // "Hello", and a null cache with chunk "lo" gives "lo".
            String cacheMessages = String.format("%s%s", StringUtils.defaultString(hisMsg, ""), StringUtils.defaultString(callBackMessage.getLlmValue(), ""));


            // The final chunk finalizes the message or runs a pending function. Any other chunk is
            // routed by type in handlerStream.
            if (callBackMessage.isEnd()) {

                result = handleEndMessage( context, callBackMessage,  cacheMessages,  result);


            } else {

               result = handlerStream( context, callBackMessage,hisMsg,cacheMessages, result);

            }


        }

        return result;
    }

    /**
     * Finalizes the turn from what handlerStream cached. It saves the assistant message unless a
     * function is pending, closes the run, and then either executes the function or pushes the
     * final text.
     */
    private Result handleEndMessage(Context context, AgentCallBackMessage callBackMessage, String cacheMessages, Result result) {

        String llmValue = callBackMessage.getLlmValue();
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String chatSessionId = context.getChatSessionId();
        String taskId = callBackMessage.getTaskId();
        String stopFunction = EngineCache.getAppCache(taskId).get(String.format("%s%s", stopFunctionCacheKey, taskId), String.class);
        Message lastMessge = getLastMessge(chatSessionId, agentMessage, taskId);
        log.info("llmValue is end: '{}'", llmValue);
        // 从缓存中获取msgPushed属性
        Boolean msgPushed = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgPushedCacheKey, taskId), Boolean.class);

        // 如果缓存中没有获取到消息内容，则直接返回
        Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(String.format("%s%s", messageCacheKey, taskId), String.class), Message.class);

        // 获取最后一条用户消息，即问题所在
        Message userMessage = MessageService.getLastUserMessage(chatSessionId, Long.parseLong(agentMessage.getRunId()));
        if (message != null) {
            // 当前消息内容
            message.setContentTag(cacheMessages);
            // The new message takes its enabled state from the last user message of this run.
            message.setEnable(userMessage.getEnable());

            // 如果消息内容会包含思考
            if(StringUtils.isNotEmpty(callBackMessage.getAllThink())){
                message.setThought(callBackMessage.getAllThink());
            }

            // 存在待执行的function时不保存该消息
            if(stopFunction == null){
                message = MessageService.saveJavaMessage(context.getChatSessionId(), message);
            }

            // 运营数据上报
            IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(
                    context.getSlideenv(),
                    context.getChatTraceId(),
                    context.getTraceId(),
                    UserFeedbackTypeEnum.OK.getId(),
                    KDDateUtils.now().getTime()));

            // 消息完成后，改了run状态-正常关闭
            Run run = RunService.getRunById(message.getRunId());
            // The run is marked completed before any pending function executes. The function path
            // may then start another handler round.
            run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
            RunService.saveRun(run);

            // 消息未推送且存在待执行的function时，执行function
            if ((msgPushed == null || !msgPushed) && stopFunction != null) {
                return executeFunction(context, callBackMessage, result, stopFunction);

            } else {
                log.info("gaiMsgConfig.msgPushed:{}", msgPushed);
                // 如果不需要停止消息，则推送助手流式消息
                if (!isNeedStopMessage(chatSessionId, message, lastMessge)) {
                    // Sent with the end flag true, carrying this final chunk and the cached
                    // message.
                    ChatService.pushAssistantStreamMessage(context, message, llmValue, true, message.getConfigTag(), callBackMessage.getSeqNo(), callBackMessage.getTaskId());
                }
            }
        }

        // Reached on every end path except function execution, which writes its own trace log.
        TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        return result;
    }

    /**
     * Clears the per-task function state so the next round starts empty. The pushed flag and the
     * cached message are not removed here.
     */
    private void clearFunctionCaches(String taskId) {
        // 移除name
        EngineCache.getAppCache(taskId).remove(String.format("%s%s", msgFunctionNameCacheKey, taskId));
        // 移除argument
        EngineCache.getAppCache(taskId).remove(String.format("%s%s", msgFunctionArgumentsCacheKey, taskId));
        // 移除二次调用缓存
        EngineCache.getAppCache(taskId).remove(String.format("%s%s", secondFunctionCacheKey, taskId));
        // 移除stopFunction缓存
        EngineCache.getAppCache(taskId).remove(String.format("%s%s", stopFunctionCacheKey, taskId));
    }

    /**
     * Turns the cached function name and arguments into a tool_calls structure and runs the tool.
     * It then records the result and decides whether the model is called again.
     */
    private Result executeFunction(Context context, AgentCallBackMessage callBackMessage, Result result, String stopFunction) {
        String taskId = callBackMessage.getTaskId();
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String chatSessionId = context.getChatSessionId();

        FunctionOutputParser parser = new FunctionOutputParser();
        // 创建一个JSONArray对象functionArry，用于存储函数信息
        JSONArray functionArry = new JSONArray();
        // 创建一个JSONObject对象function，用于存储函数名称和参数
        JSONObject function = new JSONObject();

        // 这里id是模型返回的调用id，用于第二次调用
        String id = stopFunction.split("&")[1];
        String name = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgFunctionNameCacheKey, taskId), String.class);
        String arguments = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgFunctionArgumentsCacheKey, taskId), String.class);

        // 将函数名称和参数放入function对象中
        function.put("name", name);
        // Arguments are the concatenated fragments from handleFunctionCall, stored as one string
        // and not parsed here.
        function.put("arguments", arguments);

        // 创建一个JSONObject对象functionJson，用于存储函数信息和id
        JSONObject functionJson = new JSONObject();
        functionJson.put("function", function);
        functionJson.put("id", id);
        functionJson.put("type", "function");
        // Builds {"tool_calls":[{"function":{"name":…,"arguments":…},"id":…,"type":"function"}]}.
        functionArry.add(functionJson);
        // 创建一个JSONObject对象tool_calls，用于存储所有的函数信息
        JSONObject tool_calls = new JSONObject();
        tool_calls.put("tool_calls", functionArry);
        log.info("functionname:{},functionarguments{},id{}", name, arguments, id);

        // 清除缓存
        clearFunctionCaches(taskId);

        // 将json内容解析
        AgentResult agentResult = parser.parse(function.toJSONString());
        // 判断agentResult是否为AgentAction类型
        if (agentResult instanceof AgentAction) {
            // 将agentResult转换为AgentAction类型
            AgentAction action = (AgentAction) agentResult;
            RunStep runStep = new RunStep();
            runStep.setRunId(Long.parseLong(agentMessage.getRunId()));
            runStep.setRunStepId(ID.genLongId());

            // 获取functionName
            String functionName = EngineCache.getAppCache(chatSessionId).get(
                    String.format("%s%s%s%s%s", chatSessionId, "_", "name", "_", action.getName()),
                    String.class);
            tool_calls.put("functionName", functionName);

            // 记录开始时间
            long start = System.currentTimeMillis();
            // 执行函数
            String observation = performAgentAction(context, callBackMessage.getAgentMessage(), action, runStep);
            log.info("observation:{}", observation);
            // The tool_calls JSON, including functionName, is stored in history and also becomes
            // the value used for the step details.
            ChatHistoryService.save(chatSessionId, promptId, Collections.singletonList(new ChatItem(1, JSON.toJSONString(tool_calls))));
            callBackMessage.setLlmValue(JSON.toJSONString(tool_calls));
            // 如果执行失败
            if(observation != null && observation.equals("failed")){
                runStep.setStepStatus(RunStepStatusEnum.FAILED.getId());
                RunService.pushRunStepResultMessage(context, runStep);
                PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                PushMsgService.pushWaitingDone(context, 0L, agentMessage.getRunId());
                return result;
            }

            // 如果消息被取消
            if (isMessageCanceled(agentMessage, taskId, chatSessionId)) {

                runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
                saveRunStepMessage(context, callBackMessage, observation == null ? "" : observation, runStep);

                RunService.pushRunStepResultMessage(context, runStep);
                PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                PushMsgService.pushWaitingDone(context, 0L, agentMessage.getRunId());
                return result;
            }
            // This also sets the user input to the observation, which the line below then replaces
            // with the prefixed form.
            saveRunStepMessage(context, callBackMessage, observation == null ? "" : observation, runStep);

            // 记录结束时间
            long end = System.currentTimeMillis();
            // Elapsed milliseconds as text; for example, a start of 1000 and an end of 1250 give
            // "250".
            runStep.setTime(String.valueOf(end-start));
            RunService.pushRunStepResultMessage(context,  runStep);
            // The user input for the next round is "functioncall&<function name>&<observation>", the
            // form the model services read. For example, function "f" and observation "42" give
            // "functioncall&f&42".
            agentMessage.setUserInput(String.format("%s%s%s%s%s", "functioncall", "&", name, "&", observation == null ? "" : observation));


            // When another round is wanted, the handler runs again with the prefixed observation
            // as input and its result is flagged as a callback. Otherwise that input is stored in
            // history and the stream is closed.
            if (shouldBeContinue(context, agentMessage)) {
                // 步骤2：执行第二次调用
                result = HandlerFactory.runHandler(context, agentMessage);
                // 标记为回调结果
                result.setCallback(true);
            }else {
                //消息完成，把这次报文记录下来
                ChatHistoryService.save(chatSessionId, promptId, Collections.singletonList(new ChatItem(0, agentMessage.getUserInput())));
                PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                PushMsgService.pushWaitingDone(context, 0L, agentMessage.getRunId());
            }

        }
        // 清除消息推送状态缓存
        EngineCache.getAppCache(taskId).remove(String.format("%s%s", msgPushedCacheKey, taskId));
        // 记录日志
        callBackMessage.setLlmValue(function.toJSONString());
        TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        return  result;
    }

    /**
     * Maps the tool result to an observation string. Error code "0" gives the data text, or errMsg
     * when that text is empty, or "process" or "" when data is null. Code "-1" gives "failed" for
     * process skills. "cancell" marks a process step cancelled. Any other code gives errMsg, and
     * every remaining case gives null.
     */
    @Override
    public String performAgentAction(Context context, AgentMessage agentMessage, AgentAction action, RunStep runStep) {
        String chatSessionId = context.getChatSessionId();
        // The agent is reloaded by id instead of using the instance carried in the message.
        Agent agent = AgentService.getAgent(agentMessage.getAgent().getAgentId(), true);

        // 调用统一工具方法执行action
        BaseResult baseResult = ToolServiceFunctionCall.functionCall(chatSessionId, agent, action,runStep);
        if(baseResult != null){
            if(baseResult.getErrCode().equals("0")){
                if(baseResult.getData() == null)
                {
                    // With no data, a process skill reports "process" and any other skill reports
                    // an empty observation.
                    if(runStep.getAgentSkillType().equalsIgnoreCase("process")){
                        return "process";
                    }
                    return "";
                }
                else if(baseResult.getData().toString().length() > 0){
                    return baseResult.getData().toString();
                }else{
                    return baseResult.getErrMsg();
                }

            }else if(baseResult.getErrCode().equals("-1"))
            {
                if(runStep.getAgentSkillType().equalsIgnoreCase("process")){
                    return "failed";
                }
            }else if(baseResult.getErrCode().equals("cancell")){
                // Only the step status changes here; the method then falls through and returns
                // null.
                if(runStep.getAgentSkillType().equalsIgnoreCase("process")){
                    runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
                }
            }else {
                return baseResult.getErrMsg();
            }

        }
        return null;
    }
    // 判断消息是否已被取消
    private boolean isMessageCanceled(AgentMessage agentMessage, String taskId, String chatSessionId) {
        String runId = agentMessage.getRunId();
        if (runId != null) {
            // 定义消息被取消的键
            String messageCanceledKey = "messageCanceledKey_" + runId;
            // 获取消息被取消的状态
            String messageCanceled = EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
            // 如果消息被取消，记录日志并返回true
            if (messageCanceled != null && messageCanceled.equals(RunStepStatusEnum.CANCELLED.getId())) {
                log.info("user message cancelled : {}", taskId);
                return true;
            }
        }
        // 如果消息未被取消，返回false
        return false;
    }

    /**
     * Routes one non-final chunk. Cancellation is checked first, then think text. Next, the
     * assistant message is created on the first non-empty chunk, and finally the chunk is
     * classified as stop marker, function fragment, bracketed text or plain text.
     */
    private Result handlerStream(Context context, AgentCallBackMessage callBackMessage,String hisMsg,String cacheMessages, Result result) {
        String llmValue = callBackMessage.getLlmValue();
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String chatSessionId = context.getChatSessionId();
        String taskId = callBackMessage.getTaskId();
        long assistantMessageId = agentMessage.getAssistantMessageId();
        Message lastMessge = getLastMessge(chatSessionId, agentMessage, taskId);
        log.info("llmValue is not end {}", llmValue);

        //如果消息被取消，那么直接返回
        if (isMessageCanceled(agentMessage, taskId, chatSessionId)) {
            return result;
        }
        //对于think直接返回
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(callBackMessage.getLlmThink())){
            log.info("think:{}",callBackMessage.getLlmThink());
            PushMsgService.pushStreamThinkChat(context, agentMessage.getRunId(), "0", callBackMessage.getSeqNo(), callBackMessage.getLlmThink(),false,callBackMessage.getSearchInfos());
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
            return result;
        }

        // With no earlier text for the task and a non-empty chunk, a fresh assistant message is
        // cached, so later chunks and the end chunk can update it.
        if (StringUtils.isEmpty(hisMsg) && llmValue.length() > 0) {
            Message message = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), assistantMessageId, agentMessage.getRunId());
            EngineCache.getAppCache(taskId).put(String.format("%s%s", messageCacheKey, taskId), JSONObject.toJSONString(message));
        }
        //先代表消息推送完了
        boolean msgPushed = true;
        // A chunk containing "callStopTag" is stored whole as the stop marker, with the pushed
        // flag set to false. Its text after the first "&" later serves as the tool-call id.
        if (callBackMessage.getLlmValue().contains("callStopTag")) {
            msgPushed = false;
            // 如果消息没有推送
            // 缓存消息推送状态
            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);
            //再放入要返回的function内容
            EngineCache.getAppCache(taskId).put(String.format("%s%s",stopFunctionCacheKey,taskId), callBackMessage.getLlmValue());
            return result;
        } else if (StringUtils.startsWithIgnoreCase(callBackMessage.getLlmValue(), "function.")) {
            //通过这里判断，从这里开始，之后得到的都是要用的参数
            result = handleFunctionCall(callBackMessage, result);
            //不往流式对话里面挂
            callBackMessage.setLlmValue(callBackMessage.getLlmValue().replace("function.name&", "").replace("function.arguments&", ""));
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
            return result;
        } else if (StringUtils.startsWithIgnoreCase(cacheMessages, "[")) {
            log.info("msgPushed:{}", false);
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
            msgPushed = false;
            // 缓存消息推送状态
            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);
            return result;
        } else {
            // 缓存消息推送状态
            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);

            // 从缓存中获取消息内容
            Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(String.format("%s%s", messageCacheKey, taskId), String.class), Message.class);

            // Without a cached message, for example when the first chunk was empty, only the trace
            // log is written.
            if (message == null) {
                TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
                return result;
            }
            // 当前消息内容
            message.setContentTag(cacheMessages);
            // 重新放入缓存
            EngineCache.getAppCache(taskId).put(String.format("%s%s", messageCacheKey, taskId), JSONObject.toJSONString(message));


            // 如果不需要停止标签，则推送流式聊天信息
            if (!isNeedStopMessage(chatSessionId, message, lastMessge) && msgPushed) {
                log.info("is NeedStopMessage");
                ChatService.pushAssistantStreamMessage(context, message, llmValue, false, message.getConfigTag(), callBackMessage.getSeqNo(), callBackMessage.getTaskId());
            }


        }
        TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        return result;
    }

    /**
     * Caches the function name from the first "function.name" chunk and appends argument
     * fragments. A name and arguments that arrive in one chunk are split first. A repeated name
     * sets the second-function flag, which then blocks further arguments.
     */
    private Result handleFunctionCall(AgentCallBackMessage callBackMessage, Result result) {

        String taskId = callBackMessage.getTaskId();
        String msg = callBackMessage.getLlmValue();
        boolean msgPushed = true;
        log.info("function");
        // 判断字符串是否以"function.name"开头
        // 已缓存过function.name时不再覆盖，防止重复调用
        if (StringUtils.startsWithIgnoreCase(callBackMessage.getLlmValue(), "function.name")) {
            String[] functionName;
            int index = kd.bos.dataentity.utils.StringUtils.indexOf(msg, "function.arguments");
            String nameStr = callBackMessage.getLlmValue();
            // For example, "function.name&searchfunction.arguments&{" splits into nameStr
            // "function.name&search" and msg "function.arguments&{".
            if (index >= 0) {
                // 从arguments开始截取
                msg = msg.substring(index);
                nameStr = nameStr.substring(0, index);
            }
            // "function.name&search" splits into ["function.name", "search"]. A chunk with no "&"
            // gives one element and caches no name.
            functionName = nameStr.split("&");
            String nameCache = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgFunctionNameCacheKey, taskId), String.class);
            msgPushed = false;
            //说明是第二次再进来 , 这时候就不进行缓存了
            if (nameCache != null) {
                log.info("namecache:{}", nameCache);
                EngineCache.getAppCache(taskId).put(String.format("%s%s", secondFunctionCacheKey, taskId), true);
                return result;
            }
            if (functionName.length > 1) {
                String name = functionName[1];
                EngineCache.getAppCache(taskId).put(String.format("%s%s", msgFunctionNameCacheKey, taskId), name);
                log.info("functionName:{}", name);
            }

            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);
        }
        //因为存在第一次对话结果中name和arguments都在同一个报文中
        if (StringUtils.startsWithIgnoreCase(msg, "function.arguments")) {
            msgPushed = false;
            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);
            Boolean flag = EngineCache.getAppCache(taskId).get(String.format("%s%s", secondFunctionCacheKey, taskId), Boolean.class);
            // Once a second call has been seen, argument fragments are ignored, so two calls'
            // arguments are not mixed.
            if (flag != null && flag) {
                return result;
            }

            // All the text after the first "&" is kept, and an empty fragment after "&" gives empty
            // text. Argument fragments arrive across several chunks and are concatenated below.
            String arguments = msg.split("&", 2)[1];
            log.info("functionArguments:{}", arguments);
            String argumentsCache = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgFunctionArgumentsCacheKey, taskId), String.class);
            if (argumentsCache != null) {

                // For example, a cached "{\"q\":" plus the fragment "\"x\"}" gives
                // "{\"q\":\"x\"}".
                EngineCache.getAppCache(taskId).put(String.format("%s%s", msgFunctionArgumentsCacheKey, taskId), String.format("%s%s", argumentsCache, arguments));
            } else {

                EngineCache.getAppCache(taskId).put(String.format("%s%s", msgFunctionArgumentsCacheKey, taskId), String.format("%s", arguments));

            }
        }
        return result;
    }






}
