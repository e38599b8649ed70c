/*
 * Adapts the Azure35Service chat flow for DeepSeek V3 by swapping in its own sampling parameters.
 * buildPrompt first calls the buildParam override below, so the caller's custom JSON or style
 * preset decides temperature, top_p and both penalties. It then copies the stream flag and user
 * onto that result. Message assembly and the input token total come from the inherited
 * addHistoryMessage, which receives a new empty list and the final flag true.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc: buildParam某些参数可以外部传入
 */
public class DeepSeekV3Service extends Azure35Service {

    private static final Log logger = LogFactory.getLog(DeepSeekV3Service.class);
    public DeepSeekV3Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }


    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        String user = promptBuildParam.getUser();
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        // Resolves to the override in this class, so custom JSON takes precedence over the style
        // here as well.
        AzureLlmParam azureGptParam = buildParam(promptBuildParam.getLlmStyle(), customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The int returned is stored as the input token figure, and the same list object passed in
        // is then set as the request messages.
        int tokenCount = addHistoryMessage(reference, systemPromptTemplate, variableMap, history, chunkList, userInput, list, true);
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    /**
     * Custom JSON and the style presets exclude each other. With non-empty paramJson the presets
     * are never applied, and any of the four keys it lacks takes the default-style value. With empty
     * or null paramJson, llmStyle must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String paramJson) {
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        if (StringUtils.isNotEmpty(paramJson)){
            // parseObject throws on text that is not valid JSON, so malformed custom JSON fails
            // the whole build rather than falling back to a style preset.
            JSONObject paramObj = JSON.parseObject(paramJson);
            azureLlmParam.setTemperature(LlmParam.floatOrDefault(paramObj, "temperature", 0.5f));
            azureLlmParam.setTop_p(LlmParam.floatOrDefault(paramObj, "top_p", 0.95f));
            azureLlmParam.setPresence_penalty(LlmParam.floatOrDefault(paramObj, "presence_penalty", 0f));
            azureLlmParam.setFrequency_penalty(LlmParam.floatOrDefault(paramObj, "frequency_penalty", 0f));
        }else {
            // Example: CREATIVITY gives temperature 0.8, top_p 0.9 and 0.1 for both penalties,
            // while PRECISION drops temperature to 0 and keeps top_p at 0.95.
            switch (llmStyle) {
                case CREATIVITY:
                    azureLlmParam.setTemperature(0.8f);
                    azureLlmParam.setTop_p(0.9f);
                    azureLlmParam.setPresence_penalty(0.1f);
                    azureLlmParam.setFrequency_penalty(0.1f);
                    break;
                case PRECISION:
                    azureLlmParam.setTemperature(0.0f);
                    azureLlmParam.setTop_p(0.95f);
                    azureLlmParam.setPresence_penalty(0.0f);
                    azureLlmParam.setFrequency_penalty(0.0f);
                    break;
                // Catches every LlmStyle constant not named above, so a newly added constant gets
                // these values until it has its own case.
                default:
                    azureLlmParam.setTemperature(0.5f);
                    azureLlmParam.setTop_p(0.95f);
                    azureLlmParam.setPresence_penalty(0.0f);
                    azureLlmParam.setFrequency_penalty(0.0f);
                    break;
            }
        }
        return azureLlmParam;

    }

}
