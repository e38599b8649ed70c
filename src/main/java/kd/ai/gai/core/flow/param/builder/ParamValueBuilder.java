/*
 * Collects parameter values through a fluent API whose callbacks nest, guided by a ParamDefinition
 * tree. Each leaf value goes into one flat map under a path key such as "user.name", "tags[0]" or
 * "[1].id", and build() turns that map back into nested Maps and Lists. Builder holds the flat
 * map, the current BuildContext (path plus definition) and one item counter per open array path.
 * object() and array() put a nested context in place while their callback runs and restore the
 * previous one when it returns, so every write inside lands under the nested path.
 * ArrayItemsBuilder works directly on its parent Builder's state, and build() walks the definition
 * tree again, reads the keys back out and passes the result to the root definition's narrow().
 */
package kd.ai.gai.core.flow.param.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * Holds no state itself; every value collected lives in a Builder instance obtained from
 * forDefinition.
 */
public class ParamValueBuilder {

    /**
     * Each call returns an independent Builder whose context starts at the empty root path with
     * the given definition.
     */
    public static Builder forDefinition(ParamDefinition definition) {
        return new Builder(definition);
    }


    /**
     * 构建上下文
     */
    private static class BuildContext {
        /**
         * Position in the same key form used by the flat map; it is empty at the root, so a
         * top-level field is keyed by its bare name.
         */
        private final String path;
        private final ParamDefinition definition;

        private BuildContext(String path, ParamDefinition definition) {
            this.path = path;
            this.definition = definition;
        }

        static BuildContext root(ParamDefinition definition) {
            return new BuildContext("", definition);
        }

        /**
         * Joins with a dot except at the root: root plus "name" gives "name", "user" plus "name"
         * gives "user.name", and "list[2]" plus "id" gives "list[2].id".
         */
        BuildContext field(String fieldName, ParamDefinition fieldDef) {
            String newPath = path.isEmpty() ? fieldName : path + "." + fieldName;
            return new BuildContext(newPath, fieldDef);
        }

        /**
         * Appends the index with no dot, so "tags" with index 0 gives "tags[0]" and the root array
         * path "" with index 1 gives "[1]"; buildArrayFromFlatData parses exactly these forms.
         */
        BuildContext arrayItem(int index, ParamDefinition itemDef) {
            String newPath = path + "[" + index + "]";
            return new BuildContext(newPath, itemDef);
        }

        /**
         * 获取定义类型的描述名称
         */
        String getDefinitionTypeName() {
            // Used only to build error messages; a definition outside the three handled kinds is
            // reported by its class's simple name.
            if (definition instanceof BasicParamDefinition) {
                return "基本类型(" + definition.getType() + ")";
            } else if (definition instanceof ObjectParamDefinition) {
                return "对象类型";
            } else if (definition instanceof ArrayParamDefinition) {
                return "数组类型";
            } else {
                return definition.getClass().getSimpleName();
            }
        }

        /**
         * 判断当前定义是否为值类型
         */
        boolean isValueType() {
            // Only BasicParamDefinition counts, so a message-typed context fails both setValue
            // overloads even though ArrayItemsBuilder.item accepts message items.
            return definition instanceof BasicParamDefinition;
        }
    }

    /**
     * 参数值构建器
     */
    public static class Builder {
        /**
         * Fixed at construction; build() and the root-level array() read it instead of the current
         * context.
         */
        private final ParamDefinition rootDefinition;
        /**
         * Keyed by full path; a second write to the same path replaces the first value.
         */
        private final Map<String, Object> flatData = new HashMap<>();

        // 上下文维护: 当前构建上下文（路径+定义）
        private BuildContext context;

        // 数组索引计数器: key=数组路径, value=当前索引
        private final Map<String, Integer> arrayIndexCounters = new HashMap<>();

        private Builder(ParamDefinition definition) {
            this.rootDefinition = definition;
            this.context = BuildContext.root(definition);
        }

