/*
 * Runs a ReAct loop for an agent: each round builds prompt parameters and a prompt, parses the
 * model's reply into a tool action or a final answer, runs the tool, records the step and either
 * starts the next round or finishes the run. getPromptParam and buildPrompt prepare a round.
 * callback receives the model output and, when it is not streamed, drives performAgentAction,
 * saveRunStepMessage and HandlerFactory.runHandler for the next round. A "#summary#" action turns
 * the message into a last, streamed message, and buildPrompt then copies the ReAct history into
 * the summary history. Rounds share state through EngineCache app caches keyed by session, run or
 * task id: the tool parameter map, the last thought, the cancellation flag, a pending assistant
 * text, the copied-history time and the streaming buffers.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.AgentResult;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.agent.parser.ReActJsonOutputParser;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.result.AgentFinish;
import kd.ai.gai.core.engine.agent.tool.ToolParamDesc;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The planner is stateless apart from its constants; all per-run state is read from and written to
 * the engine caches and services on each call.
 */
public class ReActPlanner extends AgentCommonService implements Planner {

    private static final Log log = LogFactory.getLog(ReActPlanner.class);

    /**
     * Chat history of the reasoning rounds is saved and read under this prompt id, and it is also
     * the id set on non-summary prompts.
     */
    private static final long ReactPromptId = 2108085560353502208L;

    /**
     * Chat history and prompts of the final summary round use this id, so summary history stays
     * apart from the ReAct round history.
     */
    private static final long SummaryPromptId = 2108086076261305344L;

    /**
     * The map feeds placeholders in the prompt template: "instruction" always, plus "tools" and
     * "tool_names" outside the summary round.
     */
    @Override
    public Map<String, String> getPromptParam(AgentMessage agentMessage) {
        JSONArray functionCalls = null;
        String chatSessionId = agentMessage.getChatSessionId();
        String runId = agentMessage.getRunId();
        // One cache entry per run, so the tool list is built once per run and reused by every
        // later round of the same run.
        String toolSCacheKey = "toolSCacheKey_" + runId;
        //缓存中拿
        Map toolSCache = EngineCache.getAppCache(chatSessionId).get(toolSCacheKey, Map.class);

        Agent agent = AgentService.getAgent(agentMessage.getAgent().getAgentId(), true);
        InputStream inputStream = null;
        Map<String, String> paramMap = new HashMap<>();
        //是否是最终总结的的话，只需要提示词即可，不需要工具信息
        if (agentMessage.isLastMessage()) {
            paramMap.put("instruction", agent.getRoleDescTag());
            return paramMap;
        }

        // A cached map is returned as is, which also keeps its "instruction" value from the first
        // round of the run.
        if (toolSCache != null) {
            return toolSCache;
        }

        try {
            // Prompts, processes, tools and open APIs are each turned into JSON descriptors with
            // "name", "desc" and "param" keys, which the loop below reads.
            JSONArray prompts = ToolService.promtToFunction(chatSessionId, agent.getPromptList(), functionCalls);
            JSONArray processes = ToolService.processToFunction(chatSessionId, agent.getProcessList(), functionCalls);
            JSONArray apis = ToolService.toolToFunction(chatSessionId, agent.getToolList(), functionCalls);
            JSONArray openApi = ToolService.openApiToFunction(chatSessionId, agent.getOpenApiList(), functionCalls);
            JSONArray tools = new JSONArray();
            tools.addAll(prompts);
            tools.addAll(apis);
            tools.addAll(processes);
            tools.addAll(openApi);
            // Knowledge repositories become callable tools only when auto-call is 0; with
            // auto-call 1 buildPrompt instead appends retrieved text to the prompt.
            if (agent.getRepoAutoCall() == 0) {
                JSONArray rags = ToolService.ragToFunction(chatSessionId, agent.getRepoList(), functionCalls);
                tools.addAll(rags);
            }
            StringBuilder toolStr = new StringBuilder();
            List<String> toolsName = new ArrayList<>(10);
            // Each tool adds a block of name, description and parameter JSON lines followed by a
            // blank line, in the order prompts, APIs, processes, open APIs, then repositories.
            for (int i = 0; i < tools.size(); i++) {
                JSONObject json = tools.getJSONObject(i);
                String param = json.getJSONArray("param").toJSONString();
                String name = json.getString("name");
                toolsName.add(name);
                String desc = json.getString("desc");
                toolStr.append(ToolParamDesc.NAME.getDesc());
                toolStr.append(name + "\n");
                toolStr.append(ToolParamDesc.DESC.getDesc());
                toolStr.append(desc + "\n");
                toolStr.append(ToolParamDesc.PARAM.getDesc());
                toolStr.append(param + "\n\n");
            }
            paramMap.put("tools", toolStr.toString());
            if (functionCalls != null) {
                paramMap.put("function", functionCalls.toJSONString());
            }
            // List.toString gives a bracketed, comma-separated list, e.g. tools "a" and "b" give
            // "[a, b]".
            paramMap.put("tool_names", toolsName.toString());
            paramMap.put("instruction", agent.getRoleDescTag());

        } catch (Exception e) {
            log.error(ResManager.loadKDString("解析工具参数失败{}","GaiAgentReact_01", "ai-gai-core", new Object[0]), e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                log.error(ResManager.loadKDString("关闭文件流失败","GaiAgentReact_02", "ai-gai-core", new Object[0]));
            }
        }

        // Stored even after a caught failure, so later rounds of this run reuse whatever the first
        // build produced.
        EngineCache.getAppCache(chatSessionId).put(toolSCacheKey, paramMap);
        return paramMap;
    }

