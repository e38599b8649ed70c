/*
 * Holds the request body for Moonshot-family models, in the shape shown in the class comment.
 * Every construction path ends in the three-argument setLlmStyle, which sets n, temperature,
 * top_p, max_tokens and the model name. The no-argument constructor is the BALANCE case with the
 * 8k model. toString renders the request JSON through fastjson, leaving out inPutToken.
 * getDefaultTypeParam reports the same per-style defaults that setLlmStyle applies, with
 * temperature limited to 0–1.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * <pre>
 * {
 *     "model": "moonshot-v1-8k",
 *     "messages": [
 * 	{
 * 		"role": "user",
 * 		"content": "法国的首都是哪里"
 *        }
 *    ],
 *    "temperature": 0.7,
 *    "stream": true
 * }
 * </pre>
 **/
public class KimiParam extends LlmParam {
    /**
     * ID of the model to use.
     */
    private String model;
    /**
     * Used to adjust the randomness of the sample. The higher the parameter, the higher the randomness of the model’s output.
     */
    private float temperature;
    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * true :streaming
     */
    private boolean stream;

    /**
     * This parameter is used to adjust the sampling range of the model. The smaller the value, the more conservative the model’s output.
     */
    private float top_p;

    /**
     * The number of messages generated
     */
    private int n;
    /**
     * 窗口输入Token
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * max token
     */

    private Integer max_tokens;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Goes through the final two-argument override, so a fresh instance has temperature 0.3, top_p
     * 1.0, n 1 and model "moonshot-v1-8k".
     */
    public KimiParam() {
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    /**
     * Safe to call from the constructor because both setLlmStyle overloads are final, so a
     * subclass cannot run code before fields are ready.
     */
    public KimiParam(LlmStyle llmStyle, LLM llm, String paramJson) {
        setLlmStyle(llmStyle, llm, paramJson);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public float getTop_p() {
        return top_p;
    }

    public void setTop_p(float top_p) {
        this.top_p = top_p;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    /**
     * The output includes the messages list unchanged. Only inPutToken is skipped, because of
     * serialize = false.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * The inherited two-argument entry point always selects MOONSHOT_V1_8K. To get the 32k or 128k
     * model, a caller must use the three-argument overload or the constructor that takes an LLM.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        this.setLlmStyle(llmStyle, LLM.MOONSHOT_V1_8K, paramJson);
    }

    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * The values mirror setLlmStyle: CREATIVITY 0.7, BALANCE 0.3, PRECISION 0.2, with top_p 1
     * throughout. The temperature "max" of 1 is narrower than the 0–2 range DeepSeekParam reports.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);

        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
        temperatureJson.put("ranger", 0);
        temperatureJson.put("desc",modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name",modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title",modelParamLang.TEMPERATURE_TITLE);

        JSONObject topPJson = new JSONObject();
        topPJson.put("min", 0);
        topPJson.put("max", 1);
        topPJson.put("ranger", 3);
        topPJson.put("desc",modelParamLang.TOP_P_DESC);
        topPJson.put("name",modelParamLang.TOP_P_NAME);
        topPJson.put("title",modelParamLang.TOP_P_TITLE);

        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.7);
                topPJson.put("value", 1);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.3);
                topPJson.put("value", 1);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.2);
                topPJson.put("value", 1);
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

    /**
     * Example: paramJson {"temperature":0.5} gives temperature 0.5, top_p 1.0 and max_tokens null,
     * whatever the style. The parsed-path fallback of 0.3 equals the BALANCE default.
     */
    protected final void setLlmStyle(LlmStyle llmStyle, LLM llm, String paramJson) {
        // n is reset to 1 on every call, so each request asks for a single completion.
        n = 1;
        // Parsed values replace the style defaults. A missing temperature or top_p takes the
        // default-style value, while a missing max_tokens stays null.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = floatOrDefault(paramObj, "temperature", 0.3F);
            this.top_p = floatOrDefault(paramObj, "top_p", 1.0F);
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperature = 0.7F;
                    this.top_p = 1.0F;
                    break;
                case PRECISION:
                    this.temperature = 0.2F;
                    this.top_p = 1.0F;
                    break;
                default:

                    this.temperature = 0.3F;
                    this.top_p = 1.0F;
                    break;
            }
        }

        // An LLM outside the three Moonshot constants leaves model unchanged, which is null on a
        // new instance. A null llm throws NullPointerException.
        switch (llm) {
            case MOONSHOT_V1_8K:
                this.model = "moonshot-v1-8k";
                break;
            case MOONSHOT_V1_32K:
                this.model = "moonshot-v1-32k";
                break;
            case MOONSHOT_V1_128K:
                this.model = "moonshot-v1-128k";
                break;
        }
    }



}