        /**
         * 设置当前上下文的值
         * 仅当当前上下文为基本类型时可用
         */
        public Builder setValue(Object value) {
            // object() and array() only ever install object or array definitions as the context,
            // so this branch is reached only when the root definition itself is basic; the value
            // is then stored under the empty path, which is where buildFromFlatData reads a basic
            // root.
            if (context.isValueType()) {
                // 当前上下文已经是字段路径，直接设置值
                flatData.put(context.path, value);
                return this;
            }

            throw new IllegalArgumentException(
                    "当前上下文不是基本类型或消息类型，无法直接设置值。"
                            + "当前类型: " + context.getDefinitionTypeName() + "，路径: " + context.path
            );
        }

        /**
         * 指定字段名，设置字段值
         * <p>
         * 注意：
         * - 仅对<b>基本类型</b>的参数使用
         * - 对象类型请使用 {@link #object(String, Consumer)}
         * - 数组类型请使用 {@link #array(String, Consumer)}
         */
        public Builder setValue(String fieldName, Object value) {
            // Throws unless the current context is an object that declares fieldName, so this also
            // rejects calls made directly in an array context.
            ParamDefinition fieldDef = getFieldDefinition(fieldName);
            // Built only for its type checks; its path is never read.
            BuildContext fieldContext = new BuildContext("", fieldDef);

            if (!fieldContext.isValueType()) {
                throw new IllegalArgumentException(
                        "字段 '" + fieldName + "' 不是基本类型或消息类型，请使用object或array方法。"
                                + "字段类型: " + fieldContext.getDefinitionTypeName()
                );
            }

            // Uses the same joining rule as BuildContext.field, so inside object("user", ...) a
            // call to setValue("name", "Li") stores "Li" under "user.name".
            String fieldPath = context.path.isEmpty() ? fieldName : context.path + "." + fieldName;
            flatData.put(fieldPath, value);
            return this;
        }

