/*
 * Base type for parameter definitions that form trees and carry data between flow nodes. Each
 * definition has a name, direction, visibility and a source: CONSTANT values are kept by
 * subclasses through setConstantValue, REFERENCE values are looked up through a NodeParamPath, and
 * DYNAMIC values cannot be read here. getValue reads a value from the root data according to the
 * source and runs narrow on referenced values. narrow, forSave and forJson return their input
 * unchanged here and are overridden where conversion is needed. Setting a non-null reference path
 * or constant switches the source, so the last such setter called decides how getValue reads the
 * value.
 */
package kd.ai.gai.core.flow.param.define;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamValueHelper;
import kd.ai.gai.flow.dt.DataType;

/**
 * 参数的统一定义 【数据类型】【跨节点流通靠一个树状的参数定义，树之间通过参数的引用描述连接】
 * 可以选择构建ObjectParamDefinition（对象类型）或者BasicParamDefinition（基本类型）
 * 数组类  ArrayParamDefinition
 * 对象类  ObjectParamDefinition
 */
public abstract class ParamDefinition implements DataType, Serializable {

    /**
     * 参数名称，框架内应唯一
     */
    protected String name;

    /**
     * 参数显示名，可选，给前端用的
     */
    protected String displayName;

    /**
     * 参数描述
     */
    protected String description;

    /**
     * 是否必输
     */
    protected boolean required;

    /**
     * 参数类型
     */
    protected ParamType type;

    /**
     * 参数方向（输入、输出、双向）
     */
    protected ParamDirection direction = ParamDirection.BOTH;

    /**
     * 参数可见性（公有、私有）
     */
    protected ParamVisibility visibility = ParamVisibility.PUBLIC;

    /**
     * 参数来源（常量、引用、动态）
     */
    protected ParamSource source = ParamSource.DYNAMIC;

