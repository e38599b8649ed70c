/*
 * Gives node executions access to their parameters through a param manager fetched from
 * ParamManagerFactory on each call. It reads the user input and the values of the action's
 * declared input and output parameters. It writes output values back only for parameters declared
 * OUTPUT or BOTH, and converts value maps to text.
 */
package kd.ai.gai.core.flow.biz;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * biz层父类节点
 *
 * @param <T> Action节点类
 */
public abstract class ParamNodeExecution<T extends Action> extends NodeExecution<T> {

    public ParamNodeExecution(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * 获取用户输入
     *
     * @param e
     * @return
     */
    protected String getUserInput(Execution e) {
        Object userInputObj = getParamManager().getParamValue(e, 0, "system.user_input", ParamDirection.BOTH);
        // The start node's system.user_input must be a String when present; an absent value gives
        // an empty string rather than null.
        return userInputObj != null ? (String) userInputObj : "";
    }

    /**
     * 获取节点输出数据
     *
     * @return
     */
    protected Map<String, Object> getOutputParamMap(Execution e) {
        List<ParamDefinition> paramDefList = action.getOutputParams();
        // A LinkedHashMap keeps parameters in their declared order; a repeated name keeps the last
        // value read.
        Map<String, Object> mapResult = new LinkedHashMap<>(paramDefList.size());

        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }

        return mapResult;
    }
    /**
     * 获取完整的输入节点参数（包括固定的、flow上下文的）
     *
     * @return
     */
    protected Map<String, Object> getInputParamMap(Execution e) {
        List<ParamDefinition> paramDefList = action.getInputParams();
        Map<String, Object> mapResult = new LinkedHashMap<>(paramDefList.size());

        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }

        return mapResult;
    }

    /**
     * map中存储的Object转String
     * @param map
     * @return
     */
    protected Map<String, String> toStringMap(Map<String, Object> map) {
        // A null map gives null. A null value becomes "", a String or one of the wrapper types
        // isWrapperType lists uses toString, and any other value is written as JSON. Integer 3
        // gives "3", and a list holding 1 and 2 gives "[1,2]".
        if (map == null) {
            return null;
        }
        Map<String, String> stringMap = new HashMap<>(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object objValue = entry.getValue();
            final String strValue;
            if (objValue == null) {
                strValue = "";
            } else if (!objValue.getClass().isPrimitive() && !isWrapperType(objValue.getClass())) {
                strValue = JSON.toJSONString(objValue);
            } else {
                strValue = objValue.toString();
            }
            stringMap.put(entry.getKey(), strValue);
        }
        return stringMap;
    }

    /**
     * 设置节点输出参数
     * @param e
     * @param outputData
     */
    protected void setOutputParams(Execution e, Map<String, ?> outputData) {
        if (outputData == null) return;

        // A parameter is written only when the map has its name as a key; a key mapped to null is
        // still written, and keys naming no such parameter are ignored.
        List<ParamDefinition> paramDefList = action.getParamByDirection(ParamDirection.OUTPUT, ParamDirection.BOTH);

        paramDefList.forEach(paramDefinition -> {
            if (outputData.containsKey(paramDefinition.getName())) {
                getParamManager().setParamValue(e, action, paramDefinition, outputData.get(paramDefinition.getName()));
            }
        });
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////
//Params
//////////////////////////////////////////////////////////////////////////////////////////////////////
//region Params
    public IParamManager getParamManager() {
        // Every parameter read and write in this class goes through this call, so each access asks
        // the factory for a manager.
        return ParamManagerFactory.createParamManager();
    }

    private boolean isWrapperType(Class<?> clazz) {
        // Covers String and six wrapper classes; toStringMap writes values of any other class as
        // JSON.
        return clazz.equals(Boolean.class) ||
                clazz.equals(Character.class) ||
                clazz.equals(Byte.class) ||
                clazz.equals(Short.class) ||
                clazz.equals(Integer.class) ||
                clazz.equals(Long.class) ||
                clazz.equals(String.class);
    }

//endregion
//////////////////////////////////////////////////////////////////////////////////////////////////////
//Params
//////////////////////////////////////////////////////////////////////////////////////////////////////
}
