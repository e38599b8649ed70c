/*
 * Holds the request options for one chat-model call and fills its sampling values either from a
 * named style preset or from a caller-supplied JSON string. Both constructors go through
 * setLlmStyle, which is final, so no subclass can change what runs during construction.
 * getDefaultTypeParam describes the same four sampling values as descriptors with a range,
 * localized labels and a preset value. Those preset values match what setLlmStyle assigns for the
 * same style. toString serializes the whole object with fastjson, so the getters decide which keys
 * appear.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class AzureLlmParam extends LlmParam {

    private boolean stream;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public JSONArray getTools() {
        return tools;
    }

    public void setTools(JSONArray tools) {
        this.tools = tools;
    }

    /**
     * setLlmStyle writes these sampling values at construction, and their setters may change them
     * later. They are primitives, so an unset value reads as 0, never null.
     */
    private float top_p;
    private float frequency_penalty;
    private float presence_penalty;
    private float temperature;
    private String user;
    /**
     * Boxed so that a missing max_tokens in the parameter JSON stays null instead of becoming 0.
     */
    private Integer max_tokens;
    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private JSONArray tools;

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * BALANCE preset: temperature 0, top_p 0.95, both penalties 0, and max_tokens left null.
     */
    public AzureLlmParam() {
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    /**
     * When paramJson is null or empty, llmStyle must be non-null. setLlmStyle then switches on it,
     * and a switch on a null enum throws NullPointerException.
     */
    public AzureLlmParam(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public float getFrequency_penalty() {
        return frequency_penalty;
    }

    public void setFrequency_penalty(float frequency_penalty) {
        this.frequency_penalty = frequency_penalty;
    }

    public float getPresence_penalty() {
        return presence_penalty;
    }

    public void setPresence_penalty(float presence_penalty) {
        this.presence_penalty = presence_penalty;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        // Uses fastjson's getter-based serialization. The JSONField annotation leaves inPutToken
        // out, and fastjson's default settings drop a null max_tokens, user or tools.
        return JSON.toJSONString(this);
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // Created with ordered keys, so the entries come out as temperature, top_p,
        // presence_penalty, frequency_penalty, max_tokens.
        JSONObject typeParam = new JSONObject(true);
        // Each descriptor carries min, max, ranger and three localized texts, and only value
        // depends on the style. Here temperature spans 0 to 2, top_p 0 to 1, and both penalties -2
        // to 2.
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 0);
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
        JSONObject presenceJson = new JSONObject();
        presenceJson.put("min", -2);
        presenceJson.put("max", 2);
        presenceJson.put("ranger", 3);
        presenceJson.put("desc", modelParamLang.PRESENCE_PENALTY_DESC);
        presenceJson.put("name", modelParamLang.PRESENCE_PENALTY_NAME);
        presenceJson.put("title", modelParamLang.PRESENCE_PENALTY_TITLE);
        JSONObject frequencyJson = new JSONObject();
        frequencyJson.put("min", -2);
        frequencyJson.put("max", 2);
        frequencyJson.put("ranger", 3);
        frequencyJson.put("desc", modelParamLang.FREQUENCY_PENALTY_DESC);
        frequencyJson.put("name", modelParamLang.FREQUENCY_PENALTY_NAME);
        frequencyJson.put("title", modelParamLang.FREQUENCY_PENALTY_TITLE);

        // A null llmStyle throws NullPointerException here, and any style not listed leaves every
        // descriptor without a value key. The numbers equal those setLlmStyle gives the same
        // style; for example, PRECISION yields temperature 0 and top_p 0.9 in both places.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                // Stored as Integer 1, while the other presets store doubles, so a reader of value
                // must accept any Number.
                topPJson.put("value", 1);
                presenceJson.put("value", 0.1);
                frequencyJson.put("value", 0.1);
                break;
            case BALANCE:
                temperatureJson.put("value", 0);
                topPJson.put("value", 0.95);
                presenceJson.put("value", 0);
                frequencyJson.put("value", 0);
                break;
            case PRECISION:
                temperatureJson.put("value", 0);
                topPJson.put("value", 0.9);
                presenceJson.put("value", 0);
                frequencyJson.put("value", 0);
                break;
            default:
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("presence_penalty", presenceJson);
        typeParam.put("frequency_penalty", frequencyJson);
        // Unlike the other entries, this one holds the key name returned by maxTokensKey rather
        // than a descriptor object.
        typeParam.put("max_tokens",maxTokensKey());

        return typeParam;
    }

    /**
     * Kept for callers but marked serialize = false, so it never appears in the fastjson output of
     * toString.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // A non-empty paramJson replaces the preset and llmStyle is ignored. A missing
        // temperature, top_p or penalty takes the value of the default branch below. max_tokens
        // may be missing and then stays null.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            // Example: paramJson {"temperature":0.5,"max_tokens":800} gives temperature 0.5, top_p
            // 0.95, both penalties 0 and max_tokens 800.
            temperature = floatOrDefault(paramObj, "temperature", 0f);
            top_p = floatOrDefault(paramObj, "top_p", 0.95f);
            presence_penalty = floatOrDefault(paramObj, "presence_penalty", 0.0f);
            frequency_penalty = floatOrDefault(paramObj, "frequency_penalty", 0.0f);
            max_tokens = paramObj.getInteger("max_tokens");
        } else {
            switch (llmStyle) {
                case CREATIVITY:
                    temperature = 0.8f;
                    top_p = 1f;
                    presence_penalty = 0.1f;
                    frequency_penalty = 0.1f;
                    break;
                case PRECISION:
                    temperature = 0f;
                    top_p = 0.9f;
                    presence_penalty = 0.0f;
                    frequency_penalty = 0.0f;
                    break;
                // BALANCE and any style not listed land here.
                default:
                    temperature = 0f;
                    top_p = 0.95f;
                    presence_penalty = 0.0f;
                    frequency_penalty = 0.0f;
                    break;
            }
        }
    }
}
