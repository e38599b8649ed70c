/*
 * Shared helpers for the agent ReAct planning loop: they read and cache the run's last message,
 * decide whether a run should stop or keep looping, run a tool call and turn its result into text,
 * and build the prompt parameters that describe the agent's callable functions. The agent's
 * repoAutoCall flag decides how knowledge bases reach the model. With 1, handleRepoAutoCall
 * retrieves text and appends it to the prompt; with 0, buildToolsList exposes the knowledge bases
 * as callable functions. Per-run values are kept in EngineCache app caches so repeated loop rounds
 * skip the database.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolParamDesc;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.agent.tool.ToolServiceFunctionCall;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务规划公共方法
 */
public class AgentCommonService {

    private static final Log log = LogFactory.getLog(AgentCommonService.class);
    /**
     * Coordinates of the remote knowledge service that retrive calls through
     * DispatchServiceHelper.invokeBizService.
     */
    public static final String AI_CLOUD_ID = "ai";
    public static final String KM_APP_ID = "aikm";
    public static final String KM_SERVICE_NAME = "AIKMService";
    public static final String KM_RETRIEVAL_METHOD_NAME = "retrieval";
    /**
     * Values sent as searchMode to that service; retrive tries QA first and falls back to TEXT_QA.
     */
    public static final String TEXT_QA = "TEXT_QA";
    public static final String Q = "Q_ONLY";
    public static final String QA = "QA_ONLY";

    /**
     * React最多循环的次数
     */
    private static final int MaxRetries = 15;
    /**
     * agent调度任务的最大执行毫秒数
     */
    private static final long ms_max_task_time = 600000;

