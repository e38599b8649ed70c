/*
 * Relays a prompt to a language model through the aicc business service. It resolves the requested
 * service number to a model and refuses any model without an executor, except the two embedding
 * services. For three Moonshot variants it fills in the model name, then calls syncService and
 * wraps either the result or the error message in a BaseResult.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.entity.LLMTransferRequestBizParams;
import kd.ai.gai.core.agent.entity.ModelName;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * llm中转服务
 */
public class GaiLLMTransferService {

    private static Log logger = LogFactory.getLog(GaiLLMTransferService.class);

    /**
     * llm中转调用
     */
    public static BaseResult llmPromptRequest(LLMTransferRequestBizParams llmParams) {
        String serviceNum = llmParams.getLlm();
        // getService maps the service number to a map whose "llm" entry names the model;
        // AZURE_GPT_40 uses its own number instead.
        Map<String, String> serviceResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai",
                "aicc", "AiccService",
                "getService", new Object[]{serviceNum});
        String llmNumber = serviceResult.get("llm");
        if (serviceNum.equals("AZURE_GPT_40")) {
            llmNumber = serviceNum;
        }
        LLM llm = LLM.parse(llmNumber);
        LlmService helper = null;
        Boolean isEmbedding = false;
        // Embedding services skip the executor lookup; helper is only checked for null as a
        // support test.
        if (!serviceNum.equals("AZURE_EMBEDDING_ADA_002") && !serviceNum.equals("BAIDU_EMBEDDING_BGE_LARGE_ZH")) {
            helper = LlmServiceFactory.getExecutor(llm, false);
        } else {
            isEmbedding = true;
        }
        JSONObject llmParamJson = llmParams.getLlmParam();
        // 创建一个新的Map<String, String>对象
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("isEncrypt", "false");
        if (helper == null && !isEmbedding) {
            return BaseResult.fail("暂不支持该模型");
        }
        // When parse yields no LLM, the parameters are sent unchanged.
        if (llm != null) {
            paramHandle(llm, llmParamJson);
        }
        logger.info("GaiLLMTransferService param:  {}", llmParamJson.toJSONString());
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "syncService", new Object[]{contextMap, serviceNum, llmParamJson.toJSONString()});
        String content = "";
        String errorCode = result.get("errorCode");
        // Success is determined only by errorCode matching Errors.OK; in every other case the
        // service's message is returned as a failure.
        if (Errors.OK.getCode().equals(errorCode)) {
            content = result.get("result");
            logger.info("GaiLLMTransferService result: {}", content);
            return new BaseResult(content);
        }
        content = result.get("message");
        logger.error("GaiLLMTransferService error: {}", content);
        return BaseResult.fail(content);
    }

    /**
     * Overwrites "model" in the caller's JSON in place for the three Moonshot numbers and leaves
     * other models untouched.
     */
    private static void paramHandle(LLM llm, JSONObject paramJson) {
        String model = "";
        switch (llm.getNumber()) {
            case "MOONSHOT_V1_8K":
                model = ModelName.MOONSHOT_V1_8K.getModelName();
                break;
            case "MOONSHOT_V1_32K":
                model = ModelName.MOONSHOT_V1_32K.getModelName();
                break;
            case "MOONSHOT_V1_128K":
                model = ModelName.MOONSHOT_V1_128K.getModelName();
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(model)) {
            paramJson.put("model", model);
        }
    }

}