    /**
     * Each named parameter definition declares its own kind through getType; name, direction,
     * visibility and source are then set through the setters.
     */
    protected ParamDefinition(String name) {
        // A blank name is rejected here, though setName later accepts any value without a check.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("参数名称不能为空");
        }
        this.name = name;
        // getType is called from the constructor before subclass fields are initialised, so
        // overrides must return their type without using instance fields. Keeping it as a field
        // means Gson writes a "type" entry, which ParamDefinitionTypeAdapter reads back.
        this.type = getType();
    }

    /**
     * 获取参数名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置参数名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取参数显示名
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * 设置参数显示名
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取参数描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置参数描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 是否必需
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * 设置是否必需
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * 获取参数方向
     */
    public ParamDirection getDirection() {
        // Defaults to BOTH, so isInput and isOutput are both true until a direction is set.
        return direction;
    }

    /**
     * 设置参数方向
     */
    public void setDirection(ParamDirection direction) {
        this.direction = direction;
    }

    /**
     * 获取参数可见性
     */
    public ParamVisibility getVisibility() {
        return visibility;
    }

    /**
     * 设置参数可见性
     */
    public void setVisibility(ParamVisibility visibility) {
        this.visibility = visibility;
    }

    /**
     * 获取参数类型
     */
    public abstract ParamType getType();

    public ParamSource getSource() {
        // Defaults to DYNAMIC, so getValue throws until a constant or a reference path is set.
        return source;
    }

    public void setSource(ParamSource source) {
        this.source = source;
    }

    /**
     * 引用路径，强制要求跟source=引用相匹配
     */
    protected NodeParamPath referencePath;

    public NodeParamPath getReferencePath() {
        return referencePath;
    }

    /**
     * 设置引用路径并自动将source设置为REFERENCE
     */
    public void setReferencePath(NodeParamPath referencePath) {
        this.referencePath = referencePath;
        // A null path clears the reference but leaves the source unchanged; a REFERENCE source can
        // then remain without a path, and getValue throws IllegalStateException.
        if (referencePath != null) {
            this.source = ParamSource.REFERENCE;
        }
    }

    /**
     * 设置引用路径并自动将source设置为REFERENCE
     */
    public void setReferencePath(String referencePathStr) {
        // Null or blank text clears the path without touching the source; other text goes to
        // NodeParamPath.parse, which throws IllegalArgumentException when there is no dot.
        if (referencePathStr == null || referencePathStr.trim().isEmpty()) {
            this.referencePath = null;
        } else {
            this.referencePath = NodeParamPath.parse(referencePathStr);
            this.source = ParamSource.REFERENCE;
        }
    }

    /**
     * 异构引用标记，true表示引用的数据源与目标参数的数据类型不同
     */
    protected boolean heterogeneousReference = false;

    public boolean isHeterogeneousReference() {
        // Only stored and returned here; nothing in this class reads it.
        return heterogeneousReference;
    }

    public void setHeterogeneousReference(boolean heterogeneousReference) {
        this.heterogeneousReference = heterogeneousReference;
    }

    /**
     * 扩展属性
     */
    protected Map<String, String> customProperties;

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    public abstract boolean isConstant();

    public abstract Object getConstantValue();

    protected abstract void setConstantValueInternal(Object value);

    /**
     * 设置常量值，会进行类型检查
     *
     * @param value 要设置的常量值
     */
    public void setConstantValue(Object value) {

            //有值则校验
            if (value != null) {
                // 校验类型是否允许
                validateConstantType(value);
            }
        // 调用内部方法设置值
        setConstantValueInternal(value);

        // Validation runs only for non-null values, but setConstantValueInternal is always called,
        // so null clears the stored constant while the source stays as it was.
        if(value != null) {
            this.source = ParamSource.CONSTANT;
        }
    }

    /**
     * 类型检查规则，此处检查不严格，为了兼容异构展开的数据，运行时应该不会出现类型不一致的问题，在narrow方法中会尝试做转换，无法转换时会报异常
     * @param value
     */
    protected abstract void validateConstantType(Object value);

    public boolean isInput() {
        // BOTH counts as both input and output.
        return direction == ParamDirection.INPUT || direction == ParamDirection.BOTH;
    }

    public boolean isOutput() {
        return direction == ParamDirection.OUTPUT || direction == ParamDirection.BOTH;
    }

    public boolean isReference() {
        return source == ParamSource.REFERENCE;
    }

    public boolean isDynamic() {
        return source == ParamSource.DYNAMIC;
    }

    public boolean isPublic() {
        return visibility == ParamVisibility.PUBLIC;
    }

    public boolean isPrivate() {
        return visibility == ParamVisibility.PRIVATE;
    }

    /**
     * 获取参数定义的值
     *
     * @param rootValue 根输入数据
     * @return 参数值
     */
    public Object getValue(Object rootValue) {
        // A null root returns null before the source is checked, so even a CONSTANT definition
        // yields null here.
        if (rootValue == null) {
            return null;
        }
        Object value = null;
        // A null source makes this switch throw NullPointerException.
        switch (source) {
            case CONSTANT:
                // The stored constant is returned as is, without another pass through narrow.
                value = getConstantValue();
                break;
            case REFERENCE:
                // 处理引用类型
                if (referencePath == null) {
                    throw new IllegalStateException("参数[" + name + "]是引用类型，但引用路径为空");
                }
                // 使用 ParamValueHelper 解析引用路径获取值
                value = ParamValueHelper.resolveValue(rootValue, referencePath);
                // Referenced data comes from another node and may not match this definition, so it
                // is converted here; IllegalArgumentException from narrow propagates to the
                // caller.
                value = narrow(value); // 确保值经过类型收窄处理
                break;
            case DYNAMIC:
                // 动态参数暂不支持直接获取值
                throw new UnsupportedOperationException("动态参数 [" + name + "] 不支持直接获取值");
            default:
                throw new UnsupportedOperationException("未定义的参数类型 [" + source + ":" + name + "]");
        }
        return value;
    }

    /**
     * 将外部类型输入对象转为内部数据类型。
     * 注意：todo narrow函数中表达 剪影（narrow） 的意思，即确保有且仅有此Definition里定义的数据会被留下
     *
     * @param outerValue 外部类型输入对象
     * @return 内部类型对象
     * @throws IllegalArgumentException 如果输入不满足规范
     */
    public Object narrow(Object outerValue) {
        // 对于基本类型，直接返回值，不进行转换
        return outerValue;
    }

    /**
     * 将内部类型对象转为适合存储的类型，可能是常量去除额外信息，也可能是动态类型转换为JSON字符串
     *
     * @param innerValue 内部类型对象
     * @return 适合存储的类型输出对象
     */
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    /**
     * 将内部类型对象转为适合JSON序列化的类型
     * 与forSave不同，forJson的结果可以直接被JSON序列化，不需要转换为String
     * 例如：ObjectParamDefinition可以返回Map对象而不是String
     *
     * @param object 内部类型对象
     * @return 适合JSON序列化的类型输出对象
     */
    public Object forJson(Object object) {
        return object;
    }

    /**
     * 获取当前参数定义的字符串表示
     *
     * @return 格式：类名(name=名称, type=类型, source=来源)
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "(name=" + name + ", type=" + getType() + ", source=" + source + ")";
    }

    /**
     * 获取更详细的参数定义字符串表示
     */
    public String toDetailedString() {
        return toDetailedString(0);
    }

    /**
     * 获取缩进级别的详细字符串表示
     */
    protected String toDetailedString(int level) {
        StringBuilder sb = new StringBuilder();
        // Each level adds a "-- " prefix, so a required constant at level 2 starts with "-- --
        // name [" and ends with " *".
        for (int i = 0; i < level; i++) {
            sb.append("-- ");
        }
        sb.append(name)
                .append(" [").append(getType()).append("]");

        // 添加方向信息
        sb.append(" (");
        switch (direction) {
            case INPUT:
                sb.append("输入");
                break;
            case OUTPUT:
                sb.append("输出");
                break;
            case BOTH:
                sb.append("输入/输出");
                break;
            default:
                sb.append("未知");
                break;
        }
        sb.append(")");

        sb.append(" {");

        switch (source) {
            case CONSTANT:
                sb.append("常量");
                break;
            case REFERENCE:
                sb.append("引用");
                break;
            case DYNAMIC:
                sb.append("动态");
                break;
            default:
                sb.append("未知");
                break;
        }

        // 添加值或引用信息
        if (isReference() && referencePath != null) {
            // A reference path is shown before a constant; isConstant is decided by the subclass.
            sb.append(": ").append(referencePath);
        } else if (isConstant()) {
            Object value = getConstantValue();
            sb.append(": ");
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                String str = (String) value;
                // Strings over 20 characters are cut to their first 17 plus "...", so the quoted
                // text is at most 20 characters.
                if (str.length() > 20) {
                    sb.append("\"").append(str.substring(0, 17)).append("...\"");
                } else {
                    sb.append("\"").append(str).append("\"");
                }
            } else if (value instanceof Collection) {
                // Collections and maps show only their size, not their contents.
                sb.append("集合(").append(((Collection<?>) value).size()).append("项)");
            } else if (value instanceof Map) {
                sb.append("对象(").append(((Map<?, ?>) value).size()).append("属性)");
            } else {
                sb.append(value);
            }
        }

        sb.append("}");

        // 添加可见性信息
        sb.append(" [").append(visibility).append("]");

        // 添加必需标记
        if (isRequired()) {
            sb.append(" *");
        }

        return sb.toString();
    }

}