    /**
     * 获取最后一条消息，从缓存获取，减少数据库压力
     * @param chatSessionId
     * @param agentMessage
     * @param taskId
     * @return
     */
    public Message getLastMessge(String chatSessionId, AgentMessage agentMessage, String taskId) {
        // The cache is scoped to the task id and the key also embeds it, so every loop round of
        // one task reuses the first lookup.
        String lastMessageCache = "lastMessageCache_" + taskId;
        String lastMessageStr = EngineCache.getAppCache(taskId).get(lastMessageCache, String.class);
        Message lastMessage = null;
        if(StringUtils.isEmpty(lastMessageStr)) {
            // Cache miss: loads the message by session and run id, which must be a numeric string,
            // then stores it as JSON for later rounds.
            lastMessage = MessageService.getLastMessage(chatSessionId, Long.parseLong(agentMessage.getRunId()));
            EngineCache.getAppCache(taskId).put(lastMessageCache, JSONObject.toJSONString(lastMessage));
        } else {
            lastMessage = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(lastMessageCache, String.class), Message.class);
        }
        return lastMessage;
    }

    /**
     * 判断是否需要中断对应提交会话
     * @param chatSessionId
     * @return
     */
    public Boolean isNeedStopMessage(String chatSessionId, Message message, Message lastMessage) {
        if(lastMessage!=null) {
            // The previous message's content tag carries a GaiMsgConfig; only an explicit
            // getNeedPushMsg() of false stops the run, and a missing config lets it go on.
            GaiMsgConfig gaiMsgConfig = AnnotationService.parseGaiMsgConfig(lastMessage.getContentTag());
            if (gaiMsgConfig != null && !gaiMsgConfig.getNeedPushMsg()) {
                // 取消掉当前消息
                message.setEnable(EnableEnum.NO.getKeyStr());
                // The disabled current message is persisted before returning true, so the caller
                // only has to stop.
                MessageService.saveJavaMessage(chatSessionId, message);
                return true;
            }
        }
        return false;
    }
    /**
     * 在react循环的时候消息会存在有两次交替更新，可以减少创建消息的次数来减少数据库交互
     * @param chatSessionId
     * @param userMessageId 用户发送的指令消息id
     * @param assistantMessageId 生成新的答复消息id
     * @param runId run编号
     * @return 保存后的答复消息
     */
    public static Message createNewAssistantMessage(String chatSessionId, long userMessageId, long assistantMessageId, String runId) {
        // The user's message acts as a template: its fields are kept and only id, session, type,
        // enable flag and run id are overwritten before saving.
        Message message = MessageService.getMessageById(userMessageId);
        ChatSessionDTO chatSessionDTO = ChatService.getChatSession(chatSessionId);
        message.setMessageId(assistantMessageId);
        // The session id stored on the message comes from the chat session record and is parsed to
        // a long.
        message.setSessionId(Long.parseLong(chatSessionDTO.getSessionId()));
        message.setType(ChatMessageTypeEnum.ASSISTANT. getId());
        message.setEnable(EnableEnum.NO.getKeyStr());
        message.setRunId(Long.parseLong(runId));
        return MessageService.saveJavaMessage(chatSessionId, message);
    }
    /**
     * 判断任务是否应该继续
     * @param context engine框架专用的上下文
     * @param agentMessage Agent规划器专用的消息体
     * @return true 继续执行
     * 1、判断执行时间是否超过预期设置
     * 2、判断循环次数是否超过预期设置
     */
    public boolean shouldBeContinue(Context context, AgentMessage agentMessage) {
        long currentTime = System.currentTimeMillis();
        // 执行超时
        if(currentTime - agentMessage.getStartTime() > ms_max_task_time) {
            log.info("Agent任务执行超时");
            return false;
        }
        // 执行循环次数超过限制
        int reactCount = agentMessage.getRetries();
        // The counter is raised only when the run goes on. Starting from 0, calls 1 to 15 return
        // true and leave 15 stored, so the 16th call returns false.
        if(reactCount >= MaxRetries) {
            log.info("Agent任务React次数超过最大次数限制");
            return false;
        }
        agentMessage.setRetries(reactCount + 1);
        return true;
    }

    /**
     * 执行函数调用，并返回执行结果
     * 1、如果没有错误，就返回标志字符串process,流式打印时就会忽略
     * 2、如果是取消了任务，也要把当前的运行状态保存
     * 3、如果有错误就返回错误
     * 4、如果有返回就返回结果
     * @param context
     * @param agentMessage
     * @param agentAction
     * @param runStep
     * @return
     */
    public String performAgentAction(Context context, AgentMessage agentMessage, AgentAction agentAction, RunStep runStep) {
        String chatSessionId = context.getChatSessionId();
        Agent agent = AgentService.getAgent(agentMessage.getAgent().getAgentId(), true);
        BaseResult result = ToolService.functionCall(chatSessionId, agent, agentAction, runStep);
        if (result != null) {
            // Success with data returns it as text: strings unchanged, other objects as JSON.
            // Empty or null data yields "process" for process-type skills, which streaming output
            // skips, and "" otherwise.
            if(result.getErrCode().equals("0") ) {
                Object data = result.getData();
                if (!Objects.isNull(data) && !StringUtils.isEmpty(data.toString())) {
                    return data instanceof String ? data.toString() : JSONObject.toJSONString(data);
                } else {
                    if (runStep.getAgentSkillType().equals("process")) {
                        return "process";
                    } else {
                        return "";
                    }
                }
            } else if(result.getErrCode().equals("cancell")) {
                // 流程类技能被取消时标记为已取消
                if (runStep.getAgentSkillType().equals("process")) {
                    runStep.setStepStatus(RunStepStatusEnum.CANCELLED.getId());
                }
            } else {
                // Any other error code returns the error message as the action's text.
                return result.getErrMsg();
            }
        }
        return null;
    }

    /**
     * 是否开启知识库自动召回，如果是开启的状态就不需要设置函数调用的表单
     * 将内容增加到prompt中
     * @param agentMessage
     * @param stringBuilder
     * @param prompt
     */
    public void handleRepoAutoCall(Agent agent, AgentMessage agentMessage, StringBuilder stringBuilder, Prompt prompt) {
        // Only the value 1 triggers automatic retrieval; here the top 5 matches are fetched for
        // the user's input.
        if (agent.getRepoAutoCall()==1) {
            List<Repo> repoList = agent.getRepoList();
            if (repoList != null) {
                List<Long> repoIdList = new ArrayList<>(repoList.size());
                for (Repo repo : repoList) {
                    repoIdList.add(Long.valueOf(repo.getId()));
                }
                // Appending the list writes its toString form, for example "[text1, text2]", after
                // whatever the builder already holds. The prompt is replaced with the whole
                // builder content.
                stringBuilder.append(retrive(repoIdList, agentMessage.getUserInput(), 5));
                prompt.setPrompt(stringBuilder.toString());
            }
        }
    }
    /**
     * 封装ReAct接口需要的参数
     * @param agentMessage
     * @return
     */
    public Map<String, String> getPromptParam(AgentMessage agentMessage, JSONArray functions) {
        String chatSessionId = agentMessage.getChatSessionId();
        // Parameters are cached per run inside the chat session's cache, so once built they are
        // returned on every later round, even for the last message.
        String toolSCacheKey = "toolSCacheKey_" + agentMessage.getRunId();
        Map<String, String> param = EngineCache.getAppCache(chatSessionId).get(toolSCacheKey, Map.class);
        if(param!=null) {
            return param;
        }
        Agent agent = AgentService.getAgent(agentMessage.getAgent().getAgentId(), true);
        Map<String, String> paramMap = new HashMap<>();
        // The last message gets only the role description, with no tool list, and this map is not
        // cached.
        if (agentMessage.isLastMessage()) {
            paramMap.put("instruction", agent.getRoleDescTag());
            return paramMap;
        }
        try {
            JSONArray jsonArray = buildToolsList(agent, chatSessionId, functions);
            StringBuilder toolStr = new StringBuilder();
            List<String> tools = new ArrayList<>(10);
            // Each function entry must carry a "param" array, a "name" and a "desc"; each becomes
            // three lines labelled by ToolParamDesc.
            for (int i = 0; i < jsonArray.size(); ++i) {
                JSONObject function = jsonArray.getJSONObject(i);
                String toolParam = function.getJSONArray("param").toJSONString();
                String name = function.getString("name");
                String desc = function.getString("desc");
                tools.add(name);
                toolStr.append(formatToolDescription(ToolParamDesc.NAME.getDesc(), name));
                toolStr.append(formatToolDescription(ToolParamDesc.DESC.getDesc(), desc));
                toolStr.append(formatToolDescription(ToolParamDesc.PARAM.getDesc(), toolParam));
            }

            paramMap.put("tools", toolStr.toString());
            if (functions != null) {
                paramMap.put("function", functions.toJSONString());
            }
            // tool_names is the list's toString, for example "[search, translate]".
            paramMap.put("tool_names", tools.toString());
            paramMap.put("instruction", agent.getRoleDescTag());
            EngineCache.getAppCache(chatSessionId).put(toolSCacheKey, paramMap);
        } catch (Exception e) {
            // On failure the partly filled map is returned without caching, so the next round
            // rebuilds it.
            log.error(ResManager.loadKDString("解析工具参数失败{}", "GaiAgentReact_01", "ai-gai-core", new Object[0]), e.getMessage());
        }
        return paramMap;
    }

    private JSONArray buildToolsList(Agent agent, String chatSessionId, JSONArray functions) {

        // Functions are collected in the order prompts, tools, processes, open APIs, then
        // knowledge bases.
        JSONArray promptList = ToolServiceFunctionCall.promtToFunction(chatSessionId, agent.getPromptList(), functions);
        JSONArray processList = ToolServiceFunctionCall.processToFunction(chatSessionId, agent.getProcessList(), functions);
        JSONArray toolList = ToolServiceFunctionCall.toolToFunction(chatSessionId, agent.getToolList(), functions);
        JSONArray openApiList = ToolServiceFunctionCall.openApiToFunction(chatSessionId, agent.getOpenApiList(), functions);
        JSONArray allFunction = new JSONArray();
        allFunction.addAll(promptList);
        allFunction.addAll(toolList);
        allFunction.addAll(processList);
        allFunction.addAll(openApiList);
        // 未开启知识库自动召回时，把知识库也作为可调用的函数
        if (agent.getRepoAutoCall() == 0) {
            JSONArray ragFunction = ToolServiceFunctionCall.ragToFunction(chatSessionId, agent.getRepoList(), functions);
            allFunction.addAll(ragFunction);
        }
        return  allFunction;
    }

    private String formatToolDescription(String paramName, String value) {
        return paramName + value + "\n";
    }

    public List<String> retrive(List<Long> repoIdList, String userInput, int useKnowledgeTopK) {
        List<String> resultStringList = new ArrayList<>(16);
        // Insertion order matters because values().toArray() passes the values to the remote
        // method as positional arguments: query, knowledgeIds, searchMode, topK, threshold,
        // rerank, rerankNumber.
        Map<String, Object> params = new LinkedHashMap<>(16);
        // 初始检索策略为QA检索
        params.put("query", userInput);
        params.put("knowledgeIds", repoIdList);
        params.put("searchMode", QA);
        params.put("topK", useKnowledgeTopK);
        params.put("threshold", 0.75F);
        params.put("rerank", false);
        params.put("rerankNumber", null);
        List<Object> vectorResult = (List)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, params.values().toArray());
        // 如果QA检索不为空，就直接返回
        if (vectorResult == null || vectorResult.size() == 0) {
            // 再进行一次文字检索
            params.put("searchMode", TEXT_QA);
            params.put("threshold", 0F);
            vectorResult = (List)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, params.values().toArray());
        }
        if (vectorResult == null) {
            vectorResult = new ArrayList<>();
        }
        log.info("<通用知识库>知识库检索调用微服务,vectorResult:[{}]", vectorResult.toString());
        try {
            // 处理返回结果
            for (Object obj : vectorResult) {
                // Each item is normalised through JSON; items without a "chunk" object are
                // skipped, and the others contribute their "content" string.
                JSONObject jsonObject = JSON.parseObject(JSONObject.toJSONString(obj));
                JSONObject chunk = jsonObject.getJSONObject("chunk");
                if (chunk == null) { continue; }
                resultStringList.add(chunk.getString("content"));
            }
            return resultStringList;
        } catch (Exception e) {
            log.error("<通用知识库>知识库检索调用微服务,KM服务返回结果处理异常,query:[{}],repoIdList:[{}],searchMode:[{}],topK:[{}],similarity:[{}]",
                    userInput, repoIdList, params.get("searchMode"), params.get("topK"), params.get("threshold"), e);
            // Processing errors are logged with the query settings and rethrown as a business
            // exception, so the caller gets no partial list.
            throw new KDBizException("KM服务返回结果处理异常");
        }
    }

    public List<Chunk> addChunkId(List<Long> repoIdList, String userInput, int useKnowledgeTopK) {
        List<Chunk> chunkList = new ArrayList<>();
        log.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        // Without knowledge base ids or with blank input, an empty list is returned and no search
        // runs.
        if(repoIdList!=null && !repoIdList.isEmpty() && !kd.bos.dataentity.utils.StringUtils.isEmpty(userInput)) {
            // 只选用第一个
            RepoVO repoInfo = RepoService.queryRepoMainInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
            // 如果是-1 代表以知识库配置为准即null，如果是超过20则以20为准
            if(useKnowledgeTopK <= 0) {
                chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput);
            } else if (useKnowledgeTopK > 20) {
                chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, 20);
            } else {
                chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, useKnowledgeTopK);
            }
            log.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));

        }
        return chunkList;
    }

    public List<Chunks4LLMItem> chunkList2LLMList(List<Chunk> chunkList) {
        // Each chunk keeps only its id and text; the list must not be null.
        List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());
        for(Chunk chunk : chunkList) {
            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(chunk.getId(), chunk.getChunk());
            resultList.add(chunks4LLMItem);
        }
        return resultList;
    }

}
