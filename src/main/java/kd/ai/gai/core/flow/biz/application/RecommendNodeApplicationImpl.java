/*
 * Runs the question-recommendation node of a task flow. onApplicationInvoke reads the action's
 * settings, logs the built message as input and then takes one of two paths. The QA-repo path asks
 * the KM service and turns each hit into a question map. The model path gathers every visible repo
 * node's outputList, puts the deduplicated chunk texts into a prompt parameter map, runs the model
 * synchronously through HandlerFactory and parses the XML reply. Both paths build maps with id,
 * sort, question and source keys, which are logged as output and pushed only when the list is
 * non-empty.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RecommendNodeMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.flow.application.RecommendNodeApplication;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 问题推荐节点（参数模式）：按配置从问答库检索，或让大模型依据本次提问和流程中知识库节点的检索结果生成，
 * 把推荐问题推送给用户。节点没有出参，推荐结果记入节点日志。
 */
public class RecommendNodeApplicationImpl extends AbstractNodeApplication<RecommendAction> {

    private static final Log log = LogFactory.getLog(RecommendNodeApplicationImpl.class);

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
        // generateNum is the initial capacity of the lists below and also the count asked of the
        // KM service or the model; a negative value makes new ArrayList throw
        // IllegalArgumentException.
        int generateNum = action.getGenerateNum();
        String generateWay = action.getGenerateWay();

        // The message is built only for the node log; nothing below reads it.
        RecommendNodeMessage message = RecommendNodeMessage.buildMessageByAction(action);
        getLog(e).logInput("message", message);