        /**
         * 指定字段名,相当于将上下文切换到对象下,对对象下属性设置值
         * 仅对<b>对象类型</b>的字段使用
         * 适用于：非数组元素对象（普通字段）
         */
        public Builder object(String fieldName, Consumer<Builder> objectBuilder) {
            ParamDefinition fieldDef = getFieldDefinition(fieldName);

            if (!(fieldDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException(
                        "字段 '" + fieldName + "' 不是对象类型。"
                                + "字段类型: " + new BuildContext("", fieldDef).getDefinitionTypeName()
                );
            }

            // 获取字段定义并创建新上下文
            BuildContext oldContext = context;
            // While the callback runs, field lookups resolve against this object definition and
            // keys get its path as prefix; the outer context comes back once accept returns.
            context = oldContext.field(fieldName, fieldDef);

            // 执行对象构建
            objectBuilder.accept(this);

            // 恢复旧上下文
            context = oldContext;

            return this;
        }

        /**
         * 指定字段名,相当于将上下文切换到数组下,对数组下属性设置值
         * 仅对<b>数组类型</b>的字段使用
         * 适用于：数组字段
         */
        public Builder array(String fieldName, Consumer<ArrayItemsBuilder> arrayBuilder) {
            ParamDefinition fieldDef = getFieldDefinition(fieldName);

            if (!(fieldDef instanceof ArrayParamDefinition)) {
                throw new IllegalArgumentException(
                        "字段 '" + fieldName + "' 不是数组类型。"
                                + "字段类型: " + new BuildContext("", fieldDef).getDefinitionTypeName()
                );
            }

            // 进入数组上下文
            BuildContext oldContext = context;
            context = oldContext.field(fieldName, fieldDef);
            // Captured before the callback so the counter and the items builder keep addressing
            // this array while nested callbacks move the context.
            String arrayPath = context.path;

            // 初始化数组索引计数器
            arrayIndexCounters.put(arrayPath, 0);

            // 创建数组项构建器并执行
            ArrayItemsBuilder itemsBuilder = new ArrayItemsBuilder(this, arrayPath);
            // Each item, object or array call on itemsBuilder takes the next index from the
            // counter, so elements are numbered 0, 1, 2 in call order; since the counter restarts
            // at 0 on entry, calling array() again for the same field reuses indices 0, 1, ... and
            // replaces values already stored under them.
            arrayBuilder.accept(itemsBuilder);

            // 清理计数器，恢复上下文
            arrayIndexCounters.remove(arrayPath);
            // Dropping the counter means a later array() call for this path starts fresh.
            context = oldContext;

            return this;
        }

        /**
         * 为根级数组添加数组项
         * 仅当<b>根参数为数组类型</b>时使用
         *
         * @param arrayBuilder 数组项构建器
         * @return 当前构建器
         */
        public Builder array(java.util.function.Consumer<ArrayItemsBuilder> arrayBuilder) {
            // 根参数必须是数组
            if (!(rootDefinition instanceof ArrayParamDefinition)) {
                // The context is left as it is, because the root context already carries the array
                // definition that the ArrayItemsBuilder methods cast from builder.context.
                throw new IllegalArgumentException(
                        "根参数不是数组类型，无法使用此方法。"
                                + "根参数类型: " + BuildContext.root(rootDefinition).getDefinitionTypeName()
                );
            }

            // 使用根路径
            String arrayPath = "";

            // 初始化数组索引计数器
            arrayIndexCounters.put(arrayPath, 0);

            // 创建数组项构建器并执行
            ArrayItemsBuilder itemsBuilder = new ArrayItemsBuilder(this, arrayPath);
            // Root elements are keyed "[0]", "[1]", ..., which buildArrayFromFlatData handles
            // through its empty-path case.
            arrayBuilder.accept(itemsBuilder);

            // 清理计数器
            arrayIndexCounters.remove(arrayPath);

            return this;
        }

        /**
         * 构建最终结果
         */
        public Object build() {
            // 构建原始数据
            Object result = buildFromFlatData(rootDefinition, flatData, "");

            // 使用 narrow() 截窄类型并进行校验
            return rootDefinition.narrow(result);
        }

        /**
         * 校验字段并返回字段定义
         */
        private ParamDefinition getFieldDefinition(String fieldName) {
            // Fields can only be looked up in an object context; every other branch throws with a
            // hint about which method fits that context.
            if (context.definition instanceof ObjectParamDefinition) {
                ObjectParamDefinition objDef = (ObjectParamDefinition) context.definition;
                ParamDefinition fieldDef = objDef.getProperty(fieldName);

                // getProperty giving null means the object declares no such field.
                if (fieldDef == null) {
                    throw new IllegalArgumentException("在对象中找不到字段: '" + fieldName + "'");
                }

                return fieldDef;
            } else if (context.definition instanceof ArrayParamDefinition) {
                throw new IllegalArgumentException(
                        "当前上下文是数组类型 (" + context.path + ")，不能直接设置字段。"
                                + "如果要操作数组项，请使用对应的数组方法。"
                                + "如果当前是根级数组，请使用无参数的 array() 方法。"
                );
            } else if (context.isValueType()) {
                throw new IllegalArgumentException(
                        "当前上下文是基本类型或消息类型 (" + context.getDefinitionTypeName() + ")，不能设置字段 '"
                                + fieldName + "'。请直接使用 setValue() 方法。"
                );
            } else {
                throw new IllegalArgumentException(
                        "当前上下文类型 (" + context.getDefinitionTypeName() + ") 不支持设置字段。"
                );
            }
        }
    }

    /**
     * 数组项构建器
     */
    public static class ArrayItemsBuilder {
        /**
         * Has no storage of its own; it reads and writes the parent Builder's flat map, counters
         * and context directly.
         */
        private final Builder builder;
        /**
         * Key prefix for this array's elements and key of its counter; empty for a root array.
         */
        private final String arrayPath;

        private ArrayItemsBuilder(Builder builder, String arrayPath) {
            this.builder = builder;
            this.arrayPath = arrayPath;
        }

        /**
         * 添加数组项——仅当<b>数组项为基本类型或消息类型</b>时使用
         */
        public ArrayItemsBuilder item(Object value) {
            // 获取并递增索引
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            // The index is consumed before the item type is checked, so a call that then throws
            // still advances the numbering.
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            // This cast depends on builder.context pointing at this array, as it does while the
            // enclosing array callback runs.
            ParamDefinition itemDef = arrayDef.getItemDefinition();

            BuildContext itemContext = new BuildContext("", itemDef);
            // Accepts basic and message items alike, unlike Builder.setValue, which takes only
            // basic definitions.
            if (!(itemDef instanceof BasicParamDefinition) && !(itemDef instanceof MessageParamDefinition)) {
                throw new IllegalArgumentException(
                        "数组项不是基本类型或消息类型，请使用object或array方法。"
                                + "数组项类型: " + itemContext.getDefinitionTypeName()
                );
            }

            // 存储值
            builder.flatData.put(arrayPath + "[" + index + "]", value);
            return this;
        }

