/*
 * Derives the definition a reference points at. Starting from the referenced parameter's
 * definition, it walks the reference's property segments through object properties and array
 * items, then returns a renamed deep copy of the definition found. Wildcard segments wrap the
 * result in a new array definition, because the reference then yields one value per element. The
 * copy is marked with the reference path, its source is set to REFERENCE throughout, and its root
 * becomes an INPUT, PRIVATE parameter. Copying goes through cloneDefinition, which rebuilds each
 * definition kind and copies description, required flag, direction and visibility.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

public class ParamReferenceHelper {
    /**
     * 根据路径解析引用类型的参数定义
     *
     * @param paramName 参数名称
     * @param sourceParamDef 源参数定义
     * @param referencePath 引用路径
     * @return 解析后的参数定义
     */
    public static ParamDefinition resolveReference(String paramName,
                                                  ParamDefinition sourceParamDef,
                                                  NodeParamPath referencePath) {
        // 解析并获取目标参数定义
        ParamDefinition resolvedDef = resolveDefinition(paramName, sourceParamDef, referencePath.getPropertyPath());

        // 确保定义被标记为引用类型
        resolvedDef.setReferencePath(referencePath);
        // Source is set on every nested property and array item too, but only the root gets the
        // referencePath.
        setSourceRecursively(resolvedDef); // 递归设置所有嵌套定义为引用
        // Direction and visibility are overwritten at the root only; nested definitions keep the
        // values copied from the source.
        resolvedDef.setDirection(ParamDirection.INPUT); // 默认为输入方向
        resolvedDef.setVisibility(ParamVisibility.PRIVATE); // 默认为私有可见性

        return resolvedDef;
    }

    private static void setSourceRecursively(ParamDefinition def) {
        // 设置当前对象
        def.setSource(ParamSource.REFERENCE);

        if (def instanceof kd.ai.gai.core.flow.param.define.ObjectParamDefinition) {
            ObjectParamDefinition objDef = (ObjectParamDefinition) def;

            // 递归处理所有属性
            for (ParamDefinition property : objDef.getProperties()) {
                setSourceRecursively(property);
            }
        } else if (def instanceof kd.ai.gai.core.flow.param.define.ArrayParamDefinition) {
            // Arrays recurse into their single item definition; a null item is skipped.
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) def;

            // 递归处理数组项定义
            if (arrayDef.getItemDefinition() != null) {
                setSourceRecursively(arrayDef.getItemDefinition());
            }
        }
    }

    /**
     * 解析参数定义的具体实现
     */
    private static ParamDefinition resolveDefinition(String paramName,
                                                    ParamDefinition sourceDef,
                                                    List<String> propertyPath) {
        // Recursion ends when no segments remain, and the definition reached is copied under the
        // caller's name.
        if (propertyPath == null || propertyPath.isEmpty()) {
            // 如果没有路径，直接返回克隆的源定义，并更新名称
            return cloneDefinition(paramName, sourceDef);
        }

        String segment = propertyPath.get(0);
        // subList is a view of the caller's list, so segments are not copied at each recursion
        // step.
        List<String> remainingPath = propertyPath.subList(1, propertyPath.size());

        // The segment kinds match ParamPathHelper's encoding: digits, '*' and '*.name' address
        // arrays, and anything else is an object property.
        if (segment.matches("\\d+") || "*".equals(segment) || segment.startsWith("*.")) {
            // 处理数组索引、通配符或通配符属性
            return resolveArraySegment(paramName, sourceDef, segment, remainingPath);
        } else {
            // 处理对象属性
            return resolveObjectProperty(paramName, sourceDef, segment, remainingPath);
        }
    }

    /**
     * 解析数组段（索引、通配符或通配符属性）
     */
    private static ParamDefinition resolveArraySegment(String paramName,
                                                      ParamDefinition sourceDef,
                                                      String segment,
                                                      List<String> remainingPath) {
        if (!(sourceDef instanceof ArrayParamDefinition)) {
            throw new IllegalArgumentException("路径段[" + segment + "]指定了数组访问，但源定义不是数组类型");
        }

        ArrayParamDefinition arrayDef = (ArrayParamDefinition) sourceDef;
        ParamDefinition itemDef = arrayDef.getItemDefinition();

        // Worked example: given an array of objects {name, age}, '*' alone copies the whole array,
        // while '*' followed by name yields an array whose item is the name definition, renamed
        // item.
        if ("*".equals(segment)) {
            // 通配符，表示所有元素
            if (remainingPath.isEmpty()) {
                // 仅通配符，返回整个数组
                return cloneArrayDefinition(paramName, arrayDef);
            } else {
                // 通配符后继续解析
                ParamDefinition resolvedItemDef = resolveDefinition("item", itemDef, remainingPath);
                // copyCommonProperties is not applied to this new wrapper, so it has only what the
                // constructor sets, not the source array's description and flags.
                return new ArrayParamDefinition(paramName, resolvedItemDef);
            }
        } else if (segment.startsWith("*.")) {
            // 通配符后面跟属性，如 *.userName
            String property = segment.substring(2);

            // '*.name' needs object items so the property can be looked up; a missing property
            // throws instead of returning null.
            if (!(itemDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException("通配符属性[" + segment + "]要求数组项为对象类型");
            }

            ObjectParamDefinition objItemDef = (ObjectParamDefinition) itemDef;
            ParamDefinition propDef = objItemDef.getProperty(property);

            if (propDef == null) {
                throw new IllegalArgumentException("找不到属性[" + property + "]在数组项定义中");
            }

            // Worked example: for users[*].name, the segment is '*.name' and the result is an
            // array named paramName whose item is a copy of the name definition called item.
            if (remainingPath.isEmpty()) {
                // 仅到通配符属性，返回该属性的数组
                return new ArrayParamDefinition(paramName, cloneDefinition("item", propDef));
            } else {
                // 通配符属性后继续解析
                ParamDefinition resolvedPropDef = resolveDefinition("item", propDef, remainingPath);
                return new ArrayParamDefinition(paramName, resolvedPropDef);
            }
        } else {
            // 数字索引，表示数组中的单个元素
            Integer.parseInt(segment);

            // The parseInt above only rejects indexes too large for int; otherwise the number is
            // unused, because the item definition describes every element alike and a single
            // element resolves to that item, not to an array.
            if (remainingPath.isEmpty()) {
                // 仅到数组元素，返回该元素定义
                // 这里我们不考虑数组被固定大小的可能性，直接使用克隆的项定义
                return cloneDefinition(paramName, itemDef);
            } else {
                // 特殊情况：数字索引后继续解析属性
                // 这会取该索引处元素的属性
                return resolveDefinition(paramName, itemDef, remainingPath);
            }
        }
    }

    /**
     * 解析对象属性
     */
    private static ParamDefinition resolveObjectProperty(String paramName,
                                                        ParamDefinition sourceDef,
                                                        String propertyName,
                                                        List<String> remainingPath) {
        // Object segments need an ObjectParamDefinition and an existing property; either failure
        // throws IllegalArgumentException naming the segment.
        if (!(sourceDef instanceof ObjectParamDefinition)) {
            throw new IllegalArgumentException("路径段[" + propertyName + "]指定了属性访问，但源定义不是对象类型");
        }

        ObjectParamDefinition objDef = (ObjectParamDefinition) sourceDef;
        ParamDefinition propDef = objDef.getProperty(propertyName);

        if (propDef == null) {
            throw new IllegalArgumentException("找不到属性[" + propertyName + "]在对象定义中");
        }

        if (remainingPath.isEmpty()) {
            // 仅到属性，返回该属性定义
            return cloneDefinition(paramName, propDef);
        } else {
            // 属性后继续解析
            return resolveDefinition(paramName, propDef, remainingPath);
        }
    }

    /**
     * 克隆参数定义
     */
    public static ParamDefinition cloneDefinition(String paramName, ParamDefinition source) {
        // A null source reaches the final branch and throws NullPointerException from getClass;
        // any other unknown kind throws UnsupportedOperationException.
        if (source instanceof FormatDateParamDefinition) {
            return cloneFormatDateDefinition(paramName, (FormatDateParamDefinition) source);
        } else if (source instanceof BasicParamDefinition) {
            return cloneBasicDefinition(paramName, (BasicParamDefinition) source);
        } else if (source instanceof ObjectParamDefinition) {
            return cloneObjectDefinition(paramName, (ObjectParamDefinition) source);
        } else if (source instanceof ArrayParamDefinition) {
            return cloneArrayDefinition(paramName, (ArrayParamDefinition) source);
        } else {
            throw new UnsupportedOperationException("不支持的参数定义类型: " + source.getClass().getName());
        }
    }

    /**
     * 克隆日期格式化参数定义
     */
    private static FormatDateParamDefinition cloneFormatDateDefinition(String paramName, FormatDateParamDefinition source) {
        // The format is carried over through the constructor, and the shared fields through
        // copyCommonProperties.
        FormatDateParamDefinition clone = new FormatDateParamDefinition(paramName, source.getFormat());
        copyCommonProperties(source, clone);
        return clone;
    }

    /**
     * 克隆基础参数定义
     */
    private static BasicParamDefinition cloneBasicDefinition(String paramName, BasicParamDefinition source) {
        BasicParamDefinition clone = new BasicParamDefinition(paramName, source.getType());
        copyCommonProperties(source, clone);
        return clone;
    }

    /**
     * 克隆对象参数定义
     */
    private static ObjectParamDefinition cloneObjectDefinition(String paramName, ObjectParamDefinition source) {
        // Properties are deep-copied one by one and keep their own names; only the top-level copy
        // takes paramName.
        ObjectParamDefinition clone = new ObjectParamDefinition(paramName);
        copyCommonProperties(source, clone);

        // 克隆所有属性
        for (ParamDefinition property : source.getProperties()) {
            // 使用属性自己的名称为克隆属性命名
            ParamDefinition propClone = cloneDefinition(property.getName(), property);
            clone.addProperty(propClone);
        }

        return clone;
    }

    /**
     * 克隆数组参数定义
     */
    private static ArrayParamDefinition cloneArrayDefinition(String paramName, ArrayParamDefinition source) {
        // 克隆数组项
        ParamDefinition itemClone = cloneDefinition(source.getItemDefinition().getName(), source.getItemDefinition());
        // The item copy keeps its own name while the array copy takes paramName; a null item
        // definition throws NullPointerException before this point.
        ArrayParamDefinition clone = new ArrayParamDefinition(paramName, itemClone);
        copyCommonProperties(source, clone);
        return clone;
    }

    /**
     * 复制通用属性
     */
    private static void copyCommonProperties(ParamDefinition source, ParamDefinition target) {
        // Only these four fields are copied, and source, reference path and constant value are
        // not, which is why resolveReference sets source and path afterwards.
        target.setDescription(source.getDescription());
        target.setRequired(source.isRequired());
        target.setDirection(source.getDirection());
        target.setVisibility(source.getVisibility());
    }
}