        List<Map<String, Object>> questionMapList = new ArrayList<>(generateNum);
        // StringUtils.equals is null-safe, so a null generate way matches neither branch and the
        // empty list is kept.
        if (StringUtils.equals(generateWay, RecommendNodeApplication.READ_QA_REPO)) {
            questionMapList = readQaRepo(userInput, generateNum);
        } else if (StringUtils.equals(generateWay, RecommendNodeApplication.GENERATE_BY_LLM)) {
            // The repo outputs are gathered outside the try below, so an exception thrown while
            // reading them leaves this method.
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
                questionMap.put("source", RecommendNodeApplication.GENERATE_BY_LLM);
                questionMapList.add(questionMap);
            }
        }
        // The output is logged even when it is empty, so the node log shows an empty question list
        // when nothing was found.
        getLog(e).logOutput("questions", questionMapList);
        if (!questionMapList.isEmpty()) {
            PushMsgService.pushRecommendQuestion(context, questionMapList);
        }
    }

    /**
     * 问答库检索：问答对的问题（chunk 为 JSON 时取其 Q，否则用 chunk 原文）
     */
    private List<Map<String, Object>> readQaRepo(String userInput, int generateNum) {
        // An empty list, never null, is returned when the service finds nothing, so the caller's
        // isEmpty check is enough.
        List<Map<String, Object>> questionMapList = new ArrayList<>(generateNum);
        Float similarity = action.getSimilarity();
        // A null similarity falls back to RecommendNodeApplication.DEFAULT_SIMILARITY before the
        // request is made.
        similarity = similarity == null ? RecommendNodeApplication.DEFAULT_SIMILARITY : similarity;
        JSONArray resultJsonArr = RecommendNodeApplication.requestKmService(userInput, action.getRepoIdList(), similarity, generateNum);
        if (resultJsonArr == null || resultJsonArr.isEmpty()) {
            log.info("<任务流问题推荐>请求AiKM服务未获取到可推荐的问题");
            return questionMapList;
        }
        for (int i = 0; i < resultJsonArr.size(); i++) {
            // Each hit is expected to carry chunkId, order and chunk keys.
            JSONObject resultJsonObj = resultJsonArr.getJSONObject(i);
            Map<String, Object> questionMap = new HashMap<>(8);
            // The id joins the two strings: chunkId "123" and order "2" give "1232".
            questionMap.put("id", resultJsonObj.getString("chunkId") + resultJsonObj.getString("order"));
            // fastjson's getIntValue gives 0 when order is missing, so such hits sort first.
            questionMap.put("sort", resultJsonObj.getIntValue("order"));
            try {
                // If chunk is a string, fastjson parses it as JSON, and text that is not JSON
                // throws into the fallback below. A null chunk makes the next line throw
                // NullPointerException, which leads to the same fallback and a null question. A
                // JSON chunk without a Q key gives a null question.
                JSONObject chunkJsonObj = resultJsonObj.getJSONObject("chunk");
                questionMap.put("question", chunkJsonObj.getString("Q"));
            } catch (Exception ex) {
                String chunk = resultJsonObj.getString("chunk");
                log.error("<任务流问题推荐>从AiKM服务返回结果的chunk中解析获取问题内容异常,直接使用chunk内容,chunk:[{}]", chunk, ex);
                questionMap.put("question", chunk);
            }
            questionMap.put("source", RecommendNodeApplication.READ_QA_REPO);
            questionMapList.add(questionMap);
        }
        return questionMapList;
    }

    /**
     * 大模型生成推荐问题。A failed model result throws; a missing result gives null.
     */
    private List<String> getQuestionListByLlm(String llmNumber, String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum) {
        // The prompt is chosen by llmNumber; the template's placeholders are filled from the
        // paramMap built in buildLlmMessage.
        Prompt prompt = RecommendNodeApplication.buildPrompt(llmNumber);
        LLMMessage llmMessage = buildLlmMessage(userPrompt, chunkList, userInput, generateNum, prompt);
        // The call blocks until the model answers, because buildLlmMessage sets sync to true.
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // A result without an error code is treated like no result at all: null is returned, and
        // the caller logs it and pushes nothing.
        if (result == null || result.getErrorCode() == null) {
            log.error("<任务流问题推荐>大模型生成推荐问题,返回结果为空");
            return null;
        }
        // Any code other than SUCCESS_CODE throws KDBizException with the model's message, and
        // onApplicationInvoke catches it.
        if (!StringUtils.equals(result.getErrorCode().getCode(), RecommendNodeApplication.SUCCESS_CODE)) {
            log.error("<任务流问题推荐>大模型生成推荐问题,返回结果失败,返回结果:[{}]", JSON.toJSONString(result));
            throw new KDBizException("大模型生成推荐问题失败:" + result.getErrorCode().getMessage());
        }
        // A result with no data map passes null on to readXmlLlmValue.
        String llmValue = result.getData() == null ? null : result.getData().get("llmValue");
        return RecommendNodeApplication.readXmlLlmValue(llmValue);
    }

    private LLMMessage buildLlmMessage(String userPrompt, List<JSONArray> chunkList, String userInput, int generateNum, Prompt prompt) {
        // LinkedHashSet drops a chunk text returned by more than one repo node and keeps the order
        // in which texts were first seen.
        Set<String> chunkStrSet = new LinkedHashSet<>(20);
        for (JSONArray chunkJsonArr : chunkList) {
            for (int i = 0; i < chunkJsonArr.size(); i++) {
                Object item = chunkJsonArr.get(i);
                // A JSONObject item contributes its chunk field and any other item its string
                // form; the null check below drops objects that have no chunk key.
                String chunkStr = item instanceof JSONObject ? ((JSONObject) item).getString("chunk") : String.valueOf(item);
                if (chunkStr != null) {
                    chunkStrSet.add(chunkStr);
                }
            }
        }
        // These keys must match the {{...}} placeholders in RecommendNodeApplication.PROMPT_TEMPLATE.
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("userInput", userInput);
        // The set's toString joins the texts in brackets, so chunks "a" and "b" reach the template
        // as "[a, b]".
        paramMap.put("chunkList", chunkStrSet.toString());
        paramMap.put("generateNum", String.valueOf(generateNum));

        LLMActionCallbackMessage callbackMessage = new LLMActionCallbackMessage();
        // Flow, node and chat session ids let the model callback be traced back to this node run.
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

    /**
     * 任务流中已执行的知识库节点的检索结果（各节点出参 outputList）。A repo node that has not run,
     * or whose variables are not visible from here (inside a loop or batch block), is skipped.
     */
    private List<JSONArray> getFlowAllRepoNodeOutput(Execution e) {
        // Each element is one repo node's non-empty outputList, kept in the order of
        // gaiFlow.getActions().
        List<JSONArray> chunkList = new ArrayList<>(20);
        List<Action> actions = gaiFlow.getActions();
        // A flow with no action list gives an empty list, and the prompt then gets an empty chunk
        // list.
        if (actions == null) {
            return chunkList;
        }
        for (Action flowAction : actions) {
            // Only RepoAction nodes are read; other nodes' outputs never reach the prompt.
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
            // A String output is parsed as JSON text and any other object is converted with
            // JSON.toJSON. JSON.parse throws on a string that is not JSON, and nothing in this
            // method catches that.
            Object json = output instanceof String ? JSON.parse((String) output) : JSON.toJSON(output);
            // A JSON object or an empty array is skipped, so only arrays with items are kept.
            if (json instanceof JSONArray && !((JSONArray) json).isEmpty()) {
                chunkList.add((JSONArray) json);
            }
        }
        return chunkList;
    }
}
