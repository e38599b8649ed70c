/*
 * Builds parameter definitions for flow nodes through fluent builders. Static factory methods pick
 * a builder kind and a ParamType or MessageType. The chained setters write straight into one
 * definition object created in the builder's constructor, and build() hands that same object back.
 * The basic, message and format-date builders apply no checks. The object and array builders
 * reject constants of the wrong collection type and, at build(), force the direction of contained
 * definitions to match the container, so setting a container's direction before adding properties
 * only changes when the alignment happens.
 */
package kd.ai.gai.core.flow.param.builder;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * 参数定义构建器工厂
 * 提供静态方法创建不同类型的参数构建器
 */
public class ParamDefinitionBuilder {

    /**
     * 创建字符串参数构建器
     * @param name 参数名称
     * @return 参数构建器
     */
    public static BasicParamBuilder string(String name) {
        // Each factory call creates a fresh builder and a fresh definition, so two calls with the
        // same name yield independent definitions.
        return new BasicParamBuilder(name, ParamType.STRING);
    }

    /**
     * 创建整数参数构建器
     * @param name 参数名称
     * @return 参数构建器
     */
    public static BasicParamBuilder integer(String name) {
        return new BasicParamBuilder(name, ParamType.INTEGER);
    }

    /**
     * 创建浮点数参数构建器
     * @param name 参数名称
     * @return 参数构建器
     */
    public static BasicParamBuilder ffloat(String name) {
        // constantFloat and floatArray both route through this method, so changing the type here
        // changes all three.
        return new BasicParamBuilder(name, ParamType.FLOAT);
    }

    /**
     * 创建布尔参数构建器
     * @param name 参数名称
     * @return 参数构建器
     */
    public static BasicParamBuilder bool(String name) {
        return new BasicParamBuilder(name, ParamType.BOOLEAN);
    }

    /**
     * 创建日期参数构建器
     * @param name 参数名称
     * @return 参数构建器
     */
    public static BasicParamBuilder date(String name) {
        // Produces a plain DATE basic parameter with no format; use formatDate when a format
        // string must be attached through format().
        return new BasicParamBuilder(name, ParamType.DATE);
    }

    /**
     * 创建格式化日期参数构建器
     * @param name 参数名称
     * @return 日期参数构建器
     */
    public static FormatDateParamBuilder formatDate(String name) {
        // Returns the dedicated builder whose format() setter is the only place in this file where
        // a format string is set.
        return new FormatDateParamBuilder(name);
    }

    /**
     * 创建常量字符串参数构建器
     * @param name 参数名称
     * @param constantValue 常量值
     * @return 参数构建器
     */
    public static BasicParamBuilder constantString(String name, String constantValue) {
        // The value goes through BasicParamBuilder.constant, which does not check it against the
        // STRING type and passes a null on unchanged.
        BasicParamBuilder builder = string(name);
        return builder.constant(constantValue);
    }

    /**
     * 创建常量整数参数构建器
     * @param name 参数名称
     * @param constantValue 常量值
     * @return 参数构建器
     */
    public static BasicParamBuilder constantInteger(String name, Integer constantValue) {
        // As with the other constant factories, the Integer reaches constant() without any type or
        // null check at this level.
        BasicParamBuilder builder = integer(name);
        return builder.constant(constantValue);
    }

    /**
     * 创建常量浮点数参数构建器
     * @param name 参数名称
     * @param constantValue 常量值
     * @return 参数构建器
     */
    public static BasicParamBuilder constantFloat(String name, Double constantValue) {
        BasicParamBuilder builder = ffloat(name);
        return builder.constant(constantValue);
    }

    /**
     * 创建常量布尔参数构建器
     * @param name 参数名称
     * @param constantValue 常量值
     * @return 参数构建器
     */
    public static BasicParamBuilder constantBool(String name, Boolean constantValue) {
        BasicParamBuilder builder = bool(name);
        return builder.constant(constantValue);
    }

