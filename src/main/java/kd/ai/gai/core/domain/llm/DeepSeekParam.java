/*
 * Holds the request parameters sent to a DeepSeek-style chat model. The two-argument constructor
 * first finds the model record in "aicc_llm" by the LLM number. It then finds the service in
 * "aicc_service" whose llmtype.id points at that record, takes its configured model name and
 * applies the style defaults through setLlmStyle. getDefaultTypeParam separately describes the
 * tunable parameters for a style: their range, default value and localized labels. fastjson
 * serializes every field except inPutToken, which is excluded by serialize = false.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 *    deep seek 参数
 * </p>
 **/
public class DeepSeekParam extends LlmParam {

    /**
     * Instance logger, created for each object. It is only used to record the configured model
     * name picked up by the constructor.
     */
    private Log logger = LogFactory.getLog(DeepSeekParam.class);

    /**
     * ID of the model to use, taken from the configured service.
     */
    private String model;

    /**
     * Indicates whether to stream the response.
     */
    private boolean stream;

    /**
     * Used to adjust the randomness of the sample. The higher the parameter, the higher the randomness of the model’s output.
     */
    private float temperature;

    /**
     * This parameter is used to adjust the sampling range of the model. The smaller the value, the more conservative the model’s output.
     */
    private float top_p;

    /**
     * 窗口输入Token
     */
    @JSONField(serialize = false)
    private int inPutToken;

    /**
     * max token
     */
    private Integer max_tokens;

    @MaskingField
    private List<MessageItem4AzureBaiduTencentXf> messages;


    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public DeepSeekParam() {}

    /**
     * Both lookups fail with the same KDBizException message, whether the model record or the
     * service is missing. When the service has no configmodel, the constructor returns without
     * calling setLlmStyle. model then stays null, temperature and top_p stay 0.0, and stream stays
     * false.
     */
    public DeepSeekParam(LlmStyle llmStyle, LLM llm) {
        String llmNumber = llm.getNumber();
        QFilter filter = new QFilter("number", "=", llmNumber);
        DynamicObject llmObj = BusinessDataServiceHelper.loadSingle("aicc_llm", filter.toArray());
        if (llmObj == null) {
            throw new KDBizException(ResManager.loadKDString("未知模型，请检查。", "DeepSeekParam_001", "ai-gai-core"));
        }
        Object pkValue = llmObj.getPkValue();
        QFilter qFilter = new QFilter("llmtype.id", "=", pkValue);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aicc_service", qFilter.toArray());
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("未知模型，请检查。", "DeepSeekParam_001", "ai-gai-core"));
        }
        String configModel = dynamicObject.getString("configmodel");
        if(configModel != null && StringUtils.isNotEmpty(configModel)) {
            logger.info("model:{}", configModel);
            this.model = configModel;
            // Passing a null paramJson forces the style-based branch, so the result depends only
            // on llmStyle.
            setLlmStyle(llmStyle, null);
        }
    }

    @Override
    protected void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // Parsed values replace the style defaults. A missing temperature or top_p takes the
        // default-style value. A missing max_tokens stays null.
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperature = floatOrDefault(paramObj, "temperature", 1.0f);
            this.top_p = floatOrDefault(paramObj, "top_p", 1.0f);
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            this.top_p = 1.0f;
            // A null llmStyle here throws NullPointerException, because Java switches on enums
            // cannot take null. PRECISION gives temperature 0.6, and every other style gives 1.0.
            // max_tokens is left untouched in this branch.
            switch (llmStyle) {
                case PRECISION:
                    this.temperature = 0.6f;
                    break;
                default:
                    this.temperature = 1.0f;
                    break;
            }
        }
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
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

    public List<MessageItem4AzureBaiduTencentXf> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageItem4AzureBaiduTencentXf> messages) {
        this.messages = messages;
    }

    /**
     * inPutToken is never written to the request JSON. It only carries a token count that callers
     * set and read through these overrides.
     */
    @Override
    public int getInPutToken() {
        return inPutToken;
    }

    @Override
    public void setInPutToken(int inPutToken) {
        this.inPutToken = inPutToken;
    }

    /**
     * new JSONObject(true) keeps insertion order, so the keys come out as temperature, top_p,
     * max_tokens. Temperature ranges over 0–2 and top_p over 0–1. Each "value" matches what
     * setLlmStyle applies for the same style, for example PRECISION gives 0.6 and 1. A style other
     * than the three listed leaves "value" out.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);

        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 2);
        temperatureJson.put("ranger", 1);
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
            case PRECISION:
                temperatureJson.put("value", 0.6);
                topPJson.put("value", 1);
                break;
            case CREATIVITY:
            case BALANCE:
                temperatureJson.put("value", 1);
                topPJson.put("value", 1);
                break;
        }
        typeParam.put("temperature", temperatureJson);
        typeParam.put("top_p", topPJson);
        // The max_tokens description comes from the inherited maxTokensKey(), so it is shared with
        // the other parameter classes.
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }


}
