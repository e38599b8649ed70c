/*
 * Recommends follow-up questions to the user after a flow node runs and pushes them to the client.
 * invoke hands off to pushRecommendQuestion, which reads the user's input from execution memory
 * and picks a path from the action's generate way. One path retrieves similar questions from QA
 * repositories through KmServiceHelper. The other fills a fixed prompt with the user input and the
 * chunks returned by the repository nodes that ran, calls the model through buildPrompt,
 * buildLlmMessage and HandlerFactory, and parses its XML reply. Both paths build maps with id,
 * sort, question and source, save a trace log, and push the list only when it is not empty.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RecommendNodeMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 任务流问题推荐 动作引用
 */
public class RecommendNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(RecommendNodeApplication.class);

    /**
     * 问答库检索
     */
    public static final String READ_QA_REPO = RecommendAction.GenerateWay.QA.getValue();
    /**
     * 大语言模型生成
     */
    public static final String GENERATE_BY_LLM = RecommendAction.GenerateWay.LLM.getValue();

    /**
     * The LLM result counts as successful only when its error code's code equals this string.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * These tags mark the block that readXmlLlmValue cuts out of the model reply. The prompt
     * template uses the same tags in its example, so the reply format matches what the parser
     * expects.
     */
    public static final String XML_PREFIX = "<questions>";
    public static final String XML_SUFFIX = "</questions>";

    /**
     * The placeholders {{userInput}}, {{chunkList}} and {{generateNum}} are filled from the
     * paramMap keys set in buildLlmMessage.
     */
    private static final String PROMPT_TEMPLATE =
            "##请根据用户本次的提问: {{userInput}} ,以及回答用户提问时用到的知识: {{chunkList}} 来生成{{generateNum}}个用户最想问且根据知识你可以回答的问题\n"
                    + "##要求:返回的问题格式如下示例中的XML格式\n"
                    + "##返回问题示例\n"
                    + XML_PREFIX + "\n"
                    + "    <q1>问题1</q1>\n"
                    + "    <q2>问题2</q2>\n"
                    + "    <q3>问题3</q3>\n"
                    + XML_SUFFIX
            ;

    /**
     * Used as the retrieval similarity threshold when the action has no similarity configured.
     */
    public static final Float DEFAULT_SIMILARITY = 0.3F;

    private final Context context;
    private final Flow gaiFlow;
    private final RecommendAction action;

    public RecommendNodeApplication(Context ctx, Flow gaiFlow, RecommendAction action) {
        this.context = ctx;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    /**
     * The breakpoint and compile hooks do nothing, because this node keeps no debug or scope
     * state.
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
    public void invoke(Execution execution) {
        pushRecommendQuestion(execution);
    }


    /**
     * 任务流 问题推荐处理
     */
    private void pushRecommendQuestion(Execution execution) {
        log.info("<任务流问题推荐>开始");
        Boolean enable = action.getEnable();
        // When recommendation is disabled, the method returns before any trace log or push.
        if (!enable) {
            log.info("<任务流问题推荐>未开启问题推荐");
            return;
        }
        DataArea memory = execution.getMemory();
        // 获取用户提问内容
        String userInput = (String) memory.getProperty("VAR_VALUE_0.system.user_input");
        // 推荐问题数量
        int generateNum = action.getGenerateNum();
        // 获取推荐问题方式
        String generateWay = action.getGenerateWay();

        // 构造审计日志消息
        RecommendNodeMessage message = RecommendNodeMessage.buildMessageByAction(action);

        // generateNum only sizes the list here. The QA path adds every retrieval result, and the
        // LLM path adds every parsed question.
        List<Map<String, Object>> questionMapList = Lists.newArrayListWithExpectedSize(generateNum);
        // 处理响应
        long startMs = System.currentTimeMillis();
        // If generateWay matches neither constant, the list stays empty, so no trace log is saved
        // and nothing is pushed.
        if (StringUtils.equals(generateWay, READ_QA_REPO)) {
            // 问答库检索
            List<Long> repoIdList = action.getRepoIdList();
            Float similarity = action.getSimilarity();
            similarity = similarity == null ? DEFAULT_SIMILARITY : similarity;
            JSONArray resultJsonArr = requestKmService(userInput, repoIdList, similarity, generateNum);
            if (resultJsonArr != null && !resultJsonArr.isEmpty()) {
                for (int i = 0; i < resultJsonArr.size(); i++) {
                    JSONObject resultJsonObj = resultJsonArr.getJSONObject(i);
                    Map<String, Object> questionMap = new HashMap<>(16);
                    // The id joins the two strings without a separator. For example, chunkId "c7"
                    // and order "2" give "c7" + "2" = "c72".
                    questionMap.put("id", resultJsonObj.getString("chunkId") + resultJsonObj.getString("order"));
                    questionMap.put("sort", resultJsonObj.getIntValue("order"));
                    // Normally the chunk is a JSON object whose "Q" field holds the question. If
                    // reading it as an object throws, the raw chunk string is used as the
                    // question.
                    try {
                        JSONObject chunkJsonObj = resultJsonObj.getJSONObject("chunk");
                        String question = chunkJsonObj.getString("Q");
                        questionMap.put("question", question);
                    } catch (Exception e) {
                        // chunk内容不是json内容时，直接使用
                        String chunk = resultJsonObj.getString("chunk");
                        log.error("<任务流问题推荐>从AiKM服务返回结果的chunk中解析获取问题内容异常,直接使用chunk内容,chunk:[{}]", chunk, e);
                        questionMap.put("question", chunk);
                    }
                    questionMap.put("source", READ_QA_REPO);
                    questionMapList.add(questionMap);
                }
            } else {
                log.info("<任务流问题推荐>请求AiKM服务未获取到可推荐的问题");
            }
            // 保存审计日志
            Map<String, String> bizResult = Maps.newHashMapWithExpectedSize(1);
            // The trace log is saved even when retrieval found nothing. In that case the value is
            // the empty list's text "[]".
            bizResult.put("QA库检索到的问题", questionMapList.toString());
            saveTraceLog(context, gaiFlow, action, message, startMs, bizResult);
        } else if (StringUtils.equals(generateWay, GENERATE_BY_LLM)) {
            // 大模型生成
            String llmNumber = action.getLlmNumber();
            String userPrompt = action.getUserPrompt();

            // 获取任务流中所有 执行 过的 知识库节点处理 结果
            List<JSONArray> chunkList = getFlowAllRepoNodeOutput(gaiFlow.getActions(), memory);

            // In the LLM path, both a thrown error and an empty result return early, so neither a
            // trace log nor a push happens.
            List<String> questionList;
            try {
                questionList = getQuestionListByLlm(llmNumber, userPrompt, chunkList, userInput, generateNum);
            } catch (Exception e) {
                log.error("<任务流问题推荐>请求大模型获取推荐问题异常", e);
                return;
            }
            if (questionList == null || questionList.isEmpty()) {
                log.info("<任务流问题推荐>请求大模型未获取到可推荐的问题");
                return;
            }
            for (int i = 0; i < questionList.size(); i++) {
                Map<String, Object> questionMap = new HashMap<>(16);
                // The LLM path has no natural key, so each question gets a random long id. Sort is
                // the 1-based position in the parsed reply.
                questionMap.put("id", RandomUtils.nextLong());
                questionMap.put("sort", i + 1);
                questionMap.put("question", questionList.get(i));
                questionMap.put("source", GENERATE_BY_LLM);
                questionMapList.add(questionMap);
            }
            // 保存审计日志
            Map<String, String> bizResult = Maps.newHashMapWithExpectedSize(1);
            bizResult.put("大模型生成的问题", questionMapList.toString());
            saveTraceLog(context, gaiFlow, action, message, startMs, bizResult);
        }
        if (CollectionUtils.isNotEmpty(questionMapList)) {
            PushMsgService.pushRecommendQuestion(context, questionMapList);
        }
    }

    /**
     * 大模型生成推荐问题
     */
    private List<String> getQuestionListByLlm(String llmNumber, String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum) {
        // The model is called synchronously, so the reply is already in result.getData() under
        // "llmValue" when runHandler returns.
        Prompt prompt = buildPrompt(llmNumber);
        LLMMessage llmMessage = buildLlmMessage(userPrompt, chunkList, userInput, generateNum, prompt);
        Result result = HandlerFactory.runHandler(context, llmMessage);

        // A null result or a null error code skips parsing and returns null, which the caller
        // treats the same as no questions.
        if (result != null && result.getErrorCode() != null) {
            if (!StringUtils.equals(result.getErrorCode().getCode(), SUCCESS_CODE)) {
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果失败,返回结果:[{}]", JSON.toJSONString(result));
                throw new KDBizException("大模型生成推荐问题失败:" + result.getErrorCode().getMessage());
            }
            try {
                Map<String, String> llmResultData = result.getData();
                String llmValue = llmResultData.get("llmValue");
                return readXmlLlmValue(llmValue);
            } catch (KDBizException kdBizException) {
                throw kdBizException;
            } catch (Exception e) {
                log.error("<任务流问题推荐>大模型生成推荐问题,返回结果处理异常,返回结果:[{}]", JSON.toJSONString(result), e);
                throw new KDBizException("大模型生成推荐问题返回结果处理异常");
            }
        }
        log.error("<任务流问题推荐>大模型生成推荐问题,返回结果为空");
        return null;
    }

    /**
     * 获取XML结构中的问题内容
     */
    public static List<String> readXmlLlmValue(String xmlString) {
        // This cuts the first questions block out of surrounding text. For example,
        // "Sure:<questions><q1>A</q1></questions> ok" becomes "<q1>A</q1></questions> ok" after
        // the prefix. The prefix is added back, the text is cut before the suffix, and the suffix
        // is added again, giving "<questions><q1>A</q1></questions>". With no prefix in the reply,
        // substringAfter yields "", so the result is "<questions></questions>" and the list comes
        // back empty.
        String formatXmlStr = XML_PREFIX + StringUtils.substringAfter(xmlString, XML_PREFIX);
        formatXmlStr = StringUtils.substringBefore(formatXmlStr, XML_SUFFIX) + XML_SUFFIX;
        List<String> questionList = new ArrayList<>();
        try {
            // 创建DocumentBuilderFactory实例
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 设置安全处理特性
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            // 创建DocumentBuilder实例
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // 使用输入流读取XML字符串
            InputSource inputSource = new InputSource(new StringReader(formatXmlStr));
            // 解析XML文档
            Document doc = builder.parse(inputSource);

            // 获取questions元素下的所有子元素
            NodeList questions = doc.getElementsByTagName("questions").item(0).getChildNodes();

            // 遍历NodeList，提取每个问题的文本，仅考虑元素节点
            for (int i = 0; i < questions.getLength(); i++) {
                Node node = questions.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) { // 仅处理元素节点
                    Element element = (Element) node;
                    // Tag names such as q1 or q2 are not read. Questions keep document order, and
                    // each one's trimmed text content is used.
                    String questionText = element.getTextContent().trim();
                    questionList.add(questionText);
                }
            }

            return questionList;
        } catch (Exception e) {
            // Both the raw reply and the cut string are logged so a malformed reply can be
            // compared with what was parsed.
            log.error("<任务流问题推荐>大模型生成推荐问题,大模型返回XML格式结果解析异常,返回结果:[{}],格式化后:[{}]", xmlString, formatXmlStr, e);
            throw new KDBizException("大模型返回XML格式结果解析异常");
        }
    }

    private LLMMessage buildLlmMessage(String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum, Prompt prompt) {
        // 构造参数Map
        Set<String> chunkStrSet = new HashSet<>(20);
        for (JSONArray chunkJsonArr : chunkList) {
            for (int i = 0; i < chunkJsonArr.size(); i++) {
                JSONObject chunkJsonObj = chunkJsonArr.getJSONObject(i);
                String chunkStr = chunkJsonObj.getString("chunk");
                chunkStrSet.add(chunkStr);
            }
        }
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("userInput", userInput);
        paramMap.put("chunkList", chunkStrSet.toString());
        paramMap.put("generateNum", String.valueOf(generateNum));

        // 构造回调Message
        LLMParsedMessage callbackMessage = new LLMActionCallbackMessage();
        // The callback message carries the flow id and this node's id so the model call can be
        // tied back to this node.
        callbackMessage.setFlowId(gaiFlow.getId());
        callbackMessage.setNodeId(action.getId());
        // 构造LLMMessage
        LLMMessage llmMessage = new LLMMessage();
        // The action's own userPrompt is sent as the user input, while the fixed template goes in
        // as the prompt. sync is true and stream is false so runHandler returns the whole reply.
        llmMessage.setUserInput(userPrompt);
        llmMessage.setPrompt(prompt);
        llmMessage.setSync(true);
        llmMessage.setStream(false);
        llmMessage.setParamMap(paramMap);
        llmMessage.setCallbackMessage(callbackMessage);

        return llmMessage;
    }

    public static Prompt buildPrompt(String serviceNumber) {
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        // If no service is found for the number, an error is thrown before any model lookup.
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE, new Object[0]);
        }
        // When the service names no model, the service number itself is parsed as the model
        // number.
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isBlank(llmNumber)) {
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber), new Object[0]);
        }
        // 不应用AICC的配置
        Prompt prompt = new Prompt();
        prompt.setId(2002989110637102080L);
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(llm);
        // Remembercount 0 and reference false keep earlier conversation turns and references out
        // of the request, so the model sees only the filled template.
        prompt.setRemembercount(0);
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(PROMPT_TEMPLATE);
        prompt.setReference(false);
        return prompt;
    }


    /**
     * 获取任务流中所有 执行 过的 知识库节点处理 结果
     */
    private List<JSONArray> getFlowAllRepoNodeOutput(List<Action> actionList, DataArea memory) {
        // Every action in the flow is checked, including ones this run never reached. For node id
        // 5 the key is "VAR_VALUE_5.outputList", and a blank value means the node did not run.
        // Each array's elements must carry the "chunk" field that buildLlmMessage reads.
        List<JSONArray> chunkList = new ArrayList<>(20);
        for (Action action : actionList) {
            if (action instanceof RepoAction) {
                int repoNodeId = action.getId();
                String chunkOutput = (String) memory.getProperty("VAR_VALUE_" + repoNodeId + ".outputList");
                if (StringUtils.isBlank(chunkOutput)) {
                    // 流程未执行此节点
                    continue;
                }
                JSONArray chunkJsonArr = JSON.parseArray(chunkOutput);
                chunkList.add(chunkJsonArr);
            }
        }
        return chunkList;
    }

    /**
     * 调用 aikm服务，查询 用户输入的 问题 和 其相似的内容
     *
     * @return 检索结果，异常时返回 null
     */
    public static JSONArray requestKmService(String query, List<Long> repoIdList, float similarity, int topK) {
        try {
            // Retrieval uses the "Q_CONTENT_ONLY" mode with topK set to the requested question
            // count. Any exception is logged and turned into null, which the caller handles the
            // same as an empty result.
            return KmServiceHelper.retrieval(query, repoIdList, "Q_CONTENT_ONLY", topK, similarity, false, null);
        } catch (Exception e) {
            log.error("<任务流问题推荐>请求AiKM服务获取推荐问题异常", e);
            return null;
        }
    }

}
