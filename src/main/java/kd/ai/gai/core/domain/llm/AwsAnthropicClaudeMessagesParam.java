/*
 * Builds the request body for the Bedrock Anthropic Messages call, which toString renders through
 * fastjson. Both constructors run setLlmStyle, which fills temperature, top_p and max_tokens. It
 * takes them from the caller's custom parameter JSON when that JSON is non-empty, and otherwise
 * from the preset of the chosen style. getDefaultTypeParam describes the same parameters as JSON
 * metadata: range, labels from modelParamLang and the style's preset value. The constructors leave
 * system and messages null, so they must come through setters.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Request body of the Anthropic Messages call on AWS Bedrock: the system prompt beside the
 * alternating user/assistant messages, the sampling values and max_tokens.
 */
public class AwsAnthropicClaudeMessagesParam extends LlmParam {
    /**
     * Applied by the field initializer at construction. The style presets never change it.
     */
    private static final int DEFAULT_MAX_TOKENS = 2048;

    /** API version that Bedrock requires in the body of Anthropic Messages requests. */
    private String anthropic_version = "bedrock-2023-05-31";
    private String system;
    @MaskingField
    private List<MessageItem4Claude3> messages;
    /**
     * temperature and top_p are primitives that every constructor assigns, so they always hold a
     * number.
     */
    private float temperature;
    private float top_p;
    /**
     * Required by the API, so it keeps a default when the custom parameters carry no max_tokens.
     */
    private Integer max_tokens = DEFAULT_MAX_TOKENS;

    public AwsAnthropicClaudeMessagesParam() {
        // With BALANCE and a null JSON, isNotEmpty fails, so the switch sets temperature to 0.5
        // and top_p to 1.
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    public AwsAnthropicClaudeMessagesParam(LlmStyle llmStyle, String paramJson) {
        // A non-empty paramJson takes precedence, and llmStyle is then ignored entirely.
        setLlmStyle(llmStyle, paramJson);
    }

    public String getAnthropic_version() {
        return anthropic_version;
    }

    public void setAnthropic_version(String anthropic_version) {
        this.anthropic_version = anthropic_version;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public List<MessageItem4Claude3> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4Claude3> messages) {
        this.messages = messages;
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

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            // Each sampling value is read on its own. The fallbacks of 0.5 and 1 match the BALANCE
            // preset.
            temperature = floatOrDefault(paramObj, "temperature", 0.5f);
            top_p = floatOrDefault(paramObj, "top_p", 1f);
            // Only the literal key "max_tokens" is read. fastjson's getInteger yields null when
            // the key is absent, which leaves the 2048 default in place.
            Integer maxTokens = paramObj.getInteger("max_tokens");
            if (maxTokens != null) {
                max_tokens = maxTokens;
            }
        } else {
            // Without custom JSON only the style decides: CREATIVITY gives 0.8, PRECISION gives
            // 0.2, and every other style, BALANCE included, gives 0.5. top_p is always 1. llmStyle
            // must be non-null here, because switching on a null enum throws NullPointerException.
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
        // The true argument makes the object keep insertion order, so temperature, top_p and
        // max_tokens are emitted in that order.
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
        // This entry holds only the key name returned by the inherited maxTokensKey(). It carries
        // no range or label.
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

    @Override
    public String toString() {
        // Returns the fastjson serialization of this bean, which has the same JSON shape as the
        // request body.
        return JSON.toJSONString(this);
    }
}
