package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Json;

/**
 * 基础类型参数定义类
 * 
 * 包含的基本类型有: 
 * 1. 字符串类型 - 文本数据
 * 2. 整数类型 - 整数数值
 * 3. 浮点类型 - 小数数值
 * 4. 布尔类型 - 是/否值
 * 5. 日期类型 - 日期和时间值
 * 
 * 复杂类型的定义参考:
 * - 对象类型: ObjectParamDefinition
 * - 消息类型: MessageParamDefinition
 */
public class BasicParamDefinition extends ParamDefinition {
    // Private fields
    private Object constantValue;          // 常量值
    
    /**
     * 构造函数 - 所有类型的参数定义
     * 
     * @param name 参数名称
     * @param type 参数类型
     */
    public BasicParamDefinition(String name, ParamType type) {
        super(name);
        // OBJECT and ARRAY are carried only by their own definition classes.
        if (type == ParamType.OBJECT || type == ParamType.ARRAY) {
            throw new IllegalArgumentException("基本类型参数不能为对象或数组类型");
        }
        this.type = type;
    }
    
    @Override
    public ParamType getType() {
        return type;
    }
    
    @Override
    public boolean isConstant() {
        // narrow(null) returns null, so a null constant never counts as constant.
        return source == ParamSource.CONSTANT && constantValue != null;
    }
    
    @Override
    public Object getConstantValue() {
        // 对于日期类型，使用线程安全的格式化器
        if (Objects.requireNonNull(type) == ParamType.DATE && constantValue != null && !(constantValue instanceof String)) {
            // DATE constants are stored as the millisecond value from narrow (a Timestamp for a
            // FormatDateParamDefinition without format). They are read back as formatted text
            // through a per-thread formatter, so this getter returns a String for DATE. One with a
            // format already stores the text in that format, which is returned as stored.
            return Json.DATE_TIME_FORMAT.get().format(new java.util.Date(D.l(constantValue)));
        }
        return constantValue;
    }
    
    @Override
    protected void setConstantValueInternal(Object value) {
        // Values are stored narrowed, in the same form narrow produces for the type.
        this.constantValue = narrow(value);
        
    }
    
    @Override
    protected void validateConstantType(Object value) {
    }
    
    // 类型特定设置方法
    public void setStringValue(String value) {
        // The typed setters reject a call that does not match the declared type before any
        // conversion.
        if (type != ParamType.STRING) {
            throw new IllegalArgumentException("参数类型不是字符串类型");
        }
        setConstantValue(value);
    }
    
    public void setIntegerValue(Integer value) {
        if (type != ParamType.INTEGER) {
            throw new IllegalArgumentException("参数类型不是整数类型");
        }
        setConstantValue(value);
    }
    
    public void setFloatValue(Float value) {
        if (type != ParamType.FLOAT) {
            throw new IllegalArgumentException("参数类型不是浮点数类型");
        }
        setConstantValue(value);
    }
    
    public void setBooleanValue(Boolean value) {
        if (type != ParamType.BOOLEAN) {
            throw new IllegalArgumentException("参数类型不是布尔类型");
        }
        setConstantValue(value);
    }
    
    public void setDateValue(Date value) {
        if (type != ParamType.DATE) {
            throw new IllegalArgumentException("参数类型不是日期类型");
        }
        setConstantValue(value);
    }
    
    // 验证方法
    private void validateStringConstraints(String value) {
    }
    
    private void validateNumberConstraints(Number value) {
    }
    
    // 工具类支持方法
    /**
     * 智能转换外部值到内部存储结构
     * 
     * <p>该方法根据参数类型智能转换外部输入值：</p>
     * 
     * <ul>
     *   <li>字符串类型：Collection/Map -> JSON格式</li>
     *   <li>数值类型：字符串 -> 数值，数值 -> 该类型</li>
     *   <li>布尔类型：0/1 -> false/true，"true"/"false" -> 对应布尔值</li>
     *   <li>日期类型：日期值 -> 时间戳</li>
     * </ul>
     * 
     * @param outerValue 外部值（原始数据）
     * @return 转换后的内部值
     * @throws IllegalArgumentException 转换失败时抛出
     */
    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        }
        
        try {
            switch (type) {
                // Map and Collection become JSON text. BigDecimal uses toPlainString, so 1E+3
                // becomes "1000", not "1E+3".
                case STRING:
                    // 字符串类型narrow（Collection/Map -> JSON格式）
                    if (outerValue instanceof Map || outerValue instanceof Collection) {
                        return JSON.toJSONString(outerValue);
                    } else if (outerValue instanceof BigDecimal) {
                        // 特殊处理BigDecimal类型
                        return ((BigDecimal) outerValue).toPlainString();
                    } else {
                        return outerValue.toString();
                    }
                    
                case INTEGER:
                    // 整数类型narrow（使用统一方法）
                    return D.l(outerValue);
                    
                case FLOAT:
                    // 浮点类型narrow
                    return D.d(outerValue);
                    
                case BOOLEAN:
                    // 布尔类型narrow（0/1 -> false/true，"true"/"false" -> 对应布尔值）
                    return D.x(outerValue);
                    
                case DATE:
                    // 日期类型narrow（日期值 -> 时间戳）
                    return D.t(outerValue).getTime();
                    
                // No type reaches the parent here: the constructor keeps OBJECT and ARRAY out, and
                // every other case is handled above.
                default:
                    // 其他类型交给父类处理
                    return super.narrow(outerValue);
            }
        } catch (Exception e) {
            // Every conversion failure is reported with the offending value and the target type.
            throw new IllegalArgumentException("无法将值'" + outerValue + "'转换为类型" + type, e);
        }
    }
    

}