        /**
         * 批量添加数组项——仅当<b>数组项为基本类型或消息类型</b>时使用
         */
        public ArrayItemsBuilder items(Iterable<?> values) {
            // Each element passes through item(), so each one is checked on its own and numbered
            // after any items already added to this array.
            for (Object value : values) {
                item(value);
            }
            return this;
        }

        /**
         * 添加对象数组项——仅当<b>数组项为对象/结构体</b>时使用
         * 类似于 builder.object() 但用于数组元素
         */
        public ArrayItemsBuilder object(java.util.function.Consumer<Builder> objectBuilder) {
            // 获取并递增索引
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            ParamDefinition itemDef = arrayDef.getItemDefinition();

            // Rejects non-object item definitions before the context is switched, so a failed call
            // leaves the context unchanged.
            if (!(itemDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException(
                        "数组项不是对象类型，请使用item方法。"
                                + "数组项类型: " + new BuildContext("", itemDef).getDefinitionTypeName()
                );
            }

            // 进入数组项对象上下文
            BuildContext oldContext = builder.context;
            // For array path "list" and the second object call, index is 1, so setValue("id", 7)
            // inside the callback writes 7 under "list[1].id".
            builder.context = oldContext.arrayItem(index, itemDef);

            // 执行对象构建
            objectBuilder.accept(builder);

            // 恢复旧上下文
            builder.context = oldContext;

            return this;
        }

        /**
         * 添加数组数组项——仅当<b>数组项为数组类型</b>时使用
         * 类似于 builder.array(fieldName) 但用于数组元素
         */
        public ArrayItemsBuilder array(java.util.function.Consumer<ArrayItemsBuilder> arrayItemBuilder) {
            // 获取并递增索引
            int index = builder.arrayIndexCounters.getOrDefault(arrayPath, 0);
            builder.arrayIndexCounters.put(arrayPath, index + 1);

            // 校验数组项定义
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) builder.context.definition;
            ParamDefinition itemDef = arrayDef.getItemDefinition();

            if (!(itemDef instanceof ArrayParamDefinition)) {
                throw new IllegalArgumentException(
                        "数组项不是数组类型，请使用适当的方法。"
                                + "数组项类型: " + new BuildContext("", itemDef).getDefinitionTypeName()
                );
            }

            // 进入数组项数组上下文
            BuildContext oldContext = builder.context;
            builder.context = oldContext.arrayItem(index, itemDef);
            // For an array of arrays at "m", the second nested array gets path "m[1]" and elements
            // "m[1][0]", "m[1][1]"; the nested path has its own counter, so the outer numbering
            // continues independently.
            String nestedArrayPath = builder.context.path;

            // 初始化嵌套数组索引计数器
            builder.arrayIndexCounters.put(nestedArrayPath, 0);

            // 创建数组项构建器并执行
            ArrayItemsBuilder nestedBuilder = new ArrayItemsBuilder(builder, nestedArrayPath);
            // Nested builders share the same Builder, so deeper levels stack their paths the same
            // way without extra state.
            arrayItemBuilder.accept(nestedBuilder);

            // 清理计数器，恢复上下文
            builder.arrayIndexCounters.remove(nestedArrayPath);
            builder.context = oldContext;

            return this;
        }
    }

    /**
     * 从扁平化数据构建嵌套对象
     * 只处理当前层级，然后递归委托给对应的子 definition
     */
    private static Object buildFromFlatData(ParamDefinition definition, Map<String, Object> flatData, String currentPath) {
        // Dispatches on definition kind; anything that is neither object nor array, message
        // definitions included, is read straight from the key equal to currentPath, giving null
        // when nothing was stored there.
        if (definition instanceof ObjectParamDefinition) {
            return buildObjectFromFlatData((ObjectParamDefinition) definition, flatData, currentPath);
        } else if (definition instanceof ArrayParamDefinition) {
            return buildArrayFromFlatData((ArrayParamDefinition) definition, flatData, currentPath);
        } else {
            // 基本类型或消息类型
            return flatData.get(currentPath);
        }
    }

