/*
 * Holds a query, a stream flag that starts false, and a list of temperatures instead of a single
 * value. Both constructors go through setLlmStyle, and the no-argument one applies BALANCE, so the
 * list starts as [0.5]. getDefaultTypeParam describes only temperature, with a range of 0 to 1.
 */
package kd.ai.gai.core.domain.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;

public class TsingHuaLlmParam extends LlmParam {

    /**
     * Unlike the other parameter classes here, the no-argument constructor fills defaults. A
     * parsed instance therefore starts with [0.5] until setTemperatures replaces the list.
     */
    public TsingHuaLlmParam() {
        setLlmStyle(LlmStyle.BALANCE, null);
    }

    public TsingHuaLlmParam(LlmStyle llmStyle, String paramJson) {
        setLlmStyle(llmStyle, paramJson);
    }

    private List<Float> temperatures;
    private String query;
    private boolean stream = false;

    public List<Float> getTemperatures() {
        return temperatures;
    }

    public void setTemperatures(List<Float> temperatures) {
        this.temperatures = temperatures;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /**
     * Final, so neither constructor's call can reach a subclass override.
     */
    @Override
    protected final void setLlmStyle(LlmStyle llmStyle, String paramJson) {
        // The list is created only when null, and one value is appended, so a second call would
        // grow it. An absent temperature key appends null. Example: {"temperature":0.3} yields
        // [0.3].
        if (StringUtils.isNotEmpty(paramJson)) {
            JSONObject paramObj = JSON.parseObject(paramJson);
            if (this.temperatures == null) {
                this.temperatures = new ArrayList<>();
            }
            this.temperatures.add(paramObj.getFloat("temperature"));
        } else {
            // Without paramJson the list is replaced rather than appended to: CREATIVITY gives
            // [0.8], PRECISION [0.01] and any other style [0.5].
            this.temperatures = new ArrayList<>();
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

    @Override
    public JSONObject getDefaultTypeParam(LlmStyle llmStyle) {
        JSONObject typeParam = new JSONObject(true);
        JSONObject temperatureJson = new JSONObject();
        temperatureJson.put("min", 0);
        temperatureJson.put("max", 1);
        temperatureJson.put("ranger", 3);
        temperatureJson.put("desc", modelParamLang.TEMPERATURE_DESC);
        temperatureJson.put("name", modelParamLang.TEMPERATURE_NAME);
        temperatureJson.put("title", modelParamLang.TEMPERATURE_TITLE);
        // A style not listed leaves no value key. Only a temperature descriptor is returned, with
        // no top_p or max_tokens entry.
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
        typeParam.put("temperature", temperatureJson);
        return typeParam;
    }
}
