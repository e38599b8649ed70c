/*
 * Shapes chat request settings as a nested tree: parameter.chat carries a domain string and the
 * temperature, and payload.message.text carries the message list. setTemperature and setMessages
 * create any missing level of that tree before writing, so callers may use them on a freshly built
 * object. Only temperature is tunable; setLlmStyle picks it from a preset or from paramJson, and
 * getDefaultTypeParam describes that key plus max_tokens.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class XunFeiLlmParam extends LlmParam {

    private Parameter parameter;

    @MaskingField
    private Payload payload;

    /**
     * Leaves parameter and payload null; they appear only when a setter runs, so getParameter and
     * getPayload can return null.
     */
    public XunFeiLlmParam() {
        super();
    }

    /**
     * Builds only the parameter side; payload stays null until setMessages or setPayload is
     * called.
     */
    public XunFeiLlmParam(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    public void setTemperature(float temperature) {
        // A new Parameter already holds a ParameterChat with domain generalv3, so the chat null
        // check below only matters after setChat(null).
        if (parameter == null) {
            parameter = new Parameter();
        }
        ParameterChat chat = parameter.getChat();
        if (chat == null) {
            chat = new ParameterChat();
        }
        chat.setTemperature(temperature);
        // Writing the chat back attaches it when it was just created and is harmless when it was
        // already there.
        parameter.setChat(chat);
    }

    /**
     * Stores the caller's list reference as is, replacing any earlier text list while reusing an
     * existing Payload and PayloadMessage.
     */
    public void setMessages(List<MessageItem4AzureBaiduTencentXf> textList) {
        if (payload == null) {
            payload = new Payload();
        }
        PayloadMessage payloadMessage = payload.getMessage();
        if (payloadMessage == null) {
            payloadMessage = new PayloadMessage();
        }
        payloadMessage.setText(textList);
        payload.setMessage(payloadMessage);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    @Override
    public final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // Only the temperature key is read, falling back to 0.5; any other key, max_tokens
        // included, is ignored.
        if(StringUtils.isNotEmpty(paramJson)){
            JSONObject paramObj = JSON.parseObject(paramJson);
            setTemperature(floatOrDefault(paramObj, "temperature", 0.5F));
        }else {
            // PRECISION and any other style share 0.01 through default, and a null llmStyle throws
            // NullPointerException here.
            switch (llmStyle) {
                case CREATIVITY:
                    setTemperature(0.8F);
                    break;
                case BALANCE:
                    setTemperature(0.5F);
                    break;
                default:
                    setTemperature(0.01F);
                    break;
            }
        }
    }

    /**
     * The ordered object holds just temperature then max_tokens; temperature bounds are 0 to 1 and
     * the per-style values match the setLlmStyle presets.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);

        // 温度
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
        temperatureJson.put("ranger", 1);
        temperatureJson.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name", modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title", modelParamLang.TEMPERATURE_TITLE);

        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.5);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.01);
                break;
            default:
                break;
        }

        typeParam.put("temperature", temperatureJson);

        typeParam.put("max_tokens", maxTokensKey());

        return typeParam;
    }

    /**
     * Always starts with a chat, so setTemperature normally reuses it rather than creating one.
     */
    public static class Parameter {
        private ParameterChat chat;

        public Parameter() {
            this.chat = new ParameterChat();
        }

        public ParameterChat getChat() {
            return chat;
        }

        public void setChat(ParameterChat chat) {
            this.chat = chat;
        }
    }

    /**
     * domain starts as generalv3 and temperature stays 0.0 until set.
     */
    public static class ParameterChat {
        private String domain;
        private float temperature;

        public ParameterChat() {
            this.domain = "generalv3";
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public float getTemperature() {
            return temperature;
        }

        public void setTemperature(float temperature) {
            this.temperature = temperature;
        }
    }

    /**
     * Nothing fills message on construction, so a new Payload holds null until setMessage or the
     * outer setMessages runs.
     */
    public static class Payload {
        @MaskingField
        private PayloadMessage message;

        public PayloadMessage getMessage() {
            return message;
        }

        public void setMessage(PayloadMessage message) {
            this.message = message;
        }
    }

    public static class PayloadMessage {
        @MaskingField
        private List<MessageItem4AzureBaiduTencentXf> text;

        public List<MessageItem4AzureBaiduTencentXf> getText() {
            return text;
        }

        public void setText(List<MessageItem4AzureBaiduTencentXf> text) {
            this.text = text;
        }
    }
}