    /**
     * 构建对象类型
     */
    private static Map<String, Object> buildObjectFromFlatData(ObjectParamDefinition definition, Map<String, Object> flatData, String currentPath) {
        // HashMap, so the result does not keep the declared property order.
        Map<String, Object> result = new HashMap<>();

        // Driven by the declared properties, so flat-map keys that match no declared property are
        // never read.
        for (ParamDefinition property : definition.getProperties()) {
            String propertyName = property.getName();

            // 计算完整路径：如果有当前路径前缀，需要拼接
            String propertyPath;
            // At the root the bare name is used, matching how BuildContext.field and
            // setValue(String, Object) form keys.
            if (currentPath.isEmpty()) {
                // 根级别的定义
                propertyPath = propertyName;
            } else {
                // 如果当前路径不为空，拼接子属性路径
                propertyPath = currentPath + "." + propertyName;
            }

            // An optional object with no stored key under "prop." is skipped entirely; otherwise
            // it would come back as an empty, non-null Map and be included. Required objects are
            // always built, possibly as empty maps.
            if (property instanceof ObjectParamDefinition && !property.isRequired()
                    && !hasKeyUnder(flatData, propertyPath)) {
                continue;
            }

            // 委托给对应的子 definition
            Object propertyValue = buildFromFlatData(property, flatData, propertyPath);

            // 检查是否需要include this field
            if (propertyValue != null || property.isRequired()) {
                // Optional properties that come back null are left out, while required ones are
                // put even when null; arrays come back as lists, empty when nothing was stored,
                // and are therefore always included.
                result.put(propertyName, propertyValue);
            }
        }

        return result;
    }

    /**
     * Matches only keys below path plus a dot, so "a" matches "a.b" but not "ab.c"; object fields
     * are always stored in that dotted form.
     */
    private static boolean hasKeyUnder(Map<String, Object> flatData, String path) {
        for (String key : flatData.keySet()) {
            if (key.startsWith(path + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建数组类型
     */
    private static List<Object> buildArrayFromFlatData(ArrayParamDefinition definition, Map<String, Object> flatData, String currentPath) {
        // An empty list is returned when no key matches, never null.
        List<Object> result = new ArrayList<>();
        ParamDefinition itemDef = definition.getItemDefinition();

        // 查找所有数组项的索引
        Map<Integer, Boolean> indexes = new HashMap<>();
        // Checks every key; for path "tags", both "tags[0]" and "tags[1].x" yield indices, while
        // "tagsX[0]" fails the "tags[" prefix test.
        for (String key : flatData.keySet()) {
            if (key.startsWith(currentPath + "[")) {
                // The search starts just after this level's "[", so the first "]" closes this
                // level's index: for key "m[0][1]" with path "m" it finds 0, and with path "m[0]"
                // it finds 1. For the root path "", key "[2]" gives 2.
                int closeBracket = key.indexOf(']', currentPath.length() + 1);
                if (closeBracket > 0) {
                    String indexStr = key.substring(currentPath.length() + 1, closeBracket);
                    try {
                        int index = Integer.parseInt(indexStr);
                        // Used as a set, so "list[0].a" and "list[0].b" record index 0 only once.
                        indexes.put(index, true);
                    } catch (NumberFormatException e) {
                        // 索引不是数字，跳过
                    }
                }
            }
        }

        // 按索引顺序构建数组
        List<Integer> sortedIndexes = new ArrayList<>(indexes.keySet());
        // Ascending order restores the order of the add calls; gaps in the numbering are not
        // filled.
        java.util.Collections.sort(sortedIndexes);

        for (int index : sortedIndexes) {
            String indexPath = currentPath + "[" + index + "]";
            // 委托给数组元素定义
            Object itemValue = buildFromFlatData(itemDef, flatData, indexPath);
            // Null elements are dropped, which shifts later elements: items "a", null, "b" stored
            // at 0, 1, 2 build the list ["a", "b"].
            if (itemValue != null) {
                result.add(itemValue);
            }
        }

        return result;
    }
}
