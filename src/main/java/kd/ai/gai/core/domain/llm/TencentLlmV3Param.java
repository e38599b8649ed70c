/*
 * Carries request parameters whose JSON keys are capitalized through @JSONField names:
 * Temperature, TopP, Stream, Model, StreamModeration and Messages. The two-argument constructor
 * calls setLlmStyle, which reads those capitalized keys from paramJson or applies per-style
 * values. getDefaultTypeParam publishes descriptors under the same capitalized keys, so a
 * paramJson keyed like them is read back here. There is no max_tokens field, and setLlmStyle does
 * not read a max_tokens key. inPutToken is excluded from serialization.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class TencentLlmV3Param extends LlmParam {

    public TencentLlmV3Param() {
    }

    public TencentLlmV3Param(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    /**
     * The name attribute sets the JSON key fastjson uses both when writing and when parsing, so
     * the Java field names differ from the keys.
     */
    @JSONField(name = "Temperature")
    private float temperature;
    @JSONField(name = "TopP")
    private float topP;
    @JSONField(name = "Stream")
    private boolean stream;
    @JSONField(name = "Model")
    private String model;
    /**
     * Starts true and is not changed by setLlmStyle, so serialized output carries StreamModeration
     * true unless setStreamModeration changes it.
     */
    @JSONField(name = "StreamModeration")
    private boolean streamModeration = true;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @MaskingField
    @JSONField(name = "Messages")
    private List<MessageItem4Tencent> messages;
    /**
     * Kept out of the serialized JSON; it is read and written only through the overridden
     * accessors.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTopP() {
        return topP;
    }

    public void setTopP(float topP) {
        this.topP = topP;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isStreamModeration() {
        return streamModeration;
    }

    public void setStreamModeration(boolean streamModeration) {
        this.streamModeration = streamModeration;
    }

    public List<MessageItem4Tencent> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Tencent> messages) {
        this.messages = messages;
    }

    @Override
    public int getInPutToken() {
        return this.inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 3);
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
        // PRECISION reports temperature 0 and TopP 1. Any style not listed gets no value key.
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
                temperatureJson.put("value", 0);
                topPJson.put("value", 1);
                break;
        }
        // Descriptor keys use the capitalized names that setLlmStyle looks up, while max_tokens
        // keeps its lowercase key.
        typeParam.put("Temperature", temperatureJson);
        typeParam.put("TopP", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

    /**
     * Final, so the constructor's call cannot reach a subclass override before that subclass's
     * fields are initialized.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // Only the capitalized keys are looked up. For {"temperature":0.9}, the Temperature lookup
        // finds nothing, so floatOrDefault is handed its 0.5 fallback and the 0.9 is not used.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = floatOrDefault(paramObj, "Temperature", 0.5F);
            this.topP = floatOrDefault(paramObj, "TopP", 1F);
        } else {
            // Without paramJson: CREATIVITY gives 0.8 and 1, BALANCE 0.5 and 1, and any other
            // style, PRECISION included, 0 and 1.
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperature = 0.8F;
                    this.topP = 1F;
                    break;
                case BALANCE:
                    this.temperature = 0.5F;
                    this.topP = 1F;
                    break;
                default:
                    this.temperature = 0F;
                    this.topP = 1F;
                    break;
            }
        }

    }

}
