/*
 * Runs a knowledge-base reply node in a flow and sends the request to a language model. invoke
 * first builds a RepoReplyMessage from the action's config and this run's input variables. It then
 * resolves the configured AICC service to an LLM and builds a Prompt, filling `{{name}}`
 * placeholders in both prompts. chunkList2IdList and chunkList2LLMList read the same variable map:
 * one collects chunk ids for the prompt, the other rewrites JSON chunk arrays into Chunks4LLMItem
 * lists for the parameter map. The request goes through HandlerFactory.runHandler with a
 * RepoReplyCallbackMessage attached; in sync mode that callback is applied before invoke returns.
 */
package kd.ai.gai.core.flow.application;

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
import kd.ai.gai.core.flow.callback.RepoReplyNodeCallback;
import kd.ai.gai.core.memory.ChatMemoryService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RepoReplyNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(RepoReplyNodeApplication.class);

    private Context context;
    private Flow gaiFlow;
    private RepoReplyAction action;
    //平行分支索引
    private int parallelIndex;

    /**
     * parallelIndex identifies the parallel branch; buildRepoReplyMessage passes it to
     * FlowUtils.buildInputData when collecting this node's inputs.
     */
    public RepoReplyNodeApplication(Context context, Flow gaiFlow, RepoReplyAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    /**
     * The breakpoint hooks and compile do nothing for this node type.
     */
    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        log.info("RepoReplyHandler process");
        long start = System.currentTimeMillis();

        // The execution environment is set up before any input is read from e in
        // buildRepoReplyMessage.
        initExecEnv(context, action, gaiFlow, e);
        RepoReplyMessage message = buildRepoReplyMessage(context, gaiFlow, action, e, parallelIndex);
        RepoReplyConfig repoReplyConfig = message.getRepoReplyConfig();
        // This configured AICC service number is used for the service lookup, and it is also the
        // fallback LLM number when the service names no model.
        String servceNumber = repoReplyConfig.getLlm();

        RepoReplyCallbackMessage repoReplyCallbackMessage = new RepoReplyCallbackMessage();

        //回调参数，这部分已经和节点动作没有关系了，所以放在callback的信息中去
        repoReplyCallbackMessage.setErrCode(Errors.OK.getCode());
        repoReplyCallbackMessage.setParseOutput(false);
        repoReplyCallbackMessage.setFlowId(message.getFlowId());
        repoReplyCallbackMessage.setNodeId(message.getNodeId());
        repoReplyCallbackMessage.setPageId(context.getAssistantPageId());
        repoReplyCallbackMessage.setChatSessionId(context.getChatSessionId());
        repoReplyCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        repoReplyCallbackMessage.setShowMessage(repoReplyConfig.isShowMessage());//大模型输出结果回显消息 true/false
        // The start time taken at the top of invoke goes into the callback message.
        repoReplyCallbackMessage.setStartTs(start);

        // A node inside a parallel block is forced into sync mode, so the sync branch at the end
        // of invoke handles its result instead of leaving it to an asynchronous callback.
        if (action.isBlockInnerNode() && gaiFlow.findNodeById(action.getBlockNodeId()).isParallelBlockNode()) {
            message.setSync(true);
        }

        FlowRuntime runtime = e.getRuntime();
        Map<String, Object> runtimeDoc = runtime.toJson();
        // The runtime document and memory properties are serialized into the callback message, so
        // the callback carries the flow state with it.
        repoReplyCallbackMessage.setRuntimeDoc(runtimeDoc);
        repoReplyCallbackMessage.setMemoryProperties(JsonUtil.toJson(e.getMemory().getProperties()));

        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(repoReplyCallbackMessage);


        Map<String, String> varMap = repoReplyConfig.getVarMap();
        Prompt prompt = new Prompt();
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(servceNumber);

        // An empty or missing service map stops the node with NO_AICC_SERVICE before any model
        // call.
        Map<String, Object> service = AiccService.queryLlmAiccService(servceNumber);
        if (null == service || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE);
        }

        String llmNumber = (String) service.get("llm");
        // A service whose "llm" entry is empty falls back to its own number. For example, service
        // "S1" with no llm entry leads to LLM.parse("S1"); a null parse result throws
        // NO_LLM_4_AICC_SERVICE naming that number.
        llmNumber = StringUtils.isEmpty(llmNumber) ? servceNumber : llmNumber;
        LLM llm = LLM.parse(llmNumber);
        if (null == llm) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }

        BigDecimal rememberCount = repoReplyConfig.getRememberCount();
        String chatSessionId = message.getChatSessionId();
        prompt.setLlm(llm);
        // The prompt's own memory count stays 0; when history is enabled, it is added to the user
        // input further down.
        prompt.setRemembercount(0);
        //高精度调用
        prompt.setLlmStyle(LlmStyle.PRECISION);

        //直接从Prompt配置获取的系统提示词
        prompt.setPrompt(repoReplyConfig.getSysPrompt());
        prompt.setReference(repoReplyConfig.isReference());

        //大模型预处理后的知识库分片Id
        prompt.setChunkIdList(this.chunkList2IdList(varMap));

        String userPrompt = repoReplyConfig.getUserPrompt();
        log.info("varMap : {}", varMap);
        //大模型预处理后的知识库分片内容数组
        Map<String, String> paramMap = this.chunkList2LLMList(varMap);
        log.info("paramMap : {}", paramMap);
        //用户提示词进行后处理
        String filledUserPrompt = this.fillVariable(userPrompt, paramMap);
        //系统提示词进行后处理
        String filledSysPrompt = this.fillVariable(prompt.getPrompt(), varMap);
        prompt.setPrompt(filledSysPrompt);

        boolean enableChatMsg = repoReplyConfig.isEnableChatMsg();


        if (enableChatMsg) {
            // A null rememberCount asks for one history entry.
            List<UserHistoryMessage> chatSessionHistory = ChatMemoryService.getChatSessionHistory(
                    chatSessionId,
                    enableChatMsg,
                    rememberCount ==null ? 1 : rememberCount.intValue()
            );

            List<ChatHistoryMessage> chatHistoryMessages = ChatMemoryService.chatMsgCoversion(chatSessionHistory);


            //允许聊天消息
            if (chatSessionHistory != null && !chatSessionHistory.isEmpty()) {
                // History is appended only when some was found, for example
                // "question\n#历史消息:[...]" with the converted messages as JSON.
                filledUserPrompt = String.format("%s\n#历史消息:%s", filledUserPrompt, JsonUtil.toJson(chatHistoryMessages));
            }
        }
        llmMessage.setUserInput(filledUserPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(paramMap);
        llmMessage.setSync(message.isSync());

        Result result = HandlerFactory.runHandler(context, llmMessage);
        // The result is flagged as a callback only in async mode, where the answer arrives later.
        result.setCallback(!message.isSync());

        if (message.isSync()) {
            //同步回调
            PromptNodeApplication.syncCallback(result, repoReplyCallbackMessage);
            // The callback result is injected into the runtime's last execution, so flow state is
            // updated before invoke returns.
            new RepoReplyNodeCallback().inject(runtime.getLastExecution(), repoReplyCallbackMessage);
        }
    }

    /**
     * The config returned by the action receives this run's user input and variable map, and that
     * same object is placed on the message that invoke reads from.
     */
    public RepoReplyMessage buildRepoReplyMessage(Context context,
                                                  Flow flow, RepoReplyAction repoReplyAction, Execution e, int parallelIndex) {
        RepoReplyMessage message = new RepoReplyMessage();

        RepoReplyConfig repoReplyConfig = repoReplyAction.getRepoReplyConfig();

        //准备变量对应的数据，值都是String类型
        Map<String, String> varMap = FlowUtils.buildInputData(context, repoReplyAction, e, parallelIndex);

        String userInput = getUserInput(e);

        repoReplyConfig.setUserInput(userInput);
        repoReplyConfig.setVarMap(varMap);

        message.setRepoReplyConfig(repoReplyConfig);
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(repoReplyAction.getId());

        return message;
    }


    /**
     * For each variable, a JSON array value has its objects that contain both chunkId and chunk
     * turned into Chunks4LLMItem entries, stored as JSON under the same key. Objects with
     * needCached true are gathered across all variables. For example,
     * {"k":"[{\"chunkId\":5,\"chunk\":\"a\",\"needCached\":true}]"} maps k to one item with id 5,
     * and "cachedItems-<session>" to that object in an array. An empty or null input returns an
     * empty map without the cachedItems key.
     */
    public Map<String, String> chunkList2LLMList(Map<String, String> chunkMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (null == chunkMap || chunkMap.isEmpty()) {
            return resultMap;
        }
        List<Object> cachedItemList = new ArrayList<>();
        chunkMap.forEach((key, value) ->{
            List<Chunks4LLMItem> varItemList = new ArrayList<>();
            boolean isValid = StrUtils.isValidJSONArray(value);
            log.info("chunkList2LLMList.validJSONArray? {}", isValid);
            //在这里就直接替换成chunks4LLMItem对象
            if (isValid) {
                JSONArray chunkJa = JSON.parseArray(value);
                if (null != chunkJa  && !chunkJa.isEmpty()) {
                    for (int i =0 ; i< chunkJa.size(); i++) {
                        Object o1 = chunkJa.get(i);
                        if (o1 instanceof JSONObject) {
                            JSONObject item = (JSONObject)o1;
                            if (item.containsKey("needCached") && item.getBoolean("needCached")) {
                                cachedItemList.add(item);
                            }

                            if (item.containsKey("chunkId") && item.containsKey("chunk")) {
                                Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(
                                        item.getLong("chunkId").longValue(),
                                        item.getString("chunk")
                                );
                                varItemList.add(chunks4LLMItem);
                            }
                        }
                    }
                }

                // If no array element qualified, the original string is kept unchanged.
                if (!varItemList.isEmpty()) {
                    resultMap.put(key, JSON.toJSONString(varItemList));
                } else {
                    resultMap.put(key, value);
                }
            } else {
                resultMap.put(key, value);
            }
        });
        // The cachedItems entry is always added for non-empty input, as an empty string when
        // nothing was flagged, and is keyed by the session id held in the context field.
        resultMap.put(
                "cachedItems-" + context.getChatSessionId(),
                cachedItemList.isEmpty() ? "" : JSON.toJSONString(cachedItemList)
        );
        return resultMap;
    }

    /**
     * Ids are gathered in the map's iteration order across all JSON-array variables, and
     * duplicates are kept. Values that are not JSON arrays, and objects without chunkId, are
     * skipped.
     */
    public List<Long> chunkList2IdList(Map<String, String> chunkMap) {
        List<Long> resultArr = new ArrayList<>();
        if (null == chunkMap || chunkMap.isEmpty()) {
            return resultArr;
        }
        chunkMap.forEach((key, value) ->{
            if (StrUtils.isValidJSONArray(value)) {
                JSONArray chunkJa = JSON.parseArray(value);
                if (null != chunkJa  && !chunkJa.isEmpty()) {
                    for (int i =0 ; i< chunkJa.size(); i++) {
                        Object o = chunkJa.get(i);
                        if (o instanceof JSONObject) {
                            JSONObject item = (JSONObject)o;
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
     * Each literal "{{key}}" is replaced by its value, one entry after another, so unknown
     * placeholders stay as written. For example, "Q: {{q}}" with {q:"hi"} gives "Q: hi". A blank
     * template or an empty map returns the template unchanged.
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