    /**
     * 获取PromptTemplate的值
     */

    public String queryPromptTemplate(String name) {
        // Looks up one gai_prompt record by exact name and returns its prompt_tag, or null when no
        // record matches.
        QFilter qFilter = new QFilter("name", "=", name);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,prompt_tag";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_prompt", selectFields, qFilters);
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("prompt_tag");
    }


    /**
     * Picks the ReAct or summary template by whether this is the last message, moves pending
     * assistant text into chat history, fills in the model service and style, and for auto-call
     * repositories appends retrieved text.
     */
    @Override
    public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
        Agent agent = agentMessage.getAgent();
        String chatSessionId = context.getChatSessionId();
        Prompt prompt = new Prompt();
        StringBuilder builder = new StringBuilder();
        // History window grows in steps of ten: a remember count of 2 gives 2 * 10 + 10 = 30.
        agentMessage.setRememberCount(agent.getRememberCount() * 10 + 10);
        log.info("rememberCount{}", agentMessage.getRememberCount());
        prompt.setRemembercount(agentMessage.getRememberCount());
        //插入是精确的，查询也是精确的
        prompt.setPrecision(true);
        InputStream inputStream = null;
        String assistantMsgCacheKey = "lastRunId_" + chatSessionId;
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        // Text cached under this key is assistant output that still has to go into chat history;
        // whoever saves it removes the key so it is saved once.
        String msgStr = appCache.get(assistantMsgCacheKey, String.class);

        try {
            String promptTemplate;
            // Reasoning rounds take the template from the database and fall back to the bundled
            // classpath file when the record is missing or empty.
            if (!agentMessage.isLastMessage()) {
                prompt.setId(ReactPromptId);
                promptTemplate = queryPromptTemplate("ReactPromptTemplate");
                if (promptTemplate == null || promptTemplate.length() == 0) {
                    // The stream opened here is closed in the finally block below.
                    inputStream = this.getClass().getClassLoader().getResourceAsStream("META-INF/kd/ai/gai/ai-gai-react.txt");
                    String templateContent = IOUtils.toString(inputStream, "UTF-8");
                    prompt.setPrompt(builder.append(templateContent).toString());
                } else {
                    prompt.setPrompt(builder.append(promptTemplate).toString());
                }
                // In a reasoning round the pending text is saved as a ChatItem of type 0, the same
                // type used for user text in the summary copy below.
                if (msgStr != null) {
                    log.info(ResManager.loadKDString("第三方输出的消息{}","GaiAgentReact_03", "ai-gai-core", new Object[0]), msgStr);
                    appCache.remove(assistantMsgCacheKey);
                    ChatHistoryService.save(chatSessionId, prompt.getId(), Collections.singletonList(new ChatItem(0, msgStr)));
                }
            } else {
                //插入汇总信息
                promptTemplate = queryPromptTemplate("ReactSummary");
                // Reads the reasoning-round history, not the summary history, so the summary model
                // sees what the ReAct rounds produced.
                List<UserHistoryMessage> history = ChatHistoryService.getPromptHistory(chatSessionId, prompt.getRemembercount(), ReactPromptId);
                String historyCacheKey = "history_" + chatSessionId;
                // A missing time means nothing was copied yet, so 0 lets every entry through.
                Long copiedTime = appCache.get(historyCacheKey, Long.class);
                if (copiedTime == null)
                    copiedTime = 0L;
                // The newest entry's time is stored before copying, so it advances even if a save
                // below throws.
                appCache.put(historyCacheKey, history.isEmpty() ? copiedTime : history.get(history.size() - 1).getTime());
                int i = 0;
                int j = 0;
                // Entries already copied into the summary history are skipped: those not newer
                // than the time cached under "history_" + session. The history read is capped at
                // the remember count, so a count of copied entries would not tell the new ones.
                for (UserHistoryMessage userHistoryMessage : history) {
                    log.info("user message:{},assistant:{}", userHistoryMessage.getUser(), userHistoryMessage.getAssistant());
                    j++;
                    if (userHistoryMessage.getTime() <= copiedTime) {
                        i++;
                        continue;
                    }
                    if (userHistoryMessage.getUser() != null && userHistoryMessage.getUser().trim().length() != 0) {
                        ChatHistoryService.save(chatSessionId, SummaryPromptId, Collections.singletonList(new ChatItem(0, userHistoryMessage.getUser())));
                    }
                    if (userHistoryMessage.getAssistant() != null && userHistoryMessage.getAssistant().trim().length() != 0) {
                        // Only the newest entry's assistant text may be replaced by the pending
                        // text, since that text is the latest output. Example: three entries at
                        // times 10, 20 and 30 with 20 cached; the first two are skipped (i = 2),
                        // the third is copied, and as j = 3 equals the size, a pending text takes
                        // the place of its assistant text.
                        if (j < history.size()) {
                            ChatHistoryService.save(chatSessionId, SummaryPromptId, Collections.singletonList(new ChatItem(1, userHistoryMessage.getAssistant())));
                        } else {
                            if (msgStr != null) {
                                appCache.remove(assistantMsgCacheKey);
                                ChatHistoryService.save(chatSessionId, SummaryPromptId, Collections.singletonList(new ChatItem(1, msgStr)));
                            } else {
                                ChatHistoryService.save(chatSessionId, SummaryPromptId, Collections.singletonList(new ChatItem(1, userHistoryMessage.getAssistant())));
                            }
                        }
                    }
                }
                // When every entry was skipped, including an empty history where i and j are both
                // 0, the pending text is still saved as an assistant item so it is not lost.
                if (i == j && msgStr != null) {
                    appCache.remove(assistantMsgCacheKey);
                    ChatHistoryService.save(chatSessionId, SummaryPromptId, Collections.singletonList(new ChatItem(1, msgStr)));
                }

                prompt.setId(SummaryPromptId);
                prompt.setPrompt(builder.append(promptTemplate).toString());
            }

            // A missing model service raises KDBizException, which the IOException handler below
            // does not catch, so it reaches the caller.
            Map<String, Object> service = AiccService.queryLlmAiccService(agent.getLlm());
            if (service == null || service.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("提示对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。","GaiAgentReact_04", "ai-gai-core", new Object[0]));
            }
            String llmNumber = (String) service.get("llm");

            prompt.setServiceNumber(agent.getLlm());
            // An agent without a style (or with an unknown one) takes BALANCE, as a prompt does.
            prompt.setLlmStyle(ObjectUtils.defaultIfNull(LlmStyle.parse(agent.getLlmStyle()), LlmStyle.BALANCE));
            LLM llm = LLM.parse(llmNumber);
            prompt.setLlm(llm);
            prompt.setReference(false);
            //如果需要走检索的话，需要走 rag
            if (agent.getRepoAutoCall() == 1) {
                List<Repo> list = agent.getRepoList();
                if (list != null) {
                    List<Long> repoIds = new ArrayList<>(list.size());
                    for (Repo repo : list) {
                        repoIds.add(repo.getId());
                    }
                    // The builder still holds the template, so retrieved passages, joined by
                    // newlines, are appended directly after it; 5 is passed as the last argument
                    // of retrive.
                    String ragContent = String.join("\n", retrive(repoIds, agentMessage.getUserInput(), 5));
                    builder.append(ragContent);
                }
                prompt.setPrompt(builder.toString());
            }
        } catch (IOException e) {
            log.error(ResManager.loadKDString("获取提示词失败","GaiAgentReact_05", "ai-gai-core", new Object[0]));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                log.error(ResManager.loadKDString("获取提示词失败","GaiAgentReact_05", "ai-gai-core", new Object[0]));
            }
        }
        return prompt;
    }

    /**
     * Reuses the stored message as a template for a run-step record and sets the user input that
     * the next round, or the summary round, sends to the model.
     */
    public void saveRunStepMessage(Context context, AgentCallBackMessage callBackMessage, String observation, RunStep runStep) {
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        Message message = MessageService.getMessageById(agentMessage.getMessageId());
        String chatSessionId = agentMessage.getChatSessionId();
        // The message id is set to 0 before the save, so the record is not written back under the
        // source message's id.
        message.setMessageId(0L);
        message.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        message.setContentTag(observation);
        message.setRunId(Long.parseLong(agentMessage.getRunId()));
        message.setRunStepId(runStep.getRunStepId());
        message.setCreateTime(KDDateUtils.now());
        // Only reasoning rounds store a message and a run step; in the summary round the
        // observation is the whole summary prompt and becomes the user input directly.
        if (!agentMessage.isLastMessage()) {
            Message Message = MessageService.saveJavaMessage(chatSessionId, message);
            // The prefix marks the text as a tool result in the next model turn.
            agentMessage.setUserInput("Action_result: " + observation);
            if (StringUtils.isNotEmpty(callBackMessage.getAllThink())) {
                JSONObject think = new JSONObject();
                think.put("Thought", callBackMessage.getAllThink());
                runStep.setStepDetailsTag(think.toJSONString());
            } else {
                runStep.setStepDetailsTag(callBackMessage.getLlmValue());
            }
            // A status set earlier, such as FAILED or CANCELLED by callback or performAgentAction,
            // is kept; only an unset status defaults to COMPLETED.
            if (runStep.getStepStatus() == null) {
                runStep.setStepStatus(RunStepStatusEnum.COMPLETED.getId());
            }
            runStep.setMessageId(Message.getMessageId());
            RunService.saveJavaRunStep(context, runStep);
        } else {
            // callback passes the summary prompt here after switching to the last message.
            agentMessage.setUserInput(observation);
        }
    }

    /**
     * Handles both whole replies and streamed chunks from the model; whole replies drive the ReAct
     * loop, streamed chunks are buffered and pushed to the chat.
     */
    @Override
    public Result callback(Context context, AgentCallBackMessage callBackMessage) {
        log.info("callBackMessage:{}", JSONObject.toJSONString(callBackMessage));
        String llmValue = callBackMessage.getLlmValue();
        callBackMessage.getLlmThink();
        String taskId = callBackMessage.getTaskId();
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String chatSessionId = context.getChatSessionId();
        Message lastMessage = getLastMessge(chatSessionId, agentMessage, taskId);
        Result result = new Result();
        //响应助手消息ID
        long assistantMessageId = agentMessage.getAssistantMessageId();
        // Non-stream replies are reasoning-round outputs or summary answers; streamed ones take
        // the buffering branch after this block.
        if (!callBackMessage.isStream()) {
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
            ReActJsonOutputParser parser = new ReActJsonOutputParser();
            AgentResult agentResult = null;
            RunStep runStep = new RunStep();
            runStep.setRunId(Long.parseLong(agentMessage.getRunId()));
            try {
                //agent 走到最后一步，直接就是output
                if (agentMessage.isLastMessage()) {
                    // In the summary round the whole model text is the final answer, with no
                    // parsing.
                    agentResult = new AgentFinish(callBackMessage.getLlmValue(), callBackMessage.getLlmValue());
                } else {
                    // The parser decides between a tool action and a finish; a finish skips the
                    // action handling and goes straight to saving the answer.
                    agentResult = parser.parse(callBackMessage.getLlmValue());

                    String observation = null;
                    if (agentResult instanceof AgentAction) {
                        AgentAction action = (AgentAction) agentResult;
                        // This is the thought cached for this run in the session's cache. A new
                        // action with the same thought skips the tool call and creates no step.
                        String lastThought = EngineCache.getAppCache(chatSessionId).get(String.format("%s%s", "thoughtKey_", agentMessage.getRunId()), String.class);
                        //表示结束的时，直接赋值给userinput 做汇总， 否则就是执行action
                        if (action.getName().equalsIgnoreCase("#summary#")) {
                            //表示需要总结了
                            agentMessage.setLastMessage(true);
                            // The run switches to summary mode: the next round goes through
                            // buildPrompt's summary branch and its answer comes back streamed.
                            agentMessage.setStream(true);
                            observation = agentMessage.getRawUserInput();
                            String desc = ResManager.loadKDString("你是一个总结助手，可以根据角色与任务设定，以及会话记录的总结回答用户提问。\r\n========= 角色与任务设定 =========\r\n","GaiAgentReact_06", "ai-gai-core", new Object[0]);
                            String roleDesc = agentMessage.getAgent().getRoleDescTag() + "\r\n";
                            // The summary prompt is the localized role line, the agent's role
                            // description, the raw user question and an open answer label for the
                            // model to complete.
                            observation = desc + roleDesc +
                                    ResManager.loadKDString("用户提问:","GaiAgentReact_07", "ai-gai-core", new Object[0]) + observation + "\r\n";
                            observation += ResManager.loadKDString("助手回答：","GaiAgentReact_08", "ai-gai-core", new Object[0]);
                            // lastMessage is already true here, so saveRunStepMessage only sets
                            // the user input and stores no run step.
                            saveRunStepMessage(context, callBackMessage, observation == null ? "" : observation, runStep);
                            // Closes the stream of this round on the client before the summary
                            // round starts.
                            PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                        } else {
                            //判断相同的action返回
                            if (lastThought != null && lastThought.equals(action.getThought())) {
                                // A repeated thought means the model is looping, so instead of
                                // calling the tool again the next round is asked to summarize.
                                observation = ResManager.loadKDString("请对以上内容进行总结","GaiAgentReact_09", "ai-gai-core", new Object[0]);
                                agentMessage.setUserInput(observation);
                            } else {
                                //更新当前的thought
                                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "thoughtKey_", agentMessage.getRunId()), action.getThought());
                                // A fresh id is needed because the pushed thought, the saved
                                // message and the saved run step all refer to this step.
                                Long runStepId = ID.genLongId();
                                runStep.setRunStepId(runStepId);
                                if (StringUtils.isNotEmpty(callBackMessage.getAllThink())) {
                                    JSONObject think = new JSONObject();
                                    think.put("Thought", callBackMessage.getAllThink());
                                    runStep.setStepDetailsTag(think.toJSONString());
                                } else {
                                    runStep.setStepDetailsTag(callBackMessage.getLlmValue());
                                }
                                //推送思考消息
                                RunService.pushRunStepThoughtMessage(chatSessionId, context, runStep.getRunId(), runStep);
                                //执行action并保存结果到runstep
                                observation = performAgentAction(context, callBackMessage.getAgentMessage(), action, runStep);
                                // Only performAgentAction's process failure returns "failed"; it
                                // ends the run here with a failed step and closes the stream and
                                // waiting state.
                                if (observation != null && observation.equals("failed")) {
                                    runStep.setStepStatus(RunStepStatusEnum.FAILED.getId());
                                    RunService.pushRunStepResultMessage(context, runStep);
                                    PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                                    PushMsgService.pushWaitingDone(context, 0, agentMessage.getRunId());
                                    return result;
                                }
                                String runId = agentMessage.getRunId();
                                if (runId != null) {
                                    String messageCanceledKey = "messageCanceledKey_" + runId;
                                    String messageCanceled = EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
                                    // The cancelled status is set before saving, so
                                    // saveRunStepMessage stores it instead of defaulting to
                                    // COMPLETED.
                                    if (messageCanceled != null && messageCanceled.equals(RunStepStatusEnum.CANCELLED.getId())) {
                                        //当前session被中断如果
                                        runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
                                    }
                                }
                                // "process" marks a process that returned no data, so like null it
                                // is stored as an empty observation.
                                saveRunStepMessage(context, callBackMessage, (observation == null || observation.equals("process")) ? "" : observation, runStep);
                                if (runId != null) {
                                    String messageCanceledKey = "messageCanceledKey_" + runId;
                                    String messageCanceled = EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
                                    // The flag is read again after the save, so a cancellation
                                    // that arrived during the save still stops the run before
                                    // another round.
                                    if (messageCanceled != null && messageCanceled.equals(RunStepStatusEnum.CANCELLED.getId())) {
                                        //当前session被中断如果
                                        runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
                                        //执行中断操作
                                        RunService.pushRunStepResultMessage(context, runStep);
                                        ChatHistoryService.save(chatSessionId, ReactPromptId, Collections.singletonList(new ChatItem(0, agentMessage.getUserInput())));
                                        PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                                        PushMsgService.pushWaitingDone(context, 0, agentMessage.getRunId());
                                        return result;
                                    } else {
                                        RunService.pushRunStepResultMessage(context, runStep);
                                    }

                                }

                            }
                        }
                        log.info("工具调用结果 {}", observation);
                    }
                }
                // An AgentAction falls through here; whether another round runs is decided by
                // shouldBeContinue.
                if (!(agentResult instanceof AgentFinish)) {
                    if (shouldBeContinue(context, agentMessage)) {
                        // Starts the next round with the user input set above, which is the tool
                        // result, a summarize request or the summary prompt.
                        result = HandlerFactory.runHandler(context, agentMessage);
                        result.setCallback(true);
                        return result;
                    } else {
                        // When no more rounds are allowed, the last user input is kept in the
                        // ReAct history and the client stream is closed.
                        ChatHistoryService.save(chatSessionId, ReactPromptId, Collections.singletonList(new ChatItem(0, agentMessage.getUserInput())));
                        PushMsgService.pushStreamDown(context, agentMessage.getRunId(), "0", "", "", agentMessage.getRunId());
                        PushMsgService.pushWaitingDone(context, 0, agentMessage.getRunId());
                        return result;
                    }
                }
                // Saves the final answer as an assistant message under the id reserved for the
                // reply and marks the run completed.
                String outPut = ((AgentFinish) agentResult).getOutput();
                Message message = MessageService.getMessageById(agentMessage.getMessageId());
                message.setMessageId(assistantMessageId);
                message.setType(ChatMessageTypeEnum.ASSISTANT.getId());
                message.setContentTag(outPut);
                message.setRunId(Long.parseLong(agentMessage.getRunId()));
                message.setCreateTime(KDDateUtils.now());
                MessageService.saveJavaMessage(chatSessionId, message);
                Run run = RunService.getRunById(message.getRunId());
                run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                RunService.saveRun(run);
                // The message config is read from the last message's content; without a config the
                // answer is always pushed to the chat.
                GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(lastMessage.getContentTag());
                if (gaiMsgConfig == null || gaiMsgConfig.getNeedPushMsg()) {
                    ChatService.pushUserOrAssistantMessage(context, message);
                } else {
                    //消息不需要被会话看见
                    message.setEnable(EnableEnum.NO.getKeyStr());
                    MessageService.saveJavaMessage(chatSessionId, message);
                }
            } catch (KDBizException exp) {
                // Only KDBizException is turned into a flow error message; any other exception
                // leaves this method.
                log.error(exp.getMessage(), exp);
                FlowErrorMessage message = new FlowErrorMessage();
                message.setErrorCode(new ErrorCode("-1", exp.getMessage() + callBackMessage.getErrCode()));
                message.setFlowId(callBackMessage.getFlowId());
                //构建新的 context
                message.setChatSessionId(context.getChatSessionId());
                // The error is handled in the flow context cached for the session rather than the
                // current one.
                HandlerFactory.runHandler(FlowCacheData.getContext(context.getChatSessionId()), message);
                TraceUtil.saveAsyncLLMLog(context, callBackMessage);
            }
            return result;
        }

        // Stream buffers live in the task's app cache, keyed by prefix plus task id, so parallel
        // tasks in one session do not mix.
        String cacheKey = "llmTaskLLMOutputCache_";
        String msgPushedCacheKey = "llmTaskLLMOutputCache_msgPushed_";
        String messageCacheKey = "llmTaskMessageCache_" + taskId;
        // The accumulated text so far plus this chunk gives the full answer text up to now.
        String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId), String.class);
        String cacheMessages = String.format("%s%s", StringUtils.defaultString(hisMsg, ""), StringUtils.defaultString(callBackMessage.getLlmValue(), ""));
        log.info("cacheMessages: {}", cacheMessages);
        //是否是最后一条信息
        if (callBackMessage.isEnd()) {
            log.info("llmValue is end: '{}'", llmValue);

            // msgPushed records whether the streamed text was being pushed chunk by chunk, set by
            // the non-end branch below.
            Boolean msgPushed = EngineCache.getAppCache(taskId).get(String.format("%s%s", msgPushedCacheKey, taskId), Boolean.class);
            Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(messageCacheKey, String.class), Message.class);
            Message userMessage = MessageService.getLastUserMessage(chatSessionId, Long.parseLong(agentMessage.getRunId()));
            // Without a cached message nothing is saved or pushed, only the LLM log.
            if (message != null) {
                message.setContentTag(cacheMessages);
                //最终设置为预先的状态
                message.setEnable(userMessage.getEnable());
                if (StringUtils.isNotEmpty(callBackMessage.getAllThink())) {
                    message.setThought(callBackMessage.getAllThink());
                }
                message = MessageService.saveJavaMessage(context.getChatSessionId(), message);
                IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
                Run run = RunService.getRunById(message.getRunId());
                run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
                RunService.saveRun(run);
                // When chunks were already pushed, only the last chunk is sent, flagged as the
                // end.
                if (msgPushed != null && msgPushed) {
                    log.info("gaiMsgConfig.msgPushed:{}", msgPushed);
                    if (!isNeedStopMessage(chatSessionId, message, lastMessage)) {
                        ChatService.pushAssistantStreamMessage(context, message, llmValue, true, message.getConfigTag(), callBackMessage.getSeqNo(), callBackMessage.getTaskId());
                    }
                } else {
                    // When chunks were held back, the full text is checked for a message config
                    // and pushed at once if it allows it.
                    GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(cacheMessages);
                    if (gaiMsgConfig == null || gaiMsgConfig.getNeedPushMsg()) {
                        if (!isNeedStopMessage(chatSessionId, message, lastMessage)) {
                            ChatService.pushAssistantStreamMessage(context, message, cacheMessages, true, message.getConfigTag(), callBackMessage.getSeqNo(), callBackMessage.getTaskId());
                        }
                    }
                    EngineCache.getAppCache(taskId).remove(String.format("%s%s", msgPushedCacheKey, taskId));
                }
            }

            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        } else {
            // A cancelled run drops further chunks without pushing or logging them.
            String runId = agentMessage.getRunId();
            if (runId != null) {
                String messageCanceledKey = "messageCanceledKey_" + runId;
                String messageCanceled = EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
                if (messageCanceled != null && messageCanceled.equals(RunStepStatusEnum.CANCELLED.getId())) {
                    //这里是打断操作
                    log.info("user message cancelled : {}", taskId);
                    return result;
                }
            }
            // Think chunks are pushed on their own channel and returned early, so they never enter
            // the answer buffer.
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(callBackMessage.getLlmThink())) {
                PushMsgService.pushStreamThinkChat(context, callBackMessage.getTaskId(), "0",
                        callBackMessage.getSeqNo(),
                        callBackMessage.getLlmThink(), false, callBackMessage.getSearchInfos());
                TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
                return result;
            }
            log.info("llmValue is not end {}", llmValue);
            // An empty buffer marks the first chunk, so the assistant message is created once and
            // cached as JSON for later chunks.
            if (StringUtils.isEmpty(hisMsg)) {
                //第一次推的时候，创建一条新消息
                Message message = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), assistantMessageId, agentMessage.getRunId());
                //每次重新生成，已当前消息为准
                EngineCache.getAppCache(taskId).put(messageCacheKey, JSONObject.toJSONString(message));
            }
            boolean msgPushed = true;

            // Text starting with "[" is held back from the chat; the flag is rewritten on every
            // chunk from the full text, not from the chunk alone.
            if (StringUtils.startsWithIgnoreCase(cacheMessages, "[")) {
                log.info("msgPushed:{}", false);
                TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
                msgPushed = false;
                EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);
                return result;
            }
            // Set before the push so the end chunk knows the earlier text already reached the
            // chat.
            EngineCache.getAppCache(taskId).put(String.format("%s%s", msgPushedCacheKey, taskId), msgPushed);

            // The cached message always carries the full text so far, which the end chunk then
            // saves.
            Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(messageCacheKey, String.class), Message.class);
            message.setContentTag(cacheMessages);
            EngineCache.getAppCache(taskId).put(messageCacheKey, JSONObject.toJSONString(message));
            if (!isNeedStopMessage(chatSessionId, message, lastMessage)) {
                ChatService.pushAssistantStreamMessage(context, message, llmValue, false, message.getConfigTag(), callBackMessage.getSeqNo(), callBackMessage.getTaskId());
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        }
        return result;
    }

    /**
     * Runs the tool named by the action and maps its result to an observation string; "failed" and
     * "process" are markers that callback handles specially.
     */
    @Override
    public String performAgentAction(Context context, AgentMessage agentMessage, AgentAction action, RunStep runStep) {
        String chatSessionId = context.getChatSessionId();
        Agent agent = AgentService.getAgent(agentMessage.getAgent().getAgentId(), true);
        BaseResult baseResult = ToolService.functionCall(chatSessionId, agent, action, runStep);
        // A missing result gives a null observation, which callback saves as an empty one.
        if (baseResult == null) {
            return null;
        }
        // Error code "0" is success: no data gives "process" for a process skill and "" otherwise.
        if (baseResult.getErrCode().equals("0")) {
            if (baseResult.getData() == null) {
                if (runStep.getAgentSkillType().equalsIgnoreCase("process")) {
                    return "process";
                }
                return "";
            } else if (baseResult.getData().toString().length() > 0) {
                return baseResult.getData().toString();
            }
            return baseResult.getErrMsg();
        } else if (baseResult.getErrCode().equals("-1")) {
            if (runStep.getAgentSkillType().equalsIgnoreCase("process")) {
                return "failed";
            }
        } else if(baseResult.getErrCode().equals("cancell")){
            if (runStep.getAgentSkillType().equalsIgnoreCase("process")) {
                runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
            }
        } else {
            // Any other error code hands the error message to the model as the observation.
            return baseResult.getErrMsg();
        }
        return null;
    }
}
