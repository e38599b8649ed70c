package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 问题推荐节点（参数模式）：按配置从问答库检索，或让大模型依据本次提问和流程中知识库节点的检索结果生成，
 * 把推荐问题推送给用户。节点没有出参，推荐结果记入节点日志。
 */
public class RecommendNodeApplicationImpl extends AbstractNodeApplication<RecommendAction> {

    private static final Log log = LogFactory.getLog(RecommendNodeApplicationImpl.class);

    /**
     * 问答库检索
     */
    private static final String READ_QA_REPO = RecommendAction.GenerateWay.QA.getValue();
    /**
     * 大语言模型生成
     */
    private static final String GENERATE_BY_LLM = RecommendAction.GenerateWay.LLM.getValue();

    private static final String SUCCESS_CODE = "0";

    private static final String XML_PREFIX = "<questions>";
    private static final String XML_SUFFIX = "</questions>";

    /**
     * The sample XML fixes the tag names that readXmlLlmValue cuts on.
     */
    private static final String PROMPT_TEMPLATE =
            "##请根据用户本次的提问: {{userInput}} ,以及回答用户提问时用到的知识: {{chunkList}} 来生成{{generateNum}}个用户最想问且根据知识你可以回答的问题\n"
                    + "##要求:返回的问题格式如下示例中的XML格式\n"
                    + "##返回问题示例\n"
                    + XML_PREFIX + "\n"
                    + "    <q1>问题1</q1>\n"
                    + "    <q2>问题2</q2>\n"
                    + "    <q3>问题3</q3>\n"
                    + XML_SUFFIX;

    private static final Float DEFAULT_SIMILARITY = 0.3F;

    /**
     * 全局提示词ID，模板生成的提示词都挂在它下面
     */
    private static final long GLOBAL_PROMPT_ID = 2002989110637102080L;

    /**
     * Output parameter of a repo node that holds its retrieval items
     */
    private static final String REPO_OUTPUT_LIST = "outputList";

    public RecommendNodeApplicationImpl(Context context, Flow gaiFlow, RecommendAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * Does nothing when recommendation is off (getEnable() must not be null). An unknown generate
     * way finds no questions, and nothing is pushed.
     */
    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("<任务流问题推荐>开始");
        if (!action.getEnable()) {
            log.info("<任务流问题推荐>未开启问题推荐");
            return;
        }
        String userInput = getUserInput(e);
        int generateNum = action.getGenerateNum();
        String generateWay = action.getGenerateWay();

        RecommendNodeMessage message = RecommendNodeMessage.buildMessageByAction(action);
        getLog(e).logInput("message", message);

        List<Map<String, Object>> questionMapList = new ArrayList<>(generateNum);
        if (StringUtils.equals(generateWay, READ_QA_REPO)) {
            questionMapList = readQaRepo(userInput, generateNum);
        } else if (StringUtils.equals(generateWay, GENERATE_BY_LLM)) {
            List<JSONArray> chunkList = getFlowAllRepoNodeOutput(e);
            List<String> questionList;
            try {
                questionList = getQuestionListByLlm(action.getLlmNumber(), action.getUserPrompt(), chunkList, userInput, generateNum);
            } catch (Exception ex) {
                // A failed model call recommends nothing; the flow goes on.
                log.error("<任务流问题推荐>请求大模型获取推荐问题异常", ex);
                return;
            }
            if (questionList == null || questionList.isEmpty()) {
                log.info("<任务流问题推荐>请求大模型未获取到可推荐的问题");
                return;
            }
            for (int i = 0; i < questionList.size(); i++) {
                Map<String, Object> questionMap = new HashMap<>(8);
                // Generated questions have no source id, so a random long is used; sort is the
                // 1-based position in the reply.
                questionMap.put("id", RandomUtils.nextLong());
                questionMap.put("sort", i + 1);
                questionMap.put("question", questionList.get(i));
                questionMap.put("source", GENERATE_BY_LLM);
                questionMapList.add(questionMap);
            }
        }
        getLog(e).logOutput("questions", questionMapList);
        if (!questionMapList.isEmpty()) {
            PushMsgService.pushRecommendQuestion(context, questionMapList);
        }
    }

