/*
 * Builds the request body for Bedrock's Claude 2 text completion. It follows the same flow as the
 * Messages variant: the constructors call setLlmStyle to fill the sampling values from custom JSON
 * or a style preset, getDefaultTypeParam describes those values, and toString yields the JSON. It
 * differs in carrying one prompt string and in naming the token limit max_tokens_to_sample, the
 * name that maxTokensKey reports.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Request body of the Claude 2 text completion call on AWS Bedrock: one prompt in the
 * Human/Assistant turn format, the sampling values and max_tokens_to_sample.
 */
public class AwsClaude2Param extends LlmParam {
    private static final int DEFAULT_MAX_TOKENS = 2048;

    @MaskingField
    private String prompt;
    /**
     * temperature and top_p are primitives that every constructor assigns, so they are never left
     * unset.
     */
    private float temperature;
    private float top_p;
    /**
     * Required by the API, so it keeps a default when the custom parameters carry no max_tokens.
     */
    private Integer max_tokens_to_sample = DEFAULT_MAX_TOKENS;

    public AwsClaude2Param() {
        // A null JSON fails isNotEmpty, so this constructor gets the BALANCE preset: temperature
        // 0.5 and top_p 1.
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    public AwsClaude2Param(LlmStyle llmStyle, String paramJson) {
        // Whenever paramJson is non-empty it wins, and llmStyle is not consulted at all.
        setLlmStyle(llmStyle, paramJson);
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public Integer getMax_tokens_to_sample() {
        return max_tokens_to_sample;
    }

    public void setMax_tokens_to_sample(Integer max_tokens_to_sample) {
        this.max_tokens_to_sample = max_tokens_to_sample;
    }

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            temperature = floatOrDefault(paramObj, "temperature", 0.5f);
            top_p = floatOrDefault(paramObj, "top_p", 1f);
            // The key from maxTokensKey() is tried first, then "max_tokens".
            // {"max_tokens_to_sample":500,"max_tokens":900} gives 500, {"max_tokens":900} gives
            // 900, and with neither key the field keeps 2048.
            Integer maxTokens = paramObj.getInteger(maxTokensKey());
            if (maxTokens == null) {
                maxTokens = paramObj.getInteger("max_tokens");
            }
            if (maxTokens != null) {
                max_tokens_to_sample = maxTokens;
            }
        } else {
            // The same presets as in the Messages class apply. llmStyle must be non-null, because
            // a switch on a null enum throws NullPointerException.
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.8f;
                    top_p = 1f;
                    break;
                case PRECISION:
                    temperature = 0.2f;
                    top_p = 1f;
                    break;
                default:
                    temperature = 0.5f;
                    top_p = 1f;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // The ordered JSONObject keeps the temperature, top_p, max_tokens entry order.
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
        temperatureJson.put("ranger", 1);
        temperatureJson.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name", modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title", modelParamLang.TEMPERATURE_TITLE);
        JSONObject topPJson = new JSONObject();
        topPJson.put("min", 0);
        topPJson.put("max", 1);
        topPJson.put("ranger", 3);
        topPJson.put("desc", modelParamLang.TOP_P_DESC);
        topPJson.put("name", modelParamLang.TOP_P_NAME);
        topPJson.put("title", modelParamLang.TOP_P_TITLE);
        // The same presets as setLlmStyle; other styles get no "value".
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                topPJson.put("value", 1);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.5);
                topPJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.2);
                topPJson.put("value", 1);
                break;
            default:
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        // Because maxTokensKey is overridden, this entry carries "max_tokens_to_sample", the field
        // name used in the body.
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

    @Override
    public String maxTokensKey() {
        return "max_tokens_to_sample";
    }

    @Override
    public String toString() {
        // fastjson names keys after the getters, so the output includes prompt, temperature, top_p
        // and max_tokens_to_sample.
        return JSON.toJSONString(this);
    }
}