    /**
     * 创建对象参数构建器
     * @param name 参数名称
     * @return 对象参数构建器
     */
    public static ObjectParamBuilder object(String name) {
        // The object starts with no properties added here; add them with property(), and
        // directions are reconciled when build() is called.
        return new ObjectParamBuilder(name);
    }

    /**
     * 创建数组参数构建器
     * @param name 参数名称
     * @param itemDefinition 数组项定义
     * @return 数组参数构建器
     */
    public static ArrayParamBuilder array(String name, ParamDefinition itemDefinition) {
        // Passing a null itemDefinition makes the ArrayParamBuilder constructor throw
        // IllegalArgumentException.
        return new ArrayParamBuilder(name, itemDefinition);
    }

    /**
     * 创建字符串数组参数构建器
     * @param name 数组参数名称
     * @return 字符串数组参数构建器
     */
    public static ArrayParamBuilder stringArray(String name) {
        // The item is named "item" and built at once with only its name and type set, so its
        // direction is left for ArrayParamBuilder.build() to align with the array.
        return array(name, string("item").build());
    }

    /**
     * 创建整数数组参数构建器
     * @param name 数组参数名称
     * @return 整数数组参数构建器
     */
    public static ArrayParamBuilder integerArray(String name) {
        return array(name, integer("item").build());
    }

    /**
     * 创建浮点数数组参数构建器
     * @param name 数组参数名称
     * @return 浮点数数组参数构建器
     */
    public static ArrayParamBuilder floatArray(String name) {
        return array(name, ffloat("item").build());
    }

    /**
     * 创建布尔数组参数构建器
     * @param name 数组参数名称
     * @return 布尔数组参数构建器
     */
    public static ArrayParamBuilder booleanArray(String name) {
        return array(name, bool("item").build());
    }

    /**
     * 创建日期数组参数构建器
     * @param name 数组参数名称
     * @return 日期数组参数构建器
     */
    public static ArrayParamBuilder dateArray(String name) {
        return array(name, date("item").build());
    }

    /**
     * 创建对象数组参数构建器
     * @param name 数组参数名称
     * @param objectDef 对象类型定义
     * @return 对象数组参数构建器
     */
    public static ArrayParamBuilder objectArray(String name, ObjectParamDefinition objectDef) {
        // objectDef becomes the item definition as given; no object-builder reconciliation runs on
        // it here, and the array's build() may change the item's direction.
        return array(name, objectDef);
    }

    /**
     * 创建消息参数构建器
     * @param name 参数名称
     * @param messageType 消息类型
     * @return 消息参数构建器
     */
    public static MessageParamBuilder message(String name, MessageType messageType) {
        // The MessageType is fixed at construction; this builder offers no setter to change it
        // later.
        return new MessageParamBuilder(name, messageType);
    }

    /**
     * 创建文本消息参数构建器
     * @param name 参数名称
     * @return 文本消息参数构建器
     */
    public static MessageParamBuilder textMessage(String name) {
        return message(name, MessageType.Text);
    }

    /**
     * 创建超链接消息参数构建器
     * @param name 参数名称
     * @return 超链接消息参数构建器
     */
    public static MessageParamBuilder hyperLinkMessage(String name) {
        return message(name, MessageType.HyperLink);
    }

    /**
     * 创建图片信息参数构建器
     * @param name 参数名称
     * @return 图片信息参数构建器
     */
    public static MessageParamBuilder pictureMessage(String name) {
        return message(name, MessageType.Picture);
    }

    /**
     * 创建iframe参数构建器
     * @param name 参数名称
     * @return iframe参数构建器
     */
    public static MessageParamBuilder iframeMessage(String name) {
        return message(name, MessageType.Iframe);
    }

    /**
     * 创建消息数组参数构建器
     * @param name 数组参数名称
     * @param messageType 消息类型
     * @return 消息数组参数构建器
     */
    public static ArrayParamBuilder messageArray(String name, MessageType messageType) {
        // The typed message factories have no array forms, so any message array goes through here
        // with an item named "item" of the given type.
        return array(name, message("item", messageType).build());
    }

