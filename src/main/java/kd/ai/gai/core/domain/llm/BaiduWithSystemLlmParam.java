/*
 * Holds chat-model request options with a separate system text, a max_tokens limit, and BALANCE as
 * the no-argument preset. setLlmStyle is final and called from both constructors. It fills
 * temperature, top_p and penalty_score from a style preset or from parameter JSON, and reads the
 * token limit under either of two key names. getDefaultTypeParam builds matching descriptors whose
 * preset values equal what setLlmStyle assigns.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class BaiduWithSystemLlmParam extends LlmParam {

    /**
     * BALANCE preset: temperature 0.5, top_p 1, penalty_score 1.0, and max_tokens null.
     */
    public BaiduWithSystemLlmParam() {
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    public BaiduWithSystemLlmParam(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    private boolean stream = false;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    /**
     * Exposed as max_tokens by its getter and setter, even though setLlmStyle reads the
     * max_output_tokens key first when parsing input.
     */
    private Integer max_tokens;

    public JSONArray getFunctions() {
        return functions;
    }

    public void setFunctions(JSONArray functions) {
        this.functions = functions;
    }

    private JSONArray functions;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    private String user_id;

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private float temperature;
    private float top_p;
    private float penalty_score;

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

    public float getPenalty_score() {
        return penalty_score;
    }

    public void setPenalty_score(float penalty_score) {
        this.penalty_score = penalty_score;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    /**
     * Held apart from messages; in this class only setSystem assigns it.
     */
    private String system;

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            // A non-empty paramJson overrides llmStyle, and missing sampling keys get the
            // default-branch numbers 0.5, 1 and 1.0.
            temperature = floatOrDefault(paramObj, "temperature", 0.5f);
            top_p = floatOrDefault(paramObj, "top_p", 1f);
            penalty_score = floatOrDefault(paramObj, "penalty_score", 1.0f);
            // max_output_tokens wins when present; otherwise max_tokens is tried, and the limit is
            // null if neither key exists. For {"max_output_tokens":256,"max_tokens":512} the limit
            // is 256, and for {"max_tokens":512} it is 512.
            Integer maxTokens = paramObj.getInteger(maxTokensKey());
            max_tokens = maxTokens != null ? maxTokens : paramObj.getInteger("max_tokens");
        } else {
            // With paramJson empty, llmStyle must be non-null, or this switch throws
            // NullPointerException. PRECISION keeps top_p at 1 and only lowers temperature to 0.2.
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.8f;
                    top_p = 1f;
                    penalty_score = 2.0f;
                    break;
                case PRECISION:
                    temperature = 0.2f;
                    top_p = 1f;
                    penalty_score = 1.0f;
                    break;
                default:
                    temperature = 0.5f;
                    top_p = 1f;
                    penalty_score = 1.0f;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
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
        JSONObject penaltyScoreJson = new JSONObject();
        penaltyScoreJson.put("min", 1);
        penaltyScoreJson.put("max", 2);
        penaltyScoreJson.put("ranger", 3);
        penaltyScoreJson.put("desc", modelParamLang.PENALTY_SCORE_DESC);
        penaltyScoreJson.put("name", modelParamLang.PENALTY_SCORE_NAME);
        penaltyScoreJson.put("title", modelParamLang.PENALTY_SCORE_TITLE);
        // The preset values mirror setLlmStyle, and a style not listed leaves value absent.
        // top_p's value is a Double for CREATIVITY but an Integer for the other two presets, so
        // readers must accept any Number.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                topPJson.put("value", 1.0);
                penaltyScoreJson.put("value", 2.0);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.5);
                topPJson.put("value", 1);
                penaltyScoreJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.2);
                topPJson.put("value", 1);
                penaltyScoreJson.put("value", 1);
                break;
            default:
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("penalty_score", penaltyScoreJson);
        // Stores the key name "max_output_tokens", the first key setLlmStyle looks up, rather than
        // a descriptor.
        typeParam.put("max_tokens", maxTokensKey());

        return typeParam;
    }

    /**
     * Returns a constant, so calling it from setLlmStyle during construction does not depend on
     * field initialization order.
     */
    @Override
    public String maxTokensKey() {
        return "max_output_tokens";
    }
}
