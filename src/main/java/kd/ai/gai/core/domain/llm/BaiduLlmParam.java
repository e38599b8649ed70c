/*
 * Holds the request options for a chat-model call that uses temperature, top_p and a single
 * penalty_score, plus flags for streaming, search and trace and a function list. Both constructors
 * pass through the final setLlmStyle, which takes values either from a style preset or from a
 * parameter JSON string. The no-argument constructor uses PRECISION. getDefaultTypeParam exposes
 * the same three values as descriptors, and maxTokensKey names the token-limit key that both
 * methods use.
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

public class BaiduLlmParam extends LlmParam {

    /**
     * PRECISION preset: temperature 0.01, top_p 0, penalty_score 1.0, and max_output_tokens null.
     */
    public BaiduLlmParam() {
        setLlmStyle(LlmStyle.PRECISION, null);
    }

    public BaiduLlmParam(LlmStyle llmStyle,String paramJson){
        setLlmStyle(llmStyle,paramJson);
    }

    /**
     * stream, disable_search and enable_trace keep these initial values through construction.
     * setLlmStyle never writes them; only their setters do.
     */
    private boolean stream = false;

    public Integer getMax_output_tokens() {
        return max_output_tokens;
    }

    public void setMax_output_tokens(Integer max_output_tokens) {
        this.max_output_tokens = max_output_tokens;
    }

    /**
     * Boxed so that a limit missing from the parameter JSON stays null.
     */
    private Integer max_output_tokens;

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

    public boolean isDisable_search() {
        return disable_search;
    }

    public void setDisable_search(boolean disable_search) {
        this.disable_search = disable_search;
    }

    private boolean disable_search = false;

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

    private boolean enable_trace = true;

    public boolean isEnable_trace() {
        return enable_trace;
    }

    public void setEnable_trace(boolean enable_trace) {
        this.enable_trace = enable_trace;
    }

    public JSONArray getFunctions() {
        return functions;
    }

    public void setFunctions(JSONArray functions) {
        this.functions = functions;
    }

    private JSONArray functions;

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // A non-empty paramJson wins over llmStyle, and missing keys fall back to the numbers in
        // the default branch below. For example, {"top_p":0.5} yields temperature 0.2, top_p 0.5
        // and penalty_score 1.0.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            temperature = floatOrDefault(paramObj, "temperature", 0.2f);
            top_p = floatOrDefault(paramObj, "top_p", 1f);
            penalty_score = floatOrDefault(paramObj, "penalty_score", 1.0f);
            // Reads the limit under maxTokensKey, which is "max_output_tokens". A plain
            // "max_tokens" key in paramJson is not read here, and the limit stays null.
            max_output_tokens = paramObj.getInteger(maxTokensKey());
        } else {
            // With paramJson empty, a null llmStyle throws NullPointerException at this switch.
            // BALANCE and any style not listed fall to the default branch.
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.8f;
                    top_p = 1f;
                    penalty_score = 2.0f;
                    break;
                case PRECISION:
                    temperature = 0.01f;
                    top_p = 0f;
                    penalty_score = 1.0f;
                    break;
                default:
                    temperature = 0.2f;
                    top_p = 1f;
                    penalty_score = 1.0f;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);
        // Temperature here spans 0 to 1 and penalty_score spans 1 to 2. top_p spans 0 to 1.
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
        // The preset values repeat those setLlmStyle assigns for the same style, and a style not
        // listed leaves every value key absent. CREATIVITY stores doubles, while BALANCE and
        // PRECISION store some values as Integer.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                topPJson.put("value", 1.0);
                penaltyScoreJson.put("value", 2.0);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.2);
                topPJson.put("value", 1);
                penaltyScoreJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.01);
                topPJson.put("value", 0);
                penaltyScoreJson.put("value", 1);
                break;
            default:
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("penalty_score", penaltyScoreJson);
        // This entry holds the string "max_output_tokens" rather than a descriptor. That is the
        // same key setLlmStyle reads the limit from.
        typeParam.put("max_tokens", maxTokensKey());

        return typeParam;
    }

    /**
     * setLlmStyle calls this during construction. It returns a constant, so it does not depend on
     * any field having been set yet.
     */
    @Override
    public String maxTokensKey() {
        return "max_output_tokens";
    }


}
