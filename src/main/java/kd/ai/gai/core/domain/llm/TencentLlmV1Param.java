/*
 * Carries the parameters for one chat request: a random query_id, temperature and top_p, a stream
 * flag held as an int, an optional max_tokens and the message list. The two-argument constructor
 * fills temperature, top_p and max_tokens through setLlmStyle, using paramJson when it is given
 * and otherwise a per-style table. getDefaultTypeParam reports the same per-style values as
 * descriptors with ranges. inPutToken is excluded from serialization and only holds an int set
 * through the overridden accessors.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;

public class TencentLlmV1Param extends LlmParam {

    /**
     * Leaves temperature and top_p at 0 and max_tokens null; only query_id gets a value.
     */
    public TencentLlmV1Param() {
    }

    public TencentLlmV1Param(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    /**
     * A fresh random UUID for each instance, including instances created while parsing. It is
     * replaced when setQuery_id is called or when parsed JSON carries a query_id.
     */
    private String query_id = UUID.randomUUID().toString();
    private float temperature;
    private float top_p;
    private int stream;
    private Integer max_tokens;
    private List<MessageItem4AzureBaiduTencentXf> messages;
    /**
     * serialize = false keeps this count out of the serialized JSON, so it stays local state.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public String getQuery_id() {
        return query_id;
    }

    public void setQuery_id(String query_id) {
        this.query_id = query_id;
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

    public int getStream() {
        return stream;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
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
        // PRECISION reports temperature 0 with top_p 1. A style not named here puts no value key
        // into either descriptor.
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
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

    /**
     * Final, so the constructor's call always runs this body and can never reach a subclass
     * override before that subclass's fields are initialized.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // temperature falls back to 0.5 and top_p to 1 through floatOrDefault. max_tokens is
        // assigned even when absent, in which case it becomes null.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = floatOrDefault(paramObj, "temperature", 0.5F);
            this.top_p = floatOrDefault(paramObj, "top_p", 1F);
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            // Without paramJson: CREATIVITY gives 0.8 and 1, BALANCE 0.5 and 1, and any other
            // style, PRECISION included, 0 and 1. These match getDefaultTypeParam's values for the
            // named styles. max_tokens is left untouched.
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperature = 0.8F;
                    this.top_p = 1F;
                    break;
                case BALANCE:
                    this.temperature = 0.5F;
                    this.top_p = 1F;
                    break;
                default:
                    this.temperature = 0F;
                    this.top_p = 1F;
                    break;
            }
        }

    }
}