    /**
     * 参数构建器的基础接口
     * @param <T> 构建器类型
     * @param <P> 定义类型
     */
    public interface ParamBuilder<T extends ParamBuilder<T, P>, P extends ParamDefinition> {
        /**
         * 获取构建的参数定义
         */
        P getDefinition();

        /**
         * 设置描述信息
         */
        T description(String description);

        /**
         * 设置是否必填
         */
        T required(boolean required);

        /**
         * 设置参数方向
         */
        T direction(ParamDirection direction);

        /**
         * 设置参数可见性
         */
        T visibility(ParamVisibility visibility);

        /**
         * 设置常量值
         */
        T constant(Object value);

        /**
         * 设置引用路径（字符串形式）
         */
        T reference(String referencePathStr);

        /**
         * 设置引用路径
         */
        T reference(NodeParamPath referencePath);

        /**
         * 设置参数为私有
         */
        T makePrivate();

        /**
         * 设置参数为公开
         */
        T makePublic();

        /**
         * 设置参数为输入
         */
        T asInput();

        /**
         * 设置参数为输出
         */
        T asOutput();

        /**
         * 设置参数为输入/输出
         */
        T asBoth();

        /**
         * 构建参数定义
         */
        P build();
    }

    /**
     * 基础参数构建器
     */
    public static class BasicParamBuilder implements ParamBuilder<BasicParamBuilder, BasicParamDefinition> {
        /**
         * The single definition this builder mutates. Every setter writes into it and build()
         * returns it, so edits made after build() still reach the returned definition.
         */
        private final BasicParamDefinition definition;

        /**
         * Name and type are fixed when the definition is created; no method of this builder
         * changes them afterwards.
         */
        public BasicParamBuilder(String name, ParamType type) {
            this.definition = new BasicParamDefinition(name, type);
        }

        @Override
        public BasicParamDefinition getDefinition() {
            // Returns the same instance build() will return, since this builder does no work at
            // build time.
            return definition;
        }

        @Override
        public BasicParamBuilder description(String description) {
            definition.setDescription(description);
            return this;
        }

        @Override
        public BasicParamBuilder required(boolean required) {
            definition.setRequired(required);
            return this;
        }

        @Override
        public BasicParamBuilder direction(ParamDirection direction) {
            definition.setDirection(direction);
            return this;
        }

        @Override
        public BasicParamBuilder visibility(ParamVisibility visibility) {
            definition.setVisibility(visibility);
            return this;
        }

        @Override
        public BasicParamBuilder constant(Object value) {
            // Accepts any value, including one that does not match the parameter's ParamType;
            // unlike the object and array builders, nothing is rejected here.
            definition.setConstantValue(value);
            return this;
        }

        @Override
        public BasicParamBuilder reference(String referencePathStr) {
            definition.setReferencePath(referencePathStr);
            return this;
        }

        @Override
        public BasicParamBuilder reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return this;
        }