    /**
     * 问答库检索：问答对的问题（chunk 为 JSON 时取其 Q，否则用 chunk 原文）
     */
    private List<Map<String, Object>> readQaRepo(String userInput, int generateNum) {
        List<Map<String, Object>> questionMapList = new ArrayList<>(generateNum);
        Float similarity = action.getSimilarity();
        similarity = similarity == null ? DEFAULT_SIMILARITY : similarity;
        JSONArray resultJsonArr = requestKmService(userInput, action.getRepoIdList(), similarity, generateNum);
        if (resultJsonArr == null || resultJsonArr.isEmpty()) {
            log.info("<任务流问题推荐>请求AiKM服务未获取到可推荐的问题");
            return questionMapList;
        }
        for (int i = 0; i < resultJsonArr.size(); i++) {
            JSONObject resultJsonObj = resultJsonArr.getJSONObject(i);
            Map<String, Object> questionMap = new HashMap<>(8);
            // The id joins the two strings: chunkId "123" and order "2" give "1232".
            questionMap.put("id", resultJsonObj.getString("chunkId") + resultJsonObj.getString("order"));
            questionMap.put("sort", resultJsonObj.getIntValue("order"));
            try {
                JSONObject chunkJsonObj = resultJsonObj.getJSONObject("chunk");
                questionMap.put("question", chunkJsonObj.getString("Q"));
            } catch (Exception ex) {
                String chunk = resultJsonObj.getString("chunk");
                log.error("<任务流问题推荐>从AiKM服务返回结果的chunk中解析获取问题内容异常,直接使用chunk内容,chunk:[{}]", chunk, ex);
                questionMap.put("question", chunk);
            }
            questionMap.put("source", READ_QA_REPO);
            questionMapList.add(questionMap);
        }
        return questionMapList;
    }

    /**
     * 大模型生成推荐问题。A failed model result throws; a missing result gives null.
     */
    private List<String> getQuestionListByLlm(String llmNumber, String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum) {
        Prompt prompt = buildPrompt(llmNumber);
        LLMMessage llmMessage = buildLlmMessage(userPrompt, chunkList, userInput, generateNum, prompt);
        Result result = HandlerFactory.runHandler(context, llmMessage);
        if (result == null || result.getErrorCode() == null) {
            log.error("<任务流问题推荐>大模型生成推荐问题,返回结果为空");
            return null;
        }
        if (!StringUtils.equals(result.getErrorCode().getCode(), SUCCESS_CODE)) {
            log.error("<任务流问题推荐>大模型生成推荐问题,返回结果失败,返回结果:[{}]", JSON.toJSONString(result));
            throw new KDBizException("大模型生成推荐问题失败:" + result.getErrorCode().getMessage());
        }
        String llmValue = result.getData() == null ? null : result.getData().get("llmValue");
        return readXmlLlmValue(llmValue);
    }

