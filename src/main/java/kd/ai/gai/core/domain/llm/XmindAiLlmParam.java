/*
 * Holds the request settings for one chat model call: four sampling floats, an optional token
 * limit, the message list, a numeric model selector, a streaming flag and caller identifiers, all
 * exposed as bean properties so fastjson can turn the object into JSON, as toString does. Each
 * constructor fills the sampling floats through setLlmStyle, either from a preset style or from a
 * JSON string of overrides. getDefaultTypeParam builds a separate description of the same tunable
 * keys, with bounds and a default value per style, without touching the sampling fields.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

public class XmindAiLlmParam extends LlmParam {

    private long timeStamp;
    /**
     * Starts with this fixed value until setTppBizNo replaces it, so unlike timeStamp (0) and
     * endUser (null) it is already set right after construction.
     */
    private String tppBizNo = "cosmic-gai";

    private String endUser;

    private boolean stream;

    // =========================================算法参数==================================
    private float top_p;
    private float frequency_penalty;
    private float presence_penalty;
    private float temperature;
    /**
     * Boxed so it can stay null: the no-arg and int constructors never set it, and setLlmStyle
     * only fills it from a max_tokens key in paramJson.
     */
    private Integer max_tokens;

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;

    /**
     * Excluded from fastjson serialization, so toString and other fastjson output leave the token
     * count out; it is reached only through the overridden accessors below.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * No range check; the no-arg constructor sets 5, the int constructor copies its argument, and
     * the style constructor leaves the int default of 0.
     */
    private int model;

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
     * Starts from the BALANCE preset: temperature 0.5, top_p 0.95, both penalties 0, max_tokens
     * null.
     */
    public XmindAiLlmParam() {
        super();
        setLlmStyle(LlmStyle.BALANCE, null);
        this.model = 5;
    }

    public XmindAiLlmParam(int model) {
        super();
        setLlmStyle(LlmStyle.BALANCE, null);
        this.model = model;
    }

    /**
     * The implicit super() still runs first. A non-empty paramJson wins over llmStyle; with an
     * empty one, a null llmStyle makes the switch in setLlmStyle throw NullPointerException.
     */
    public XmindAiLlmParam(LlmStyle llmStyle, String paramJson) {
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

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getTppBizNo() {
        return tppBizNo;
    }

    public void setTppBizNo(String tppBizNo) {
        this.tppBizNo = tppBizNo;
    }

    public String getEndUser() {
        return endUser;
    }

    public void setEndUser(String endUser) {
        this.endUser = endUser;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    /**
     * Serializes through fastjson's getters, so the text reflects this object's bean properties
     * and those of its parent, minus inPutToken.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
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
     * The ordered JSONObject keeps keys in insertion order: temperature, top_p, presence_penalty,
     * frequency_penalty, max_tokens. Each entry holds min, max, the ranger setting, localized
     * texts and, for a known style, a value.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);

        // 温度
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 0);
        temperatureJson.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name", modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title", modelParamLang.TEMPERATURE_TITLE);

        //top_p 多样性
        JSONObject topPJson = new JSONObject();
        topPJson.put("min", 0);
        topPJson.put("max", 1);
        topPJson.put("ranger", 3);
        topPJson.put("desc", modelParamLang.TOP_P_DESC);
        topPJson.put("name", modelParamLang.TOP_P_NAME);
        topPJson.put("title", modelParamLang.TOP_P_TITLE);

        //新主题词惩罚
        JSONObject presenceJson = new JSONObject();
        presenceJson.put("min", -2);
        presenceJson.put("max", 2);
        presenceJson.put("ranger", 3);
        presenceJson.put("desc", modelParamLang.PRESENCE_PENALTY_DESC);
        presenceJson.put("name", modelParamLang.PRESENCE_PENALTY_NAME);
        presenceJson.put("title", modelParamLang.PRESENCE_PENALTY_TITLE);

        //词频惩罚
        JSONObject frequencyJson = new JSONObject();
        frequencyJson.put("min", -2);
        frequencyJson.put("max", 2);
        frequencyJson.put("ranger", 3);
        frequencyJson.put("desc", modelParamLang.FREQUENCY_PENALTY_DESC);
        frequencyJson.put("name", modelParamLang.FREQUENCY_PENALTY_NAME);
        frequencyJson.put("title", modelParamLang.FREQUENCY_PENALTY_TITLE);

        // Values mix number types: 0 is stored as an Integer and 0.8 as a Double, so readers of
        // value should treat it as a generic Number. Any other style leaves every entry without a
        // value key, and a null llmStyle throws NullPointerException.
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                topPJson.put("value", 0.95);
                presenceJson.put("value", 0.1);
                frequencyJson.put("value",0.1);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.5);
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
        // The max_tokens entry comes from the inherited maxTokensKey helper, so its shape is not
        // set here.
        typeParam.put("max_tokens", maxTokensKey());

        return typeParam;
    }

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // A non-empty paramJson overrides the style. A missing float key takes the BALANCE
        // value. A missing max_tokens just leaves the field null.
        if(StringUtils.isNotEmpty(paramJson)){
            JSONObject paramObj = JSON.parseObject(paramJson);
            // Once JSON is given the style is ignored entirely; for example, paramJson with only
            // temperature 1.2 and style CREATIVITY yields temperature 1.2, top_p 0.95 and both
            // penalties 0, not the CREATIVITY numbers.
            this.temperature = floatOrDefault(paramObj, "temperature", 0.5F);
            this.top_p = floatOrDefault(paramObj, "top_p", 0.95F);
            this.presence_penalty = floatOrDefault(paramObj, "presence_penalty", 0F);
            this.frequency_penalty = floatOrDefault(paramObj, "frequency_penalty", 0F);
            this.max_tokens = paramObj.getInteger("max_tokens");
        }else {
            // Reached only with empty paramJson; an enum value not listed falls through to the
            // BALANCE numbers.
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperature = 0.8F;
                    this.top_p = 0.95F;
                    this.presence_penalty = 0.1F;
                    this.frequency_penalty = 0.1F;
                    break;
                case PRECISION:
                    this.temperature = 0F;
                    this.top_p = 0.9F;
                    this.presence_penalty = 0.5F;
                    this.frequency_penalty = 0.5F;
                    break;
                case BALANCE:
                default:
                    this.temperature = 0.5F;
                    this.top_p = 0.95F;
                    this.presence_penalty = 0F;
                    this.frequency_penalty = 0F;
                    break;
            }
        }
    }
}
