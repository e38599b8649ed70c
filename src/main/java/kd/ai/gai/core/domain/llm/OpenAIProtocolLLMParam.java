/*
 * Builds the request parameters for a model called through an OpenAI-style chat API, and describes
 * its tunable settings as JSON. The three-argument constructor loads the model's aicc_llm record
 * and takes the model, frequency_penalty, temperature and top_p from the JSON in its params
 * column. When temperature or top_p is still zero afterwards, it calls setLlmStyle, which reads
 * the caller's paramJson or else applies fixed values that do not vary by style.
 * getDefaultTypeParam returns ordered descriptors with min, max and default values for
 * temperature, top_p and max_tokens.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenAIProtocolLLMParam extends LlmParam {

    public OpenAIProtocolLLMParam() {
    }

    /**
     * Looks up the model record by llm's number. If params is null, nothing is copied and
     * setLlmStyle is not called, so temperature and top_p stay 0 and paramJson is ignored.
     */
    public OpenAIProtocolLLMParam(LlmStyle llmStyle, LLM llm, String paramJson) {
        String llmNumber = llm.getNumber();
        QFilter qFilter = new QFilter("number", "=", llmNumber);
        DynamicObject llmDynamicObject = BusinessDataServiceHelper.loadSingle("aicc_llm", qFilter.toArray());
        // 从模型表的params中取默认参数，温度或top_p为0时再按传入的paramJson或风格进行设置
        String params = llmDynamicObject.getString("params");
        if (params != null) {
            // Only model, frequency_penalty, temperature and top_p are copied from the parsed
            // object; stored presence_penalty, max_tokens, tools and other keys are not used here.
            OpenAIProtocolLLMParam openAIProtocolLLMParam = JSON.parseObject(params, OpenAIProtocolLLMParam.class);
            this.setModel(openAIProtocolLLMParam.getModel());
            this.setFrequency_penalty(openAIProtocolLLMParam.getFrequency_penalty());
            this.setTemperature(openAIProtocolLLMParam.getTemperature());
            this.setTop_p(openAIProtocolLLMParam.getTop_p());
            // A key missing from params also lands here, because the float field then stays 0. The
            // fallback overwrites temperature and top_p. With a paramJson carrying frequency_penalty
            // it also replaces the stored frequency_penalty.
            if (this.getTemperature() == 0 || this.getTop_p() == 0) {
                // Example: params {"temperature":0.7} leaves top_p at 0, so with an empty
                // paramJson this call sets temperature 0.01 and top_p 0.8, which discards the
                // stored 0.7.
                setLlmStyle(llmStyle, paramJson);
            }
        }
    }

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    private String model;
    private float temperature;
    private float top_p;
    /**
     * These initial values stay in place when neither stored params nor paramJson supply a value.
     * Neither the constructor nor setLlmStyle sets repetition_penalty, so it stays 1.0 unless a
     * caller changes it.
     */
    private float frequency_penalty = 0.0F;
    private float presence_penalty = 0.0F;
    private float repetition_penalty = 1.0F;
    private String user;
    private boolean stream;
    /**
     * Boxed so it can hold null, because setLlmStyle assigns the result of getInteger even when
     * the key is absent.
     */
    private Integer max_tokens;
    private JSONArray tools;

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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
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

    public float getRepetition_penalty() {
        return repetition_penalty;
    }

    public void setRepetition_penalty(float repetition_penalty) {
        this.repetition_penalty = repetition_penalty;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // With a non-empty paramJson each key is handled on its own. temperature and top_p go
        // through floatOrDefault with 0.01 and 0.8 as fallbacks. A penalty changes only when its
        // key is present, so otherwise it keeps the stored or initial value. Malformed JSON makes
        // fastjson's parser throw.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = floatOrDefault(paramObj, "temperature", 0.01F);
            this.top_p = floatOrDefault(paramObj, "top_p", 0.8F);
            Float presencePenalty = paramObj.getFloat("presence_penalty");
            if (presencePenalty != null) {
                this.presence_penalty = presencePenalty;
            }
            Float frequencyPenalty = paramObj.getFloat("frequency_penalty");
            if (frequencyPenalty != null) {
                this.frequency_penalty = frequencyPenalty;
            }
            // Always assigned, so a paramJson without max_tokens resets it to null.
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            // The switch has only a default branch, so every LlmStyle, CREATIVITY and PRECISION
            // included, yields temperature 0.01 and top_p 0.8.
            switch (llmStyle) {
                default:
                    this.temperature = 0.01F;
                    this.top_p = 0.8F;
                    break;
            }
        }
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        // Built with ordered set to true, so keys keep their insertion order: temperature, top_p,
        // max_tokens. Each descriptor carries min, max and ranger, plus desc, name and title text
        // taken from modelParamLang.
        JSONObject typeParam = new JSONObject(true);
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
        // As in setLlmStyle, only a default branch exists, so every style reports temperature
        // 0.01, top_p 0.8 and penalties of 0.
        switch (llmStyle) {
            default:
                temperatureJson.put("value", 0.01);
                topPJson.put("value", 0.8);
                presenceJson.put("value", 0);
                frequencyJson.put("value", 0);
        }
        // The returned object holds temperature, top_p and max_tokens; the max_tokens descriptor
        // comes from the inherited maxTokensKey().
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }
}