    /**
     * 获取XML结构中的问题内容：取第一个 &lt;questions&gt; 与 &lt;/questions&gt; 之间每个子元素的文本，
     * 例如 "好的:&lt;questions&gt;&lt;q1&gt;A&lt;/q1&gt;&lt;/questions&gt;" 得 [A]。DOCTYPE 与外部实体不解析。
     */
    List<String> readXmlLlmValue(String xmlString) {
        String formatXmlStr = XML_PREFIX + StringUtils.substringAfter(xmlString, XML_PREFIX);
        formatXmlStr = StringUtils.substringBefore(formatXmlStr, XML_SUFFIX) + XML_SUFFIX;
        List<String> questionList = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(formatXmlStr)));
            NodeList questions = doc.getElementsByTagName("questions").item(0).getChildNodes();
            for (int i = 0; i < questions.getLength(); i++) {
                Node node = questions.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    questionList.add(((Element) node).getTextContent().trim());
                }
            }
            return questionList;
        } catch (Exception ex) {
            log.error("<任务流问题推荐>大模型生成推荐问题,大模型返回XML格式结果解析异常,返回结果:[{}],格式化后:[{}]", xmlString, formatXmlStr, ex);
            throw new KDBizException("大模型返回XML格式结果解析异常");
        }
    }

    private LLMMessage buildLlmMessage(String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum, Prompt prompt) {
        Set<String> chunkStrSet = new LinkedHashSet<>(20);
        for (JSONArray chunkJsonArr : chunkList) {
            for (int i = 0; i < chunkJsonArr.size(); i++) {
                Object item = chunkJsonArr.get(i);
                String chunkStr = item instanceof JSONObject ? ((JSONObject) item).getString("chunk") : String.valueOf(item);
                if (chunkStr != null) {
                    chunkStrSet.add(chunkStr);
                }
            }
        }
        // These keys must match the {{...}} placeholders in PROMPT_TEMPLATE.
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("userInput", userInput);
        paramMap.put("chunkList", chunkStrSet.toString());
        paramMap.put("generateNum", String.valueOf(generateNum));

        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        callbackMessage.setFlowId(gaiFlow.getId());
        callbackMessage.setNodeId(action.getId());
        callbackMessage.setChatSessionId(context.getChatSessionId());

        LLMMessage llmMessage = new LLMMessage();
        // The node's user prompt goes as user input; the user's question reaches the model through
        // the template.
        llmMessage.setUserInput(userPrompt);
        llmMessage.setPrompt(prompt);
        // Synchronous and not streamed, so the result data holds the whole reply under llmValue.
        llmMessage.setSync(true);
        llmMessage.setStream(false);
        llmMessage.setParamMap(paramMap);
        llmMessage.setCallbackMessage(callbackMessage);
        return llmMessage;
    }

    private Prompt buildPrompt(String serviceNumber) {
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE);
        }
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isBlank(llmNumber)) {
            // When the service names no model, the service number itself is parsed as the model.
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }
        Prompt prompt = new Prompt();
        prompt.setId(GLOBAL_PROMPT_ID);
        prompt.setServiceNumber(serviceNumber);
        prompt.setLlm(llm);
        prompt.setRemembercount(0);
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(PROMPT_TEMPLATE);
        prompt.setReference(false);
        return prompt;
    }

    /**
     * 任务流中已执行的知识库节点的检索结果（各节点出参 outputList）。A repo node that has not run,
     * or whose variables are not visible from here (inside a loop or batch block), is skipped.
     */
    private List<JSONArray> getFlowAllRepoNodeOutput(Execution e) {
        List<JSONArray> chunkList = new ArrayList<>(20);
        List<Action> actions = gaiFlow.getActions();
        if (actions == null) {
            return chunkList;
        }
        for (Action flowAction : actions) {
            if (!(flowAction instanceof RepoAction)) {
                continue;
            }
            Object output;
            try {
                output = getParamManager().getParamValue(e, flowAction.getId(), REPO_OUTPUT_LIST, ParamDirection.OUTPUT);
            } catch (RuntimeException ex) {
                log.info("<任务流问题推荐>知识库节点{}的检索结果不可见:{}", flowAction.getId(), ex.getMessage());
                continue;
            }
            if (output == null) {
                continue;
            }
            Object json = output instanceof String ? JSON.parse((String) output) : JSON.toJSON(output);
            if (json instanceof JSONArray && !((JSONArray) json).isEmpty()) {
                chunkList.add((JSONArray) json);
            }
        }
        return chunkList;
    }

    /**
     * 调用 aikm服务，查询与用户提问相似的问答；异常时返回 null
     */
    private JSONArray requestKmService(String query, List<Long> repoIdList, float similarity, int topK) {
        try {
            return KmServiceHelper.retrieval(query, repoIdList, "Q_CONTENT_ONLY", topK, similarity, false, null);
        } catch (Exception ex) {
            log.error("<任务流问题推荐>请求AiKM服务获取推荐问题异常", ex);
            return null;
        }
    }
}
