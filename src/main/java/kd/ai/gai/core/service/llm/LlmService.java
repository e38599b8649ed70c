/*
 * Base for per-model adapters that turn a prompt configuration, retrieved knowledge chunks and
 * user input into a model request, and that turn the reply back into text. The static entry points
 * syncGpt and doAsyncGpt run the same pipeline. First addChunkId does a vector search for chunks,
 * then the input passes a trust check, then the adapter chosen through LlmServiceFactory builds
 * the request, which is masked and sent as JSON to the remote AiccService. The synchronous path
 * then parses the reply, demasks it and checks it. Subclasses supply buildPrompt and getResult,
 * and can reuse getContext, chunkList2LLMList and fillVariable to assemble the system text within
 * the instance's token budget.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 大语言模型接口
 */
public abstract class LlmService<T extends LlmParam> {
    private static final Log logger = LogFactory.getLog(LlmService.class);
    /**
     * Eight-hash delimiter. The citation templates in getContext ask the model to wrap cited
     * doc_id values in this same string, e.g. 甲方联系人是张三########111########.
     */
    public static final String splitUserContent = "########";

    /**
     * Model constant of this adapter. getContext and the three-argument filterContext switch on it
     * to pick the template text and the citation handling.
     */
    private LLM llm;

    /**
     * Token budget that chunkList2LLMList compares against its running estimate; once the estimate
     * reaches it, no more chunks are added.
     */
    private int inputLimit;

    /**
     * Subclasses fix the model and its token budget here; both can be changed later through the
     * setters.
     */
    public LlmService(int inputLimit, LLM llm) {
        this.inputLimit = inputLimit;
        this.llm = llm;
    }

    /**
     * 根据上下文信息构建提示词信息
     *
     * @param promptBuildParam 构建提示词的参数信息
     * @return LlmParam
     */
    public abstract LlmParam buildPrompt(PromptBuildParam promptBuildParam);

    /**
     * 解析大模型的回答
     *
     * @param resultParam 获取结果的参数
     * @return ModelResult 结果
     */
    public abstract ModelResult getResult(ModelResultParam resultParam);

