/*
 * Handles a knowledge-base question node by turning the node's input parameters into an LLM
 * request and either finishing the node at once or leaving it for a later callback.
 * buildRepoReplyMessage reads every input parameter as a string into a variable map and stores it,
 * with the user input, on the action's RepoReplyConfig. doRepoReply then resolves the configured
 * service to an LLM, pulls chunk ids out of chunk arrays and reduces those arrays to chunkId/chunk
 * items, and fills {{name}} placeholders in both prompts. It can also append chat history before
 * it runs the handler. In synchronous mode the callback message is filled from the result and
 * injected into the same execution; otherwise only the task id is logged.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.chat.ChatHistoryMessage;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.flow.biz.callback.RepoReplyNodeCallbackImpl;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.memory.ChatMemoryService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 知识库问答节点处理
 *
 */
public class RepoReplyNodeApplicationImpl extends AbstractParallelNodeApplication<RepoReplyAction> {

    private final static Log log = LogFactory.getLog(RepoReplyNodeApplicationImpl.class);

    public RepoReplyNodeApplicationImpl(Context context, Flow gaiFlow, RepoReplyAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("RepoReplyHandler process");
        long start = System.currentTimeMillis();
        // 1-参数传递
        RepoReplyMessage message = buildRepoReplyMessage(e);
        getLog(e).logInput("message", message);
        // 2-执行推理
        doRepoReply(e, message, start);
    }

