package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.domain.llm.ModelParamLang;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 不同的模型参数不同，需要共同的接口
 */
public abstract class LlmParam {
    /**
     * fastjson skips this field when serializing, so the token count stays out of the JSON body
     * but can still be read through the getter.
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * Each model type sets its own style-specific values through this hook.
     */
    protected abstract void setLlmStyle(LlmStyle style, String key);

    public int getInPutToken() {
        return inPutToken;
    }

    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * 不同的模型类型，有不同的默认入参参数
     *
     * @param style 模型类型
     * @return 默认参数的json对象
     */
    public abstract JSONObject getDefaultTypeParam(LlmStyle style);

    /**
     * Default key for the token limit; a subclass overrides it when its API names the limit
     * differently.
     */
    public String maxTokensKey() {
        // 最大token数对应的参数key
        return "max_tokens";
    }

    /**
     * The number under key in custom parameter JSON, or defaultValue where the key is missing.
     */
    public static float floatOrDefault(JSONObject paramObj, String key, float defaultValue) {
        Float value = paramObj.getFloat(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Also left out of fastjson output. Each instance gets its own ModelParamLang.
     */
    @JSONField(serialize = false)
    protected ModelParamLang modelParamLang = new ModelParamLang();
}
