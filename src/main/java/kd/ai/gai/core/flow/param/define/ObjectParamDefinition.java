/*
 * Defines an object-typed parameter as a list of child parameter definitions and turns outside
 * values into maps shaped by those children. narrow accepts a Map, a JSON object string, or any
 * other value, which goes to ObjectToParamValueConverter. For a map it keeps only the declared
 * properties and passes each value through that child's own narrow, so nested definitions are
 * narrowed recursively. A constant is stored as the narrowed map. forJson also rebuilds a map from
 * declared properties only, while forSave writes the value as a fastjson string. A direction
 * change, or a switch to PRIVATE visibility, is pushed down to the children.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.converter.ObjectToParamValueConverter;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.validate.JsonValidator;

public class ObjectParamDefinition extends ParamDefinition implements JsonValidator {
    
    /**
     * getProperties hands out a read-only view; changes go through addProperty, setProperties or
     * clearProperties.
     */
    private List<ParamDefinition> properties = new ArrayList<>();
    
    /**
     * Holds the narrowed constant; isConstant needs both a CONSTANT source and a non-null map.
     */
    private Map<String, Object> constantMap;

    public ObjectParamDefinition(String name) {
        super(name);
    }

    @Override
    public ParamType getType() {
        return ParamType.OBJECT;
    }
    
    /**
     * 设置参数方向，同时递归设置所有子属性的方向
     */
    @Override
    public void setDirection(ParamDirection direction) {
        super.setDirection(direction);
        
        // 递归设置所有子属性的方向
        if (properties != null) {
            for (ParamDefinition property : properties) {
                // Each call dispatches to the child's own setter, so nested object definitions
                // pass the direction further down.
                property.setDirection(direction);
            }
        }
    }
    
    /**
     * 设置参数可见性，同时递归设置所有子属性的可见性
     */
    @Override
    public void setVisibility(ParamVisibility visibility) {
        super.setVisibility(visibility);
        
        // 如果可见性变为私有，递归设置所有子属性为私有
        if (visibility == ParamVisibility.PRIVATE && properties != null) {
            for (ParamDefinition property : properties) {
                property.setVisibility(ParamVisibility.PRIVATE);
            }
        }
    }

    public List<ParamDefinition> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    public void setProperties(List<ParamDefinition> properties) {
        // Copies the argument, so the caller's list is not shared; a null argument throws
        // NullPointerException from the ArrayList constructor.
        this.properties = new ArrayList<>(properties);
    }

    public void addProperty(ParamDefinition property) {
        this.properties.add(property);
    }

    public ParamDefinition getProperty(String name) {
        // Linear search by name; with duplicate names the first one wins, and null means no match.
        return properties.stream()
                .filter(p -> p.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public void clearProperties() {
        this.properties.clear();
    }

    @Override
    public boolean isConstant() {
        // A CONSTANT source whose map is still null is not reported as constant.
        return source == ParamSource.CONSTANT && constantMap != null;
    }

    @Override
    public Object getConstantValue() {
        return constantMap;
    }

    @Override
    protected void setConstantValueInternal(Object value) {

        // 将输入对象转换为 Map
        this.constantMap = (Map<String, Object>) narrow(value);

    }
    
    @Override
    protected void validateConstantType(Object value) {
        
        // 允许类型不匹配
    }

    /**
     * 将外部类型输入对象转为内部数据类型。
     * 注意：todo narrow函数中表达 剪影（narrow） 的意思，即确保有且仅有此Definition里定义的数据会被留下
     *
     * @param outerValue 外部类型输入对象
     * @return 内部类型对象
     * @throws IllegalArgumentException 如果输入不满足规范
     */
    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null; // 允许空值
        }

        try {
            // 处理Map类型
            if (outerValue instanceof Map) {
                Map<?, ?> inputMap = (Map<?, ?>) outerValue;
                Map<String, Object> resultMap = new HashMap<>();

                // 处理每个属性
                for (ParamDefinition propDef : getProperties()) {
                    String propName = propDef.getName();

                    // 检查是否有该属性值
                    Object propValue = inputMap.get(propName);
                    // A missing or null optional property is left out, but a required one is still
                    // passed as null to its child's narrow. With name required and age optional,
                    // {"age":null} becomes {"name":<name's narrow(null)>}, and input keys that are
                    // not declared are dropped.
                    if (propValue == null && !propDef.isRequired()) {
                        continue; // 跳过不必要的空值属性
                    }

                    // 通过属性定义的narrow方法转换属性值
                    resultMap.put(propName, propDef.narrow(propValue));
                }

                return resultMap;
            }

            // 处理String类型
            if (outerValue instanceof String) {
                String strValue = (String) outerValue;
                // Only strings that isJsonObject accepts are checked by validContent and parsed
                // here; any other string falls through to the converter below.
                if (isJsonObject(strValue)){
                    validContent(strValue);
                    try {
                        // 尝试将字符串解析为JSON对象
                        Map<String, Object> jsonMap = JSON.parseObject(strValue);
                        // 递归处理解析后的Map
                        return this.narrow(jsonMap);
                    } catch (Exception e) {
                        // Any failure inside the try, including one raised while narrowing a child
                        // property, is reported under this parsing message.
                        throw new IllegalArgumentException("无法将字符串解析为有效的JSON对象: " + strValue, e);
                    }
                }
            }

            // 处理其他类型（Java POJO等）
            try {
                return ObjectToParamValueConverter.toParamValue(this, outerValue);
            } catch (Exception e) {
                // The converter's exception is not attached as the cause; only the value's class
                // and text are reported.
                throw new IllegalArgumentException("无法将类型 [" + outerValue.getClass().getName() + "] 的值 '" + outerValue + "' 转换为对象类型");
            }
        } catch (Exception e) {
            // An IllegalArgumentException is rethrown as is, and any other exception is wrapped,
            // so conversion failures surface as IllegalArgumentException.
            if (e instanceof IllegalArgumentException) {
                throw e;
            }
            throw new IllegalArgumentException("对象类型转换失败: " + e.getMessage(), e);
        }
    }

    @Override
    public Object forSave(Object innerValue) {
        return JSON.toJSONString(innerValue);
    }

    @Override
    public Object forJson(Object object) {
        if(object == null){
            return null;
        }
        // Unlike narrow, this does no conversion from strings or other objects, so any non-Map
        // value is rejected.
        if (!(object instanceof Map)) {
            throw new IllegalArgumentException("类型不匹配: 参数[" + getName() + "]期望对象类型(Map)，实际为" + object.getClass().getName());
        }

        Map<?, ?> map = (Map<?, ?>) object;
        Map<String, Object> result = new java.util.HashMap<>();
        
        // 处理每个属性
        for (ParamDefinition property : getProperties()) {
            String propName = property.getName();
            
            // 如果map中存在该属性，则进行相应的类型转换
            if (map.containsKey(propName)) {
                result.put(propName, property.forJson(map.get(propName)));
            }
            // 否则不将该属性加入结果中（类似forSave的处理）
        }
        
        return result;
    }
    
    /**
     * 重写 toDetailedString 方法，添加属性列表的详细显示
     */
    @Override
    protected String toDetailedString(int level) {
        StringBuilder sb = new StringBuilder(super.toDetailedString(level));
        sb.append("\r\n");
        
        // 递归显示所有属性
        for (ParamDefinition property : getProperties()) {
            sb.append(property.toDetailedString(level + 1)).append("\r\n");
        }
        
        // 截掉末尾的一个字符
        if (!getProperties().isEmpty()) {
            // Removes one character, the final '\n', so the text still ends with '\r'; with no
            // properties the header's trailing "\r\n" stays intact.
            sb.setLength(sb.length() - 1);
        }
        
        return sb.toString();
    }
}
