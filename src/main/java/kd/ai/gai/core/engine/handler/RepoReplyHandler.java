/*
 * Answers from retrieved knowledge-base chunks by building an LLM request and handing it to
 * HandlerFactory. The configured service number is resolved to an LLM. The Prompt gets the system
 * prompt and the ids of every chunk found in the variable map. The user prompt has its {{key}}
 * placeholders filled from the same map. The chunk lists, reduced to id and text, are attached as
 * parameters. A callback message carrying the flow, node, page and session ids travels inside the
 * LLMMessage, and callback forwards the model's reply to LLMActionHandler.doCallback.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@Deprecated
public class RepoReplyHandler implements IMessageHandler<RepoReplyMessage>, IActionCallBack<RepoReplyCallbackMessage> {
    private static final Log log = LogFactory.getLog(RepoReplyHandler.class);

    /**
     * 处理知识库内容生成回答
     * 1. 查询服务对应的大模型
     * 2. 填充用户提示词模板中的占位符
     * 3. 调用 chat --> HandlerFactory.runHandler(ctx, llmMessage);
     */
    @Override
    public Result process(Context context, RepoReplyMessage message) {
        log.info("RepoReplyHandler process");
        // 服务编号
        RepoReplyConfig repoReplyConfig = message.getRepoReplyConfig();
        // The config's llm field holds an AICC service number; the model number is resolved from
        // it below.
        String serviceNumber = repoReplyConfig.getLlm();

        // 流回调消息载体
        RepoReplyCallbackMessage repoReplyCallbackMessage = new RepoReplyCallbackMessage();
        // 解析输出
        repoReplyCallbackMessage.setParseOutput(false);
        // The ids are copied from the node message and the context into the callback message,
        // which goes with the LLMMessage to the handler.
        repoReplyCallbackMessage.setFlowId(message.getFlowId());
        repoReplyCallbackMessage.setNodeId(message.getNodeId());
        repoReplyCallbackMessage.setPageId(context.getAssistantPageId());
        repoReplyCallbackMessage.setChatSessionId(context.getChatSessionId());
        repoReplyCallbackMessage.setGlobalSessionId(context.getGlobalSessionId());
        repoReplyCallbackMessage.setShowMessage(repoReplyConfig.isShowMessage());

        // llm 消息载体
        LLMMessage llmMessage = new LLMMessage();
        llmMessage.setCallbackMessage(repoReplyCallbackMessage);

        // 变量处理
        Map<String, String> varMap = repoReplyConfig.getVarMap();

        // 提示词
        Prompt prompt = new Prompt();
        prompt.setId(-1L);
        // 服务编号
        prompt.setServiceNumber(serviceNumber);
        // 服务查询
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        // An unknown service returns NO_AICC_SERVICE without calling any model.
        if (service == null || service.isEmpty()) {
            return new Result(Errors.NO_AICC_SERVICE);
        }

        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            // If the service has no "llm" value, the service number itself is parsed as the model
            // number: a service "X" with an empty llm field leads to LLM.parse("X").
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            // A model number that LLM.parse does not recognise is reported in the error result.
            return new Result(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }

        prompt.setLlm(llm);
        // No conversation history is remembered, and the style is always precision, whatever the
        // config says.
        prompt.setRemembercount(0);
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setPrompt(repoReplyConfig.getSysPrompt());
        prompt.setReference(repoReplyConfig.isReference());
        prompt.setChunkIdList(chunkList2IdList(varMap));

        // 用户提示词
        String userPrompt = repoReplyConfig.getUserPrompt();
        String filledUserPrompt = fillVariable(userPrompt, varMap);
        llmMessage.setUserInput(filledUserPrompt);
        llmMessage.setPrompt(prompt);
        // 是否流式
        llmMessage.setStream(message.isStream());
        llmMessage.setParamMap(chunkList2LLMList(varMap));

        // The callback flag is set on whatever result runHandler returns, including error results.
        Result result = HandlerFactory.runHandler(context, llmMessage);
        // 标记为回调
        result.setCallback(true);
        return result;
    }

    /**
     * Turns each chunk variable into a JSON list of Chunks4LLMItem holding only chunkId and chunk.
     * Keys that contain "question" anywhere, such as "user_question", and empty values are
     * skipped. An empty array becomes "[]". Any parse failure, including an element that is not an
     * object, throws KDBizException and stops the whole conversion. A null or empty map gives an
     * empty map.
     */
    public Map<String, String> chunkList2LLMList(Map<String, String> chunkMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultMap;
        }
        chunkMap.forEach((key, value) -> {
            if (!key.contains("question") && !StringUtils.isEmpty(value)) {
                try {
                    JSONArray chunkJson = JSON.parseArray(value);
                    List<Chunks4LLMItem> varItem = new ArrayList<>();
                    if (chunkJson != null && !chunkJson.isEmpty()) {
                        for (int i = 0; i < chunkJson.size(); i++) {
                            JSONObject item = chunkJson.getJSONObject(i);
                            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(item.getLong("chunkId"), item.getString("chunk"));
                            varItem.add(chunks4LLMItem);
                        }
                    }
                    resultMap.put(key, JSON.toJSONString(varItem));
                } catch (Exception e) {
                    log.error("知识库召回内容进行json解析异常，{}", value);
                    throw new KDBizException(Errors.repoJsonDataError(value), new Object[0]);
                }
            }
        });
        return resultMap;
    }

    /**
     * Flattens the chunkId of every element of every non-question variable into one list. The
     * order follows the map's iteration order, duplicates are kept, and an element with no chunkId
     * adds null. Bad JSON throws KDBizException as in chunkList2LLMList.
     */
    public List<Long> chunkList2IdList(Map<String, String> chunkMap) {
        List<Long> resultArr = new ArrayList<>();
        if (chunkMap == null || chunkMap.isEmpty()) {
            return resultArr;
        }
        chunkMap.forEach((key, value) -> {
            if (!key.contains("question") && !StringUtils.isEmpty(value)) {
                try {
                    JSONArray chunkJson = JSON.parseArray(value);
                    if (chunkJson != null && !chunkJson.isEmpty()) {
                        for (int i = 0; i < chunkJson.size(); i++) {
                            JSONObject item = chunkJson.getJSONObject(i);
                            resultArr.add(item.getLong("chunkId"));
                        }
                    }
                } catch (Exception e) {
                    log.error("知识库召回内容进行json解析异常，{}", value);
                    throw new KDBizException(Errors.repoJsonDataError(value), new Object[0]);
                }
            }
        });
        return resultArr;
    }

    @Override
    public void callback(RepoReplyCallbackMessage callbackMessage) {
        log.info("RepoReplyHandler callback");
        // Reply handling is fully delegated to LLMActionHandler.
        LLMActionHandler.doCallback(callbackMessage);
    }

    /**
     * Replaces every "{{key}}" with its value, one map entry at a time. For example, "Q: {{q}}"
     * with q="why" gives "Q: why". A blank template or an empty map returns the template
     * unchanged. A null value leaves its placeholder in place, because commons-lang replace
     * ignores a null replacement. Because replacement runs in map order, a value that itself
     * contains "{{other}}" may be filled by a later entry.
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
