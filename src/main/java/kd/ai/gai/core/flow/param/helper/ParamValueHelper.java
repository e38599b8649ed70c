/*
 * Reads a value out of a runtime root object along the property segments of a NodeParamPath,
 * treating Lists as arrays and Maps as objects. Node id and parameter name play no part here; the
 * caller has already used them to pick the root value. Wildcard segments fan out over a list,
 * apply the remaining segments to each element by recursion, and collect the results into a new
 * list.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

public class ParamValueHelper {
    /**
     * Non-reference or null definitions give null rather than an error; a reference definition
     * without a path is inconsistent and throws IllegalStateException.
     */
    public static Object getReferencedValue(Object rootValue, ParamDefinition paramDef) {
        // 1. 验证参数类型为引用类型
        if (paramDef == null || !paramDef.isReference()) {
            return null;
        }

        // 2. 获取引用路径
        NodeParamPath referencePath = paramDef.getReferencePath();
        if (referencePath == null) {
            throw new IllegalStateException("引用类型参数 " + paramDef.getName() + " 缺少引用路径");
        }

        return resolveValue(rootValue, referencePath);
    }

    /**
     * 根据参数路径从根值中解析出对应的值
     *
     * @param rootValue 源根值（如来自上下文或其他地方的完整对象）
     * @param paramPath 参数路径
     * @return 解析得到的值，如果根值或路径为空则返回null
     * @throws IllegalArgumentException 当路径解析过程中发生错误时抛出
     */
    public static Object resolveValue(Object rootValue, NodeParamPath paramPath) {
        // 1. 基本检查
        if (rootValue == null || paramPath == null) {
            return null;
        }

        // 2. 获取属性路径
        List<String> propertyPath = paramPath.getPropertyPath();
        // An empty path returns the root itself, which is the case for a reference to a whole
        // parameter.
        if (propertyPath == null || propertyPath.isEmpty()) {
            // 如果没有属性路径，直接返回根值
            return rootValue;
        }

        return resolvePropertyPath(rootValue, propertyPath);
    }

    public static Object resolveValue(Object rootValue, String pathString) {
        // The string must be a full node.param path, but only its tail is applied; for n1.p.a[0]
        // the segments a and 0 are used.
        NodeParamPath paramPath  = ParamPathHelper.parseFullPath(pathString);
        return resolveValue(rootValue, paramPath);
    }
    /**
     * 递归解析属性路径
     *
     * @param current 当前值（可能是对象、Map或基础类型）
     * @param pathSegments 剩余的路径段
     * @return 解析得到的值
     * @throws IllegalArgumentException 当路径解析过程中发生错误时抛出
     */
    public static Object resolvePropertyPath(Object current, List<String> pathSegments) {
        if (current == null || pathSegments == null || pathSegments.isEmpty()) {
            return current;
        }

        // 处理路径段序列
        Object currentValue = current;

        for (int i = 0; i < pathSegments.size(); i++) {
            // A null reached partway ends the walk with null; missing keys never throw.
            if (currentValue == null) {
                // 如果当前值已经为null但还有路径段，则无法继续
                return null;
            }

            // 获取当前路径段
            String segment = pathSegments.get(i);

            // Worked example: root {users:[{name:a},{name:b},null]} with segments users and *.name
            // gives [a, b], because null items are skipped.
            if ("*".equals(segment) || segment.startsWith("*.")) {
                // 处理通配符
                if (!(currentValue instanceof List)) {
                    throw new IllegalArgumentException("无法在非数组类型上使用通配符: " +
                            currentValue.getClass().getName());
                }

                List<?> sourceList = (List<?>) currentValue;

                // 如果通配符是路径的最后一段，直接返回列表
                if ("*".equals(segment) && i == pathSegments.size() - 1) {
                    return sourceList;
                }

                // 处理通配符后跟属性的情况 (*.property)
                String subProperty = null;
                if (segment.startsWith("*.")) {
                    subProperty = segment.substring(2); // 去掉 "*." 前缀
                }

                // 获取通配符后的剩余路径
                List<String> remainingPath = pathSegments.subList(i + 1, pathSegments.size());

                List<Object> resultList = new ArrayList<>();
                for (Object item : sourceList) {
                    if (item == null) continue;

                    Object itemToProcess = item;

                    // 如果有子属性引用，先提取子属性
                    if (subProperty != null) {
                        // With *.name each item must be a Map; a missing key gives null, which is
                        // still added when no segments follow.
                        if (!(item instanceof Map)) {
                            throw new IllegalArgumentException("无法在非对象类型上访问子属性: " +
                                    item.getClass().getName());
                        }
                        Map<?, ?> map = (Map<?, ?>) item;
                        itemToProcess = map.get(subProperty);
                    }

                    // 处理剩余路径
                    if (!remainingPath.isEmpty()) {
                        // Elements whose remaining path resolves to null are dropped, so the
                        // result can be shorter than the source list.
                        Object subResult = resolvePropertyPath(itemToProcess, remainingPath);
                        if (subResult != null) {
                            resultList.add(subResult);
                        }
                    } else {
                        // 没有剩余路径，使用提取到的值
                        resultList.add(itemToProcess);
                    }
                }

                return resultList;
            } else if (segment.matches("\\d+")) {
                // 数组索引
                int index = Integer.parseInt(segment);

                if (!(currentValue instanceof List)) {
                    throw new IllegalArgumentException("无法用索引访问非数组类型: " +
                            currentValue.getClass().getName());
                }

                List<?> sourceList = (List<?>) currentValue;

                // Segments contain only digits, so the index is never negative; an index past the
                // end gives null rather than IndexOutOfBoundsException.
                if (index >= sourceList.size()) {
                    // 索引越界，返回null
                    return null;
                }

                currentValue = sourceList.get(index);
            } else {
                // 对象属性
                if (!(currentValue instanceof Map)) {
                    throw new IllegalArgumentException("无法访问非对象类型的属性: " +
                            currentValue.getClass().getName());
                }

                Map<?, ?> map = (Map<?, ?>) currentValue;
                // Any other segment is a Map key lookup; an absent key gives null, which the next
                // iteration turns into a null result.
                currentValue = map.get(segment);
            }
        }

        return currentValue;
    }
}