        @Override
        public BasicParamBuilder makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return this;
        }

        @Override
        public BasicParamBuilder makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return this;
        }

        @Override
        public BasicParamBuilder asInput() {
            // asInput, asOutput and asBoth call the same setter as direction(), each with a fixed
            // ParamDirection.
            definition.setDirection(ParamDirection.INPUT);
            return this;
        }

        @Override
        public BasicParamBuilder asOutput() {
            definition.setDirection(ParamDirection.OUTPUT);
            return this;
        }

        @Override
        public BasicParamBuilder asBoth() {
            definition.setDirection(ParamDirection.BOTH);
            return this;
        }

        @Override
        public BasicParamDefinition build() {
            // No validation runs; the returned definition is the builder's own instance, so using
            // the builder after build() keeps editing it.
            return definition;
        }
    }

    /**
     * 对象参数构建器
     */
    public static class ObjectParamBuilder implements ParamBuilder<ObjectParamBuilder, ObjectParamDefinition> {
        /**
         * Holds the object definition whose property list is filled by property() and reconciled
         * by validateDirectionConsistency() at build().
         */
        private final ObjectParamDefinition definition;

        public ObjectParamBuilder(String name) {
            this.definition = new ObjectParamDefinition(name);
        }

        @Override
        public ObjectParamDefinition getDefinition() {
            return definition;
        }

        @Override
        public ObjectParamBuilder description(String description) {
            definition.setDescription(description);
            return this;
        }

        @Override
        public ObjectParamBuilder required(boolean required) {
            definition.setRequired(required);
            return this;
        }

        @Override
        public ObjectParamBuilder direction(ParamDirection direction) {
            definition.setDirection(direction);
            return this;
        }

        @Override
        public ObjectParamBuilder visibility(ParamVisibility visibility) {
            definition.setVisibility(visibility);
            return this;
        }

        /**
         * 添加属性定义
         * @param property 属性定义
         * @return 当前构建器
         */
        public ObjectParamBuilder property(ParamDefinition property) {
            // 确保属性的direction与对象一致
            if (definition.getDirection() != null &&
                property.getDirection() != ParamDirection.BOTH &&
                definition.getDirection() != property.getDirection()) {

                // Reached only when the object already has a direction, the property is not BOTH
                // and the two differ. For example, an OUTPUT object given an INPUT property
                // rewrites the property to OUTPUT before it is added. A property added while the
                // object direction is still null keeps its own direction until build().
                ParamDirection objDirection = definition.getDirection();
                // 强制使用相同的direction
                property.setDirection(objDirection);
            }

            // The property is added even when its direction was rewritten, and the rewrite is done
            // on the caller's own definition object; no check for duplicate names happens here.
            definition.addProperty(property);
            return this;
        }

        @Override
        public ObjectParamBuilder constant(Object value) {
            // Only Map values pass. A null also fails the instanceof test and so throws
            // IllegalArgumentException, as does a List or a String.
            if (value instanceof Map) {
                definition.setConstantValue(value);
                return this;
            }
            throw new IllegalArgumentException("对象参数常量值必须是Map类型");
        }

        @Override
        public ObjectParamBuilder reference(String referencePathStr) {
            definition.setReferencePath(referencePathStr);
            return this;
        }

        @Override
        public ObjectParamBuilder reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return this;
        }

        @Override
        public ObjectParamBuilder makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return this;
        }

        @Override
        public ObjectParamBuilder makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return this;
        }

        @Override
        public ObjectParamBuilder asInput() {
            // Goes through direction(), which sets only the object's own direction; properties
            // already added are not realigned until build().
            direction(ParamDirection.INPUT);
            return this;
        }

        @Override
        public ObjectParamBuilder asOutput() {
            direction(ParamDirection.OUTPUT);
            return this;
        }

        @Override
        public ObjectParamBuilder asBoth() {
            direction(ParamDirection.BOTH);
            return this;
        }

        @Override
        public ObjectParamDefinition build() {
            // 确保所有子属性的方向与父对象一致
            validateDirectionConsistency();
            // validateDirectionConsistency runs on every build() call, so building twice reapplies
            // the alignment to any properties added in between.
            return definition;
        }

        /**
         * 验证并确保所有属性的方向与对象一致
         */
        private void validateDirectionConsistency() {
            // With no properties there is nothing to align, and the object's direction is left as
            // it was set, possibly null.
            if (definition.getProperties() == null || definition.getProperties().isEmpty()) {
                return;
            }

            ParamDirection objDirection = definition.getDirection();
            if (objDirection == null) {
                // 如果对象方向未设置，使用第一个属性的方向
                objDirection = definition.getProperties().get(0).getDirection();
                // The first property's direction is adopted and may itself be null; for example,
                // properties [INPUT, OUTPUT] with no object direction give the object INPUT.
                definition.setDirection(objDirection);
            }

            // 确保所有属性的方向与对象一致
            for (ParamDefinition property : definition.getProperties()) {
                // Every property is overwritten to the object direction, including one marked BOTH
                // that property() left alone; continuing the example, the OUTPUT property becomes
                // INPUT.
                if (property.getDirection() != objDirection) {
                    property.setDirection(objDirection);
                }
            }
        }
    }

    /**
     * 数组参数构建器
     */
    public static class ArrayParamBuilder implements ParamBuilder<ArrayParamBuilder, ArrayParamDefinition> {
        private final ArrayParamDefinition definition;

        public ArrayParamBuilder(String name, ParamDefinition itemDefinition) {
            // A null item is rejected up front because build() calls getDirection() on the item
            // definition when aligning directions.
            if (itemDefinition == null) {
                throw new IllegalArgumentException("数组项定义不能为空");
            }
            this.definition = new ArrayParamDefinition(name, itemDefinition);
        }

        @Override
        public ArrayParamDefinition getDefinition() {
            return definition;
        }

        @Override
        public ArrayParamBuilder description(String description) {
            definition.setDescription(description);
            return this;
        }

        @Override
        public ArrayParamBuilder required(boolean required) {
            definition.setRequired(required);
            return this;
        }

        @Override
        public ArrayParamBuilder direction(ParamDirection direction) {
            definition.setDirection(direction);
            return this;
        }

        @Override
        public ArrayParamBuilder visibility(ParamVisibility visibility) {
            definition.setVisibility(visibility);
            return this;
        }

        @Override
        public ArrayParamBuilder constant(Object value) {
            // Only List values are accepted; null or any other type throws
            // IllegalArgumentException.
            if (value instanceof List) {
                definition.setConstantValue(value);
                return this;
            }
            throw new IllegalArgumentException("数组参数常量值必须是List类型");
        }

        @Override
        public ArrayParamBuilder reference(String referencePathStr) {
            definition.setReferencePath(referencePathStr);
            return this;
        }

        @Override
        public ArrayParamBuilder reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return this;
        }

        @Override
        public ArrayParamBuilder makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return this;
        }

        @Override
        public ArrayParamBuilder makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return this;
        }

        @Override
        public ArrayParamBuilder asInput() {
            // As in the object builder, this sets only the array's own direction through
            // direction(); the item is aligned at build().
            direction(ParamDirection.INPUT);
            return this;
        }

        @Override
        public ArrayParamBuilder asOutput() {
            direction(ParamDirection.OUTPUT);
            return this;
        }

        @Override
        public ArrayParamBuilder asBoth() {
            direction(ParamDirection.BOTH);
            return this;
        }

        @Override
        public ArrayParamDefinition build() {
            // 确保数组项的方向与数组一致
            validateDirectionConsistency();
            // When the item's direction differed from the array's, it has been changed in place
            // before this return.
            return definition;
        }

        /**
         * 验证并确保项定义的方向与数组一致
         */
        private void validateDirectionConsistency() {
            ParamDefinition itemDef = definition.getItemDefinition();
            // Direction flows one way per build: from the item to the array when the array has
            // none, otherwise from the array to the item. For example, an OUTPUT array holding an
            // INPUT item rewrites the item to OUTPUT.
            ParamDirection arrayDirection = definition.getDirection();

            // 如果数组方向未设置，使用项定义的方向
            if (arrayDirection == null) {
                // For example, stringArray("tags").build() with no direction set copies the item's
                // direction onto the array, whatever that is, possibly leaving both null.
                arrayDirection = itemDef.getDirection();
                definition.setDirection(arrayDirection);
            } else if (itemDef.getDirection() != arrayDirection) {
                // 确保项定义的方向与数组一致
                itemDef.setDirection(arrayDirection);
            }
        }
    }

    /**
     * 消息参数构建器
     */
    public static class MessageParamBuilder implements ParamBuilder<MessageParamBuilder, MessageParamDefinition> {
        /**
         * Holds the message definition; like the basic builder, this builder returns it from
         * build() without any checks.
         */
        private final MessageParamDefinition definition;

        public MessageParamBuilder(String name, MessageType messageType) {
            this.definition = new MessageParamDefinition(name, messageType);
        }

        @Override
        public MessageParamDefinition getDefinition() {
            return definition;
        }

        @Override
        public MessageParamBuilder description(String description) {
            definition.setDescription(description);
            return this;
        }

        @Override
        public MessageParamBuilder required(boolean required) {
            definition.setRequired(required);
            return this;
        }

        @Override
        public MessageParamBuilder direction(ParamDirection direction) {
            definition.setDirection(direction);
            return this;
        }

        @Override
        public MessageParamBuilder visibility(ParamVisibility visibility) {
            definition.setVisibility(visibility);
            return this;
        }

        @Override
        public MessageParamBuilder constant(Object value) {
            // Any value is accepted as a message constant; nothing ties it to the MessageType.
            definition.setConstantValue(value);
            return this;
        }

        @Override
        public MessageParamBuilder reference(String referencePathStr) {
            definition.setReferencePath(referencePathStr);
            return this;
        }

        @Override
        public MessageParamBuilder reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return this;
        }

        @Override
        public MessageParamBuilder makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return this;
        }

        @Override
        public MessageParamBuilder makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return this;
        }

        @Override
        public MessageParamBuilder asInput() {
            // This calls the setter directly rather than going through direction(); the effect on
            // the definition is the same as direction(INPUT).
            definition.setDirection(ParamDirection.INPUT);
            return this;
        }

        @Override
        public MessageParamBuilder asOutput() {
            definition.setDirection(ParamDirection.OUTPUT);
            return this;
        }

        @Override
        public MessageParamBuilder asBoth() {
            definition.setDirection(ParamDirection.BOTH);
            return this;
        }

        @Override
        public MessageParamDefinition build() {
            return definition;
        }
    }

    /**
     * Builds a FormatDateParamDefinition the same way the basic builder works, with no checks,
     * plus format() for the date format string.
     */
    public static class FormatDateParamBuilder implements ParamBuilder<FormatDateParamBuilder, FormatDateParamDefinition> {
        private final FormatDateParamDefinition definition;

        public FormatDateParamBuilder(String name) {
            this.definition = new FormatDateParamDefinition(name);
        }

        /**
         * Not declared on ParamBuilder, so it is reachable only through a FormatDateParamBuilder
         * reference. Every setter here returns that type, so it can appear anywhere in a chain.
         */
        public FormatDateParamBuilder format(String format) {
            definition.setFormat(format);
            return this;
        }

        @Override
        public FormatDateParamDefinition getDefinition() {
            return definition;
        }

        @Override
        public FormatDateParamBuilder description(String description) {
            definition.setDescription(description);
            return this;
        }

        @Override
        public FormatDateParamBuilder required(boolean required) {
            definition.setRequired(required);
            return this;
        }

        @Override
        public FormatDateParamBuilder direction(ParamDirection direction) {
            definition.setDirection(direction);
            return this;
        }

        @Override
        public FormatDateParamBuilder visibility(ParamVisibility visibility) {
            definition.setVisibility(visibility);
            return this;
        }

        @Override
        public FormatDateParamBuilder constant(Object value) {
            // Any value is stored; the format string is neither applied to the constant nor
            // checked against it here.
            definition.setConstantValue(value);
            return this;
        }

        @Override
        public FormatDateParamBuilder reference(String referencePathStr) {
            definition.setReferencePath(referencePathStr);
            return this;
        }

        @Override
        public FormatDateParamBuilder reference(NodeParamPath referencePath) {
            definition.setReferencePath(referencePath);
            return this;
        }

        @Override
        public FormatDateParamBuilder makePrivate() {
            definition.setVisibility(ParamVisibility.PRIVATE);
            return this;
        }

        @Override
        public FormatDateParamBuilder makePublic() {
            definition.setVisibility(ParamVisibility.PUBLIC);
            return this;
        }

        @Override
        public FormatDateParamBuilder asInput() {
            definition.setDirection(ParamDirection.INPUT);
            return this;
        }

        @Override
        public FormatDateParamBuilder asOutput() {
            definition.setDirection(ParamDirection.OUTPUT);
            return this;
        }

        @Override
        public FormatDateParamBuilder asBoth() {
            definition.setDirection(ParamDirection.BOTH);
            return this;
        }

        @Override
        public FormatDateParamDefinition build() {
            // Returns the same mutable definition; neither the format nor the constant is
            // validated.
            return definition;
        }
    }
}