    /**
     * 将chunk取出，拼成上下文信息
     *
     * @param reference         是否需要给出引用情况，如果需要的话，需要在chunk中加入id，便于模型用id引用
     * @param promptTemplate    系统提示词
     * @param chunkList         相关文章列表
     * @param systemAndInputLen 用户提醒词长度及输入长度
     */
    protected String getContext(Boolean reference, String promptTemplate, List<Chunk> chunkList, int systemAndInputLen) {
        // A null reference flag selects a self-contained mode, where the returned text holds both
        // the instructions and the knowledge and promptTemplate is ignored. With true, only
        // citation instructions are appended to promptTemplate, with no chunk text. With false,
        // promptTemplate comes back unchanged.
        if (reference == null) {
            // No chunks means no context text. A kdCode on the first chunk is the same condition
            // under which fillVariable publishes the chunks as _sys_code_chunk, and this branch
            // then returns "".
            if (chunkList == null || chunkList.isEmpty() || StringUtils.isNotEmpty(chunkList.get(0).getKdCode())) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Each case pairs an instruction text, loaded through ResManager under the given
            // resource key, with the chunk list serialized as a JSON array of doc_id/content items
            // trimmed to the token budget.
            switch (this.getLlm()) {
                case AZURE_GPT_40:
                case AZURE_GPT_40_32:
                case XMINDAI_GPT_40:
                case AWS_ANTHROPIC_CLAUDE_MESSAGES: {
                    builder.append(ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。\n"
                            + "#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。知识的格式示例如下：\n"
                            + "[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                            + "#你的回复主要包含回复文本和参考的知识ID。请你一句一句的回复，如果你回复中的某句话是参考某个知识而得出的，请你在这句话最后加上知识的doc_id，并在doc_id前后拼接“########”。\n"
                            + "#完整示例如下：\n"
                            + "提供的知识是[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                            + "用户问题是“甲方和乙方联系人分别是谁？”\n"
                            + "给出回复：甲方联系人是张三 ########111######## ，乙方联系人是李四"
                            + "########222######## 。\n"
                            + "#知识\n", "gai.core.doc.gpt4.start", "ai-gai-core"));
                    // The budget starts from systemAndInputLen, so chunks only get what the system
                    // prompt and user input leave over; the instruction text appended just above
                    // is not counted.
                    List<Chunks4LLMItem> chunk4Llm = chunkList2LLMList(chunkList, systemAndInputLen);
                    builder.append(JSON.toJSON(chunk4Llm));
                    break;
                }
                case AZURE_GPT_35:
                case AZURE_GPT_35_16:
                case DEEPSEEK_R1:
                case DEEPSEEK_V3: {
                    builder.append(ResManager.loadKDString("#你是一个知识问答助手，根据提供的知识准确、简洁地回答问题。在答复的每一句后边给出内容的出处，前后使“########”包裹引用到的doc_id。\n"
                                    + "\n"
                                    + "#例子\n"
                                    + "知识：\n"
                                    + "[{\"doc_id\":111,\"content\":\"\n"
                                    + "甲方联系人张三\n"
                                    + "\"},{\"doc_id\":222,\"content\":\"\n"
                                    + "乙方联系人李四\n"
                                    + "\"}]\n"
                                    + "问题：甲乙方联系人分别是谁？\n"
                                    + "回复：甲方联系人是张三########111########，乙方联系人是李四########222########。\n"
                                    + "", "gai.core.doc.gpt35.start", "ai-gai-core"));
                    List<Chunks4LLMItem> chunk4Llm = chunkList2LLMList(chunkList, systemAndInputLen);
                    builder.append(JSON.toJSON(chunk4Llm));
                    break;
                }
                // This template asks for all cited doc_id values once, after a single trailing
                // marker (e.g. ...李四。########111,222), rather than marker pairs after each
                // sentence.
                case BAIDU_ERNIE_BOT_PRO: {
                    builder.append(ResManager.loadKDString("#你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。\n"
                                    + "#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。\n"
                                    + "#你的回复需要遵循以下要求：1、在回复的末尾添加“########”。 2、依次添加回复所参考知识的doc_id\n"
                                    + "#完整示例如下：\n"
                                    + "提供的知识是：[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},"
                                    + "{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                                    + "用户问题是：“甲方和乙方联系人分别是谁？”\n"
                                    + "给出回复：甲方联系人是张三，乙方联系人是李四。########111,222\n"
                                    + "知识\n", "gai.core.doc.ernie.pro.start", "ai-gai-core"));

                    List<Chunks4LLMItem> chunk4Llm = chunkList2LLMList(chunkList, systemAndInputLen);
                    builder.append(JSON.toJSON(chunk4Llm));
                    break;
                }
                // Models without a JSON template get plain lines, each chunk written as <id> text,
                // with no token trimming; the instructions tell the model not to echo the
                // bracketed numbers.
                default:
                    //默认模板
                    builder.append("#你是一个文档问答助手，根据相关文档内容准确、简洁地回答问题。只回复内容，不要回复 <>包裹的数字序号");
                    builder.append("#如果相关文档内容没有答案，就回答\"不知道\"，不要编造。\r\n");
                    builder.append("#如果相关文档内容没有答案，就回答\"不知道\"，不要编造。\r\n");
                    builder.append("#相关文档：\r\n");
                    for (Chunk chunk : chunkList) {
                        builder.append('<').append(chunk.getId()).append('>').append(' ').append(chunk.getChunk()).append("\r\n");
                    }
            }
            return builder.toString();
        } else if (reference) {
            // Reference mode adds no chunk text here; only the citation convention for the model's
            // group is appended after the caller's template.
            switch (this.getLlm()) {
                case AZURE_GPT_40:
                case AZURE_GPT_40_32:
                case XMINDAI_GPT_40:
                case AWS_ANTHROPIC_CLAUDE_MESSAGES:
                case DEEPSEEK_R1:
                case DEEPSEEK_V3:
                    return promptTemplate + ResManager.loadKDString("#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。知识的格式示例如下：\n"
                            + "[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                            + "#你的回复主要包含回复文本和参考的知识ID。请你一句一句的回复，如果你回复中的某句话是参考某个知识而得出的，请你在这句话最后加上知识的doc_id，并在doc_id前后拼接“########”。\n"
                            + "#完整示例如下：\n"
                            + "提供的知识是[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                            + "用户问题是“甲方和乙方联系人分别是谁？”\n"
                            + "给出回复：甲方联系人是张三 ########111######## ，乙方联系人是李四"
                            + "########222######## 。", "gai.core.doc.azure40.repo.start", "ai-gai-core");
                // This model is told to cite chunkId values, matching the chunkId/chunk field
                // names in its example JSON, with the marker placed on both sides of the id.
                case BAIDU_ERNIE_TURBO:
                    return promptTemplate + ResManager.loadKDString("#知识将会以JSON的形式呈现，主要包含知识的唯一标识符（chunkId）及对应的内容（chunk）。\n"
                            + "知识的具体格式示例如下：\n"
                            + "[{\"chunkId\":111,\"chunk\":\"甲方联系人张三\"},{\"chunkId\":222,\"chunk\":\"乙方联系人李四\"}]\n"
                            + "#你的回复应以文本形式给出，并包含对应的参考知识ID。请在引用某个知识时，在该句话末尾添加该知识的chunkId，格式为“########chunkId########”。\n"
                            + "#完整示例说明：\n"
                            + "假设提供的知识为[{\"chunkId\":111,\"chunk\":\"甲方联系人张三\"},{\"chunkId\":222,\"chunk\":\"乙方联系人李四\"}]\n"
                            + "面对用户提问“甲方和乙方联系人分别是谁？”\n"
                            + "你的回复应为：甲方联系人是张三########111########，乙方联系人是李四########222########。", "gai.core.doc.ernie.turbo.start", "ai-gai-core");
                // Any other model gets the single trailing-marker format, with all cited ids
                // listed after one ########.
                default:
                    return promptTemplate + ResManager.loadKDString("#知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。\n"
                            + "#你的回复需要遵循以下要求：1、在回复的末尾添加“########”。 2、依次添加回复所参考知识的doc_id\n"
                            + "#完整示例如下：\n"
                            + "提供的知识是：[{\"doc_id\":111,\"content\":\"甲方联系人张三\"},{\"doc_id\":222,\"content\":\"乙方联系人李四\"}]\n"
                            + "用户问题是：“甲方和乙方联系人分别是谁？”\n"
                            + "给出回复：甲方联系人是张三，乙方联系人是李四。"
                            + "########111,222", "gai.core.doc.default.repo.start", "ai-gai-core");
            }
        }
        // Only reached with reference == false, where the template is returned as given.
        return promptTemplate;
    }


    /**
     * Chunks4LLMItem 加了doc_id字段，便于后续解析后的编号和原始id对应起来
     *
     * @param chunkList
     * @param systemInputLen
     * @return
     */
    public List<Chunks4LLMItem> chunkList2LLMList(List<Chunk> chunkList, int systemInputLen) {
        // Walks the chunks in list order and adds each chunk's token estimate to the running total
        // before deciding. The chunk that makes the total reach inputLimit is dropped, and so is
        // every chunk after it, even smaller ones. Example: with limit 1000, systemInputLen 800
        // and chunks of 150 and 100 tokens, 950 < 1000 keeps the first chunk and 1050 stops the
        // loop, so one item is returned. A total exactly equal to the limit also stops.
        List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());
        for (Chunk chunk : chunkList) {
            systemInputLen += getTokenCount(chunk.getChunk());
            if (getInputLimit() <= systemInputLen) {
                break;
            }

            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(chunk.getId(), chunk.getChunk());
            resultList.add(chunks4LLMItem);
        }
        return resultList;
    }

    /**
     * 替换变量
     */
    public static String fillVariable(String template, List<Chunk> chunkList, Map<String, String> variableMap) {
        // A null or empty template yields "". A non-null variableMap is used directly, so the
        // caller's own map receives the _sys_code_chunk entry.
        if (StringUtils.isEmpty(template)) {
            return "";
        }
        if (null == variableMap) {
            variableMap = new HashMap<String, String>();
        }
        //补充code字段
        if (chunkList != null && !chunkList.isEmpty() && StringUtils.isNotEmpty(chunkList.get(0).getKdCode())) {
            List<Map<String, String>> codeList = new ArrayList<>(16);
            for (Chunk chunk : chunkList) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Q", chunk.getChunk());
                map.put("A", chunk.getKdCode());
                codeList.add(map);
            }
            variableMap.put("_sys_code_chunk", JSON.toJSONString(codeList));
        }

        Iterator<Map.Entry<String, String>> iterator = variableMap.entrySet().iterator();
        // Keys are first wrapped into {{key}} placeholders, so a variable named city replaces
        // every literal {{city}} in the template.
        HashMap<String, String> dataMap = new HashMap<String, String>();
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = iterator.next();
            dataMap.put("{{" + item.getKey() + "}}", item.getValue());
        }

        // Replacement runs one key at a time in HashMap iteration order over the growing result. A
        // value that itself contains another {{key}} may or may not be substituted, depending on
        // that order.
        for (Map.Entry<String, String> item : dataMap.entrySet()) {
            template = StringUtils.replace(template, item.getKey(), item.getValue());
        }

        // Placeholders with no matching variable are stripped last. Example: "Hi {{name}} {{x}}"
        // with name=Bob becomes "Hi Bob {{x}}" and then "Hi Bob ".
        if (template != null && template.contains("{{")) {
            template = replaceTemplateVariables(template);
        }

        return template;
    }

    /**
     * para中的 {{ 要保留下来，避免其补充的content里边带有该字符串,所以最后再清理
     *
     * @param template
     * @return
     */
    public static String replaceTemplateVariables(String template) {
        if (template == null) {
            return null;
        }

        // Copies the text between placeholders and drops each {{...}} span together with its
        // braces. An opening {{ with no later }} is kept, along with everything after it. Trace
        // for a{{b}}c{{d: keep a, skip to index 6, keep c, find no }} after index 7, append {{d,
        // giving ac{{d.
        StringBuilder result = new StringBuilder();
        int start = 0;
        int length = template.length();

        while (start < length) {
            int openIndex = template.indexOf("{{", start);
            if (openIndex == -1) {
                result.append(template.substring(start));
                break;
            }

            result.append(template, start, openIndex);

            // Spans do not nest: the first }} after the opening ends the span, so {{a{{b}}c}}
            // loses {{a{{b}} and keeps c}}.
            int closeIndex = template.indexOf("}}", openIndex);
            if (closeIndex == -1) {
                result.append(template.substring(openIndex));
                break;
            }

            // 跳过变量内容
            start = closeIndex + 2;
        }

        return result.toString();
    }

    /**
     * 从GPT获取返回的结果
     *
     * @param prompt
     * @param userInput
     * @param variableMap
     * @param history
     * @param useKnowledgeTopK 引用结果数
     * @return
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap, List<UserHistoryMessage> history, String userInput, int useKnowledgeTopK) {
        // Blocking version of the pipeline. The request is built by the non-streaming adapter for
        // the prompt's model and sent to syncService, and the answer is parsed only when the
        // returned errorCode equals Errors.OK. A blocked input or output comes back as
        // Errors.FAKE_OK, with the block message as both message and content and "100" as the task
        // id.
        LLM llm = prompt.getLlm();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        // 输入敏感词审查
        logger.info("敏感词输入审查开始");
        // The check receives the retrieved chunks along with the input, variables and history, so
        // retrieval has to run before it.
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        if (null != trustLayerResult.getErrorCode()) {
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }
        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        // An empty prompt text is passed to buildPrompt as a single space.
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();

        // 此处构建提示词相关信息的信息
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(false);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(prompt.getLlmStyle());
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        promptBuildParam.setCustomParamJson(null);
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);

        // 对提示词进行敏感词脱敏、编码
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        //调用对话聊天接口，获取返回值
        String llmParamString = JSON.toJSONString(llmParam);

        String userName = RequestContext.get().getUserName();
        final long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));

        // The masked LlmParam travels as JSON, with stream false and the prompt's isEncrypt flag
        // in the context map. The reply is read as a string map with id, message, errorCode and
        // result.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "syncService", new Object[]{contextMap, prompt.getServiceNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start);
        String content = "";
        String think = "";
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        ModelResultParam resultParam = new ModelResultParam(false, result.get("result"));
        List<LLMSearchInfo> searchInfoList = null;
        // On any other errorCode, the remote code and message are passed back with empty think and
        // content and no search info.
        if (Errors.OK.getCode().equals(errorCode)) {
            // 对高风险信息进行脱敏、解码
            ModelResult modelResult = helper.getResult(resultParam);
            // The reasoning text is demasked and checked before the answer, so a block on it
            // returns without the content being examined.
            think = modelResult.getThink();
            think = TrustLayerService.deMasking(think, trustLayerContext);
            TrustLayerResult trustLayerThoughtResult = TrustLayerService.checkOutput(think);
            if (null != trustLayerThoughtResult.getErrorCode()) {
                return new Result2User(Errors.FAKE_OK.getCode(), trustLayerThoughtResult.getErrorMsg(), "100", trustLayerThoughtResult.getErrorMsg());
            }

            content = modelResult.getContent();
            searchInfoList = modelResult.getSearchInfoList();
            // 输出敏感词审查
            content = TrustLayerService.deMasking(content, trustLayerContext);
            TrustLayerResult outCheckResult = TrustLayerService.checkOutput(content);

            if (null != outCheckResult.getErrorCode()) {
                return new Result2User(Errors.FAKE_OK.getCode(), outCheckResult.getErrorMsg(), "100", outCheckResult.getErrorMsg());
            }
        }
        // The normal result carries the service's own errorCode and message, the task id taken
        // from id, and the demasked think and content.
        Result2User result2User = new Result2User(errorCode, errMessage, taskId, think, content);
        result2User.setSearchInfoList(searchInfoList);
        return result2User;
    }

    /**
     * 从GPT获取返回的结果
     *
     * @param prompt
     * @param userInput
     * @param variableMap
     * @param history
     * @param useKnowledgeTopK 引用结果数
     * @return
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap, List<UserHistoryMessage> history, String userInput, String chatSessionId, long traceId, int useKnowledgeTopK, long flowId, int nodeId) {
        // Same pipeline as the five-argument syncGpt, plus timing and tracing. Retrieval, the
        // trust check and prompt building are each timed, and the retriever, prompt and
        // trust-layer logs are saved together once the task id is known.
        LLM llm = prompt.getLlm();
        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        long endChunk = System.currentTimeMillis();
        long startTrust = System.currentTimeMillis();
        TrustLayerLog trustLayerLog = new TrustLayerLog(chatSessionId, traceId, userInput, prompt, flowId, nodeId);
        // 输入敏感词审查
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        long endTrust = System.currentTimeMillis();
        // A blocked input is traced on its own through saveTraceTrustLog, before any task id
        // exists, and the method returns before a prompt is built.
        if (null != trustLayerResult.getErrorCode()) {
            trustLayerLog.setStart(startTrust);
            trustLayerLog.setEnd(endTrust);
            trustLayerLog.setErrorCode(Errors.FAKE_OK.getCode());
            trustLayerLog.setErrorMsg(trustLayerResult.getErrorMsg());
            TraceUtil.saveTraceTrustLog(chatSessionId, traceId, trustLayerLog);
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }
        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();

        // 此处构建提示词相关信息的信息
        long beforePrompt = System.currentTimeMillis();
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(false);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(prompt.getLlmStyle());
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        promptBuildParam.setCustomParamJson(null);
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);

        long endPrompt = System.currentTimeMillis();
        // 对提示词进行敏感词脱敏、编码
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        //调用对话聊天接口，获取返回值
        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        final long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        llm.getNumber();
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "syncService", new Object[]{contextMap, prompt.getServiceNumber(), llmParamString});

        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start);
        String content = "";
        String think = "";
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        // variableMap must not be null on this path. Knowledge stored under
        // cachedItems-<sessionId> is copied into the session's app cache under
        // needcachedKnowledge<taskId>, tying it to this reply.
        String retrievalContent = variableMap.get("cachedItems-" + chatSessionId);
        logger.info("syncGpt.variableMap() : {}", variableMap);
        if(StringUtils.isNotEmpty(retrievalContent)) {
            EngineCache.getAppCache(chatSessionId).put("needcachedKnowledge" + taskId, retrievalContent);
            logger.info("syncGpt缓存知识数据：{}", retrievalContent);
        }

        VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, userInput, JSONObject.toJSONString(chunkList), flowId, nodeId, prompt, beforeChunk, endChunk);
        vectorRetrieverLog.setTaskId(taskId);
        PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, prompt.getServiceNumber(), JSONObject.toJSONString(chunkList), llmParamString, flowId, nodeId, prompt, beforePrompt, endPrompt);
        trustLayerLog.setTaskId(taskId);
        trustLayerLog.setStart(startTrust);
        trustLayerLog.setEnd(endTrust);
        if (trustLayerResult.getErrorCode() != null) {
            trustLayerLog.setErrorCode(Errors.FAKE_OK.getCode());
            trustLayerLog.setErrorMsg(trustLayerResult.getErrorMsg());
        } else {
            trustLayerLog.setErrorCode(Errors.OK.getCode());
            trustLayerLog.setErrorMsg(Errors.OK.getMessage());
        }
        // Trace steps are saved before the answer is parsed, so they are recorded even when the
        // service returned an error or the output check blocks the reply afterwards.
        TraceUtil.saveTraceStepsLog(chatSessionId, traceId, vectorRetrieverLog, promptLog, trustLayerLog);
        List<LLMSearchInfo> searchInfoList = null;
        if (Errors.OK.getCode().equals(errorCode)) {
            ModelResultParam resultParam = new ModelResultParam(false, result.get("result"));
            // 对高风险信息进行脱敏、解码
            ModelResult modelResult = helper.getResult(resultParam);
            searchInfoList = modelResult.getSearchInfoList();
            think = modelResult.getThink();
            think = TrustLayerService.deMasking(think, trustLayerContext);
            TrustLayerResult outThoughtCheckResult = TrustLayerService.checkOutput(think);

            if (null != outThoughtCheckResult.getErrorCode()) {
                Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outThoughtCheckResult.getErrorMsg(), "100", outThoughtCheckResult.getErrorMsg());
                // startLlm is set on each return after the service call, blocked outputs included.
                result2User.setStartLlm(start);
                return result2User;
            }
            content = modelResult.getContent();
            // 输出敏感词审查
            content = TrustLayerService.deMasking(content, trustLayerContext);
            TrustLayerResult outCheckResult = TrustLayerService.checkOutput(content);
            if (null != outCheckResult.getErrorCode()) {
                Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outCheckResult.getErrorMsg(), "100", outCheckResult.getErrorMsg());
                result2User.setStartLlm(start);
                return result2User;
            }
        }
        Result2User result2User = new Result2User(errorCode, errMessage, taskId, think, content);
        result2User.setSearchInfoList(searchInfoList);
        result2User.setStartLlm(start);
        return result2User;
    }

    /**
     * AsyncGpt查询
     *
     * @param prompt
     * @param userInput
     * @param callbackMessage
     * @param useKnowledgeTopK
     * @return
     */
    public static Result2User doAsyncGpt(boolean stream, Prompt prompt, Map<String, String> variableMap, List<UserHistoryMessage> history, String userInput, String chatSessionId, LLMParsedMessage callbackMessage, long traceId, int useKnowledgeTopK) {
        // Submits the request to asyncService without waiting for the answer. The context map
        // names the callback target (cloud ai, app gai, GaiCallBackService.llmNotify). The
        // returned Result2User carries the task id back to the caller, together with the masking
        // context, the serialized request, the chunks and the step timings. Unlike syncGpt, a null
        // userInput becomes "", and a missing prompt fails the GaiErrorCode.NO_PROMPT check.
        GaiExceptionUtil.checkCondition(prompt != null, GaiErrorCode.NO_PROMPT);
        if (userInput == null) {
            userInput = "";
        }
        LLM llm = prompt.getLlm();
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        LlmStyle llmStyle = prompt.getLlmStyle();
        String userId = RequestContext.get().getCurrUserId() + "";
        // The stream flag chooses the adapter from LlmServiceFactory and is also passed on in
        // PromptBuildParam.
        LlmService helper = LlmServiceFactory.getExecutor(llm, stream);
        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        long endChunk = System.currentTimeMillis();
        long startTrust = System.currentTimeMillis();
        // 输入敏感词审查
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        long endTrust = System.currentTimeMillis();
        if (null != trustLayerResult.getErrorCode()) {
            Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
            result2User.setStartTrust(startTrust);
            result2User.setEndTrust(endTrust);
            return result2User;
        }
        // 此处构建提示词相关信息的信息
        long startPrompt = System.currentTimeMillis();
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(stream);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(llmStyle);
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        // Only this path forwards the prompt's customStyle as customParamJson; both syncGpt
        // variants pass null.
        promptBuildParam.setCustomParamJson(prompt.getCustomStyle());
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);
        long endPrompt = System.currentTimeMillis();
        // 编码
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        // 调用对话聊天接口，获取返回值
        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        final long startLlm = System.currentTimeMillis();

        Map<String, String> contextMap = new HashMap<>();
        // For the one LLM constant tested here, the stream value sent to the service is forced to
        // "false" even when streaming was requested. The adapter and the built request still use
        // the original flag.
        String stringStream = LLM.ALI_GPT_QWEN == llm ? "false" : String.valueOf(stream);
        contextMap.put("stream", stringStream);
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "llmNotify");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "asyncService", new Object[]{contextMap, prompt.getServiceNumber(), llmParamString});
        // 接受任务结果
        logger.info("用户({})调用AICC {} 异步服务执行结果 {} ，耗时 {}，prompt参数{}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - startLlm, llmParamString);
        String errCode = result.get("errorCode");
        String errMsg = result.get("message");
        // Unlike the synchronous path, a failed submission throws KDBizException with the remote
        // errorCode and message instead of returning them.
        if (!Errors.OK.getCode().equals(errCode)) {
            throw new KDBizException(new ErrorCode(errCode, "AICC服务调用失败。" + errMsg));
        }
        String taskId = result.get("id");
        // content is taken raw from the result field; it is neither parsed by getResult nor
        // demasked here.
        String content = result.get("result");
        // As in syncGpt, variableMap must not be null here, and any cachedItems-<sessionId> value
        // is cached under needcachedKnowledge<taskId>.
        String retrievalContent = variableMap.get("cachedItems-" + chatSessionId);
        if(StringUtils.isNotEmpty(retrievalContent)) {
            EngineCache.getAppCache(chatSessionId).put("needcachedKnowledge" + taskId, retrievalContent);
            logger.info("doAsyncGpt缓存知识数据：{}", retrievalContent);
        }
        Result2User result2User = new Result2User(errCode, errMsg, taskId, content);
        result2User.setTrustLayerContext(trustLayerContext);
        result2User.setLlmParamString(llmParamString);
        result2User.setChunkList(chunkList);
        result2User.setBeforeChunk(beforeChunk);
        result2User.setEndChunk(endChunk);
        result2User.setStartTrust(startTrust);
        result2User.setEndTrust(endTrust);
        result2User.setStartLlm(startLlm);
        result2User.setStartPrompt(startPrompt);
        result2User.setEndPrompt(endPrompt);
        return result2User;
    }

    /**
     * 停止GPT任务
     *
     * @param taskId
     */
    public static void stopGpt(Long taskId) {
        // A null or zero id sends nothing; any other id is passed to the service's stopStream.
        if (null == taskId || taskId == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "stopStream", new Object[]{taskId});

    }

    /**
     * 过滤引用文章，只显示被引用的内容
     *
     * @param allMsg
     * @param chunkIdList
     * @param fileIdList
     * @return
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // Null or empty chunk ids yield an empty list. A short answer of at most 15 characters
        // containing 很抱歉 or 不知道 also drops all citations, e.g. "不知道。" with 4 characters; the same
        // words inside a longer answer do not.
        if (null == chunkIdList || chunkIdList.isEmpty()) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        // For the listed model constants, the caller's fileIdList is returned unchanged. For every
        // other model, the files are looked up from the chunk ids and their file ids are returned
        // in the lookup's order.
        switch (getLlm()) {
            case AZURE_GPT_40:
            case AZURE_GPT_40_32:
            case XMINDAI_GPT_40:
            case AZURE_GPT_35_16:
            case BAIDU_ERNIE_BOT_PRO:
                return fileIdList;
            default:
                List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
                return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
        }
    }

    /**
     * 过滤引用文章，只显示被引用的内容
     *
     * @param allMsg
     * @param chunkIdList
     * @return
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList) {
        // Applies the same empty-list and short-refusal rules as the three-argument overload, then
        // returns the caller's chunk id list object itself.
        if (null == chunkIdList || chunkIdList.isEmpty()) {
            return new ArrayList<>();
        }
        if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15 && (allMsg.contains("很抱歉") || allMsg.contains("不知道"))) {
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        return chunkIdList;
    }

    /**
     * Rough token estimate: Chinese characters plus English words, as counted by GaiUtils.
     * chunkList2LLMList compares the running sum of these estimates against inputLimit.
     */
    public int getTokenCount(String text) {
        return GaiUtils.countChineseCharacters(text) + GaiUtils.countEnglishWords(text);
    }

    /**
     * 查询用户输入后，得到引用的文本资料列表
     *
     * @param prompt
     * @param userInput
     */
    private static List<Chunk> addChunkId(Prompt prompt, String userInput, int useKnowledgeTopK) {
        // Retrieval runs only when the prompt names repositories and the input is non-empty;
        // otherwise a new empty list comes back. The first repository's embedding model and metric
        // type are used to search all the listed repositories.
        List<Chunk> chunkList = new ArrayList<Chunk>();
        List<Long> repoIdList = prompt.getRepoIds();
        logger.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        if (repoIdList == null || repoIdList.isEmpty() || StringUtils.isEmpty(userInput)) {
            return chunkList;
        }
        RepoVO repoInfo = RepoService.queryRepoMainInfo(repoIdList.get(0));
        LLM embeddingModel = repoInfo.getLlm();
        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
        // A useKnowledgeTopK at or below 0 uses the executor's default count, and values above 20
        // are capped. For example, 50 searches for 20 and 5 searches for 5.
        if (useKnowledgeTopK <= 0) {
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput);
        } else if (useKnowledgeTopK > 20) {
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, 20);
        } else {
            chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, useKnowledgeTopK);
        }

        logger.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));
        // A null or empty search result is returned as it is, and the prompt's chunk id list is
        // left untouched.
        if (chunkList == null || chunkList.isEmpty()) {
            return chunkList;
        }

        List<Long> chunkIdList = chunkList.stream().map(Chunk::getId).collect(Collectors.toList());
        // 设置chunkId
        prompt.setChunkIdList(chunkIdList);
        return chunkList;
    }

    public int getInputLimit() {
        return inputLimit;
    }

    public void setInputLimit(int inputLimit) {
        this.inputLimit = inputLimit;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * 解析提示词中的customParamJson
     */
    public T parseLLMParam(JSONObject jsonLLMParam) {
        // Works only when the concrete subclass directly extends LlmService with a type argument,
        // e.g. class X extends LlmService<SomeParam>. The JSON is then converted to the first type
        // argument assignable to LlmParam. A raw subclass, or one whose direct superclass is not
        // parameterized, gets null.
        Type genericSuperClass = this.getClass().getGenericSuperclass();
        if (genericSuperClass instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) genericSuperClass;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            if (actualTypeArguments.length > 0) {
                for (Type actualType : actualTypeArguments) {
                    if (LlmParam.class.isAssignableFrom((Class<?>) actualType)) {
                        return jsonLLMParam.toJavaObject(actualType);
                    }
                }
            }
        }
        return null;
    }

    public abstract JSONObject getTypeParam(LlmStyle llmStyle);
}