    /**
     * Builds the callback message first so that both the synchronous and asynchronous paths report
     * under the same flow, node, page and session ids and the same start time.
     */
    private void doRepoReply(Execution e, RepoReplyMessage message, long start) {
        RepoReplyConfig repoReplyConfig = message.getRepoReplyConfig();
        String serviceNumber = repoReplyConfig.getLlm();
        //构带post回调链接的消息对象
        RepoReplyCallbackMessage repoReplyCallbackMessage = new RepoReplyCallbackMessage();
        repoReplyCallbackMessage.setErrCode(Errors.OK.getCode());
        repoReplyCallbackMessage.setParseOutput(false);
        repoReplyCallbackMessage.setFlowId(message.getFlowId());
        repoReplyCallbackMessage.setNodeId(message.getNodeId());
        repoReplyCallbackMessage.setPageId(context.getAssistantPageId());//执行页面ID

        repoReplyCallbackMessage.setChatSessionId(context.getChatSessionId());
        repoReplyCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        repoReplyCallbackMessage.setShowMessage(repoReplyConfig.isShowMessage());
        repoReplyCallbackMessage.setStartTs(start);//开始时间

        // A node inside a parallel block is forced to run synchronously, so its result is injected
        // below in this same execution rather than arriving through a later callback.
        if (action.isBlockInnerNode() && gaiFlow.findNodeById(action.getBlockNodeId()).isParallelBlockNode()) {
            message.setSync(true);
        }

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(repoReplyCallbackMessage);
        Map<String, String> varMap = repoReplyConfig.getVarMap();

        Prompt prompt = new Prompt();
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);
        // A null or empty service record throws NO_AICC_SERVICE; if the record has no "llm" entry,
        // the service number itself is parsed as the LLM name, and an unknown name throws
        // NO_LLM_4_AICC_SERVICE.
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE);
        }

        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            llmNumber = serviceNumber;
        }

        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }

        BigDecimal rememberCount = repoReplyConfig.getRememberCount();

        String chatSessionId = message.getChatSessionId();

        prompt.setLlm(llm);
        // History is appended to the user prompt by this method when enabled, so the prompt's own
        // remember count is kept at 0.
        prompt.setRemembercount(0);//由业务控制

        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(repoReplyConfig.getSysPrompt());
        //var_map and id_list
        prompt.setReference(repoReplyConfig.isReference());
        // Chunk ids are collected from the raw variable map before any placeholder is filled.
        prompt.setChunkIdList(this.chunkList2IdList(varMap));

        String userPrompt = repoReplyConfig.getUserPrompt();
        log.info("varMap : {}", varMap);
        // The user prompt is filled from the converted map, where chunk arrays are reduced to
        // chunkId/chunk items, while the system prompt is filled from the raw variable map and
        // keeps the full original values.
        Map<String, String> paramMap = chunkList2LLMList(varMap);
        log.info("paramMap : {}", paramMap);
        userPrompt = fillVariable(userPrompt, paramMap);
        String sysPrompt = fillVariable(prompt.getPrompt(), varMap);
        prompt.setPrompt(sysPrompt);//进行变量填充后

        //用户消息
        boolean enableChatMsg = repoReplyConfig.isEnableChatMsg();
        if (enableChatMsg) {
            // A null remember count falls back to one history entry.
            List<UserHistoryMessage> chatSessionHistory = ChatMemoryService.getChatSessionHistory(chatSessionId, enableChatMsg,
                    rememberCount == null ? 1 : rememberCount.intValue());
            List<ChatHistoryMessage> chatHistoryMessages = ChatMemoryService.chatMsgCoversion(chatSessionHistory);
            // The history heading is added only when the raw history list is non-empty; the
            // converted list is what gets serialized after it.
            if (chatSessionHistory != null && !chatSessionHistory.isEmpty()) {
                userPrompt = String.format("%s\n#历史消息:%s", userPrompt, JsonUtil.toJson(chatHistoryMessages));
            }
        }
        llmMessage.setUserInput(userPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(paramMap);
        llmMessage.setSync(message.isSync());

        //执行大模型请求
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The result is marked for a later callback only in asynchronous mode; in synchronous mode
        // the callback is completed below.
        result.setCallback(!message.isSync());

        if (message.isSync()) {
            // In synchronous mode the task id is read from the result's data map, while the
            // asynchronous branch takes it from result.getTaskId().
            getLog(e).logMetaData("taskId", result.getData().get("taskId"));
            PromptNodeApplicationImpl.syncCallback(result, repoReplyCallbackMessage);
            new RepoReplyNodeCallbackImpl(context, gaiFlow, action).inject(e, repoReplyCallbackMessage);
        } else {
            // 异步执行时记录 taskId
            getLog(e).logMetaData("taskId", result.getTaskId());
        }
    }

    /**
     * A null parameter value is stored as "", so every input parameter name has a key; parameters
     * sharing a name overwrite each other, with the last one kept.
     */
    private RepoReplyMessage buildRepoReplyMessage(Execution e) {
        RepoReplyMessage message = new RepoReplyMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        List<ParamDefinition> inputParams = action.getInputParams();
        Map<String, String> varMap = new HashMap<>(inputParams.size());//这几个参数会变成提示词管理中的变量
        for (ParamDefinition inputParam : inputParams) {
            Object paramValue = getParamManager().getParamValue(e, action, inputParam);
            varMap.put(inputParam.getName(), paramValue == null ? "" : paramValue.toString());
        }
        RepoReplyConfig repoReplyConfig = action.getRepoReplyConfig();
        repoReplyConfig.setVarMap(varMap);

        String userInput = getUserInput(e);
        repoReplyConfig.setUserInput(userInput);
        message.setRepoReplyConfig(repoReplyConfig);
        return message;
    }

    /**
     * 转换chunk列表
     */
    public Map<String, String> chunkList2LLMList(Map<String, String> chunkMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultMap;
        }

        List<Object> cachedItemList = new ArrayList<>();

        //只有是知识的chunk数组的时候,才进行转换
        chunkMap.forEach((key, value) -> {
            List<Chunks4LLMItem> varItemList = new ArrayList<>();
            boolean validJSONArray = StrUtils.isValidJSONArray(value);
            log.info("chunkList2LLMList.validJSONArray? {}", validJSONArray);
            if (validJSONArray) {
                JSONArray chunkJa = JSON.parseArray(value);
                if (chunkJa != null && !chunkJa.isEmpty()) {
                    for (int i = 0; i < chunkJa.size(); i++) {
                        Object o1 = chunkJa.get(i);
                        if (o1 instanceof JSONObject) {
                            JSONObject item = (JSONObject) o1;
                            //构造当前知识chunk
                            if (item.containsKey("needCached") && item.getBoolean("needCached")) {
                                cachedItemList.add(item);
                            }

                            if (item.containsKey("chunkId") && item.containsKey("chunk")) {
                                Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(item.getLong("chunkId"), item.getString("chunk"));
                                varItemList.add(chunks4LLMItem);
                            }
                        }
                    }
                }

                if (!varItemList.isEmpty()) {
                    resultMap.put(key, JSON.toJSONString(varItemList));
                } else {
                    resultMap.put(key, value);//原有的值
                }

            } else {
                resultMap.put(key, value);//原有的值
            }

        });
        resultMap.put("cachedItems-" + context.getChatSessionId(), cachedItemList.isEmpty() ? "" : JSON.toJSONString(cachedItemList));
        return resultMap;
    }

    /**
     * 返回chunk idList
     */
    public List<Long> chunkList2IdList(Map<String, String> chunkMap) {
        List<Long> resultArr = new ArrayList<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultArr;
        }

        chunkMap.forEach((key, value) -> {
            boolean validJSONArray = StrUtils.isValidJSONArray(value);
            if (validJSONArray) {
                JSONArray chunkJa = JSON.parseArray(value);

                if (chunkJa != null && !chunkJa.isEmpty()) {
                    for (int i = 0; i < chunkJa.size(); i++) {
                        Object o = chunkJa.get(i);
                        if (o instanceof JSONObject) {
                            JSONObject item = (JSONObject) o;
                            //构造当前知识chunk
                            if (item.containsKey("chunkId")) {
                                resultArr.add(item.getLong("chunkId"));
                            }
                        }
                    }
                }

            }

        });

        return resultArr;
    }

    /**
     * Each {{key}} occurrence is replaced with its value, entry by entry; for example, "Q: {{q}}"
     * with {q: "hi"} gives "Q: hi". A blank template or a null or empty map returns the template
     * unchanged. A value that itself contains a placeholder can be replaced by a later entry,
     * depending on iteration order.
     */
    public String fillVariable(String template, Map<String, String> variableMap) {

        if (org.apache.commons.lang3.StringUtils.isBlank(template) || variableMap == null || variableMap.isEmpty()) {
            return template;
        }

        for (Map.Entry<String, String> entry : variableMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            template = org.apache.commons.lang3.StringUtils.replace(template, "{{" + key + "}}", value);
        }
        return template;
    }


}
