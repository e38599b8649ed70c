/*
 * Holds the request for the platform's own model, which uses lists rather than single values.
 * instructions carries the user questions, inputs the role-play system prompts, and temperatures
 * the sampling temperature. setUserInput and setSystem append to their lists and create each list
 * on first use. setLlmStyle rebuilds temperatures as a one-element list from paramJson or from the
 * style. getDefaultTypeParam exposes only temperature (0–1) and max_tokens, under the same
 * "temperatures" key that setLlmStyle parses.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.dataentity.utils.StringUtils;

/**
 * <p>
 *     星瀚 请求参数
 * </p>
 */
public class KingdeeLlmParam extends LlmParam {

    /**
     *  模型输入,一般为一个问题句
     */
    @MaskingField
    private List<String> instructions;
    /**
     * 角色扮演系统提示语
     */
    @MaskingField
    private List<String> inputs;

    /**
     * 温度
     */
    private List<Float> temperatures;

    private Integer max_tokens;

    /**
     * 流式
     */
    private boolean stream;

    public Integer getMax_tokens() {
        return max_tokens;
    }

    public void setMax_tokens(Integer max_tokens) {
        this.max_tokens = max_tokens;
    }

    public KingdeeLlmParam() {
    }

    public List<String> getInputs() {
        return inputs;
    }

    public void setInputs(List<String> inputs) {
        this.inputs = inputs;
    }

    public List<String> getInstructions() {
        return instructions;
    }

    public void setInstructions(List<String> instructions) {
        this.instructions = instructions;
    }

    /**
     * Each call appends another entry, so calling it twice sends two instructions. A null or empty
     * input is still appended.
     */
    public void setUserInput(String userInput) {
        if(this.instructions == null){
            this.instructions = new ArrayList<>();
        }
        this.instructions.add(userInput);
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public List<Float> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<Float> temperatures) {
        this.temperatures = temperatures;
    }

    /**
     * The inputs list is created even when system is empty. After the first call it is an empty
     * list rather than null, while empty or null prompts are skipped.
     */
    public void setSystem(String system) {
        if(this.inputs == null){
            this.inputs = new ArrayList<>();
        }
        if(!StringUtils.isEmpty(system)){
            this.inputs.add(system);
        }
    }

    /**
     * temperatures is replaced on each call, so repeated calls never pile up values. The parsed
     * key is "temperatures", not "temperature". When it is absent, getFloat yields null, and the
     * list then holds a single null element. Without paramJson, CREATIVITY gives 0.8, PRECISION
     * 0.01 and other styles 0.5, and max_tokens is left untouched.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        this.temperatures = new ArrayList<>();
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            this.temperatures.add(paramObj.getFloat("temperatures"));
            this.max_tokens = paramObj.getInteger("max_tokens");
        } else {
            switch (llmStyle) {
                case CREATIVITY:
                    this.temperatures.add(0.8F);
                    break;
                case PRECISION:
                    this.temperatures.add(0.01F);
                    break;
                default:
                    this.temperatures.add(0.5F);
                    break;
            }
        }
    }


    /**
     * There is no top_p entry, since this request carries only temperatures. The "value" defaults
     * match setLlmStyle's style branch. A style other than the three listed leaves "value" out.
     */
    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
        temperatureJson.put("ranger", 3);
        temperatureJson.put("desc",modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name",modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title",modelParamLang.TEMPERATURE_TITLE);
        switch (llmStyle) {
            case CREATIVITY:
                temperatureJson.put("value", 0.8);
                break;
            case PRECISION:
                temperatureJson.put("value", 0.01);
                break;
            case BALANCE:
                temperatureJson.put("value", 0.5);
                break;
        }
        typeParam.put("temperatures", temperatureJson);
        typeParam.put("max_tokens", maxTokensKey());
        return typeParam;
    }

}
