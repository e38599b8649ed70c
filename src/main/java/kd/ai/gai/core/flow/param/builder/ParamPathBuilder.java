package kd.ai.gai.core.flow.param.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamValueHelper;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 参数路径构建器
 * 提供流式API构建节点参数路径
 */
public class ParamPathBuilder {

    /**
     * 创建路径构建器
     * @param nodeId 节点ID
     * @param paramName 参数名称
     * @return 路径构建器
     */
    public static PathBuilder from(String nodeId, String paramName) {
        // This is the same as builder(); both create a new builder with no segments.
        return new PathBuilder(nodeId, paramName);
    }

    /**
     * 创建路径构建器
     * @param nodeId 节点ID
     * @param paramName 参数名称
     * @return 路径构建器
     */
    public static PathBuilder builder(String nodeId, String paramName) {
        return new PathBuilder(nodeId, paramName);
    }

    /**
     * 路径构建器
     */
    public static class PathBuilder {
        private final String nodeId;
        private final String paramName;
        /**
         * Segments are kept in call order, and build() and buildReferenceString() both use this
         * list.
         */
        private final List<String> pathSegments = new ArrayList<>();

        private PathBuilder(String nodeId, String paramName) {
            this.nodeId = nodeId;
            this.paramName = paramName;
        }

        /**
         * 添加属性访问
         * @param propertyName 属性名称
         * @return 当前构建器
         */
        public PathBuilder property(String propertyName) {
            pathSegments.add(propertyName);
            return this;
        }

        /**
         * 添加数组索引访问
         * @param index 数组索引
         * @return 当前构建器
         */
        public PathBuilder index(int index) {
            // The index is stored as its decimal string, so index(2) adds "2". Negative values are
            // not rejected; index(-1) adds "-1".
            pathSegments.add(String.valueOf(index));
            return this;
        }

        /**
         * 添加所有数组项访问
         * @return 当前构建器
         */
        public PathBuilder allItems() {
            // This adds a single "*" segment standing for all array items.
            pathSegments.add("*");
            return this;
        }

        /**
         * 添加所有数组项的属性访问
         * @param propertyName 属性名称
         * @return 当前构建器
         */
        public PathBuilder allItemsProperty(String propertyName) {
            // This adds one segment, "*.name", not two. So allItemsProperty("name") gives
            // ["*.name"], while allItems().property("name") gives ["*", "name"].
            pathSegments.add("*." + propertyName);
            return this;
        }

        /**
         * 构建路径
         * @return 节点参数路径
         */
        public NodeParamPath build() {
            // Each call creates a new NodeParamPath from the segments added so far.
            return new NodeParamPath(nodeId, paramName, pathSegments);
        }

        /**
         * 构建引用路径字符串
         * @return 引用路径字符串
         */
        public String buildReferenceString() {
            return ParamPathHelper.generateFullPath(nodeId, paramName, pathSegments);
        }

        /**
         * 解析路径并获取值
         * @param execution 流程执行上下文
         * @return 解析的值
         */
        public Object getValue(Execution execution) {
            // The path is rebuilt on every call, so segments added between calls affect later
            // lookups.
            NodeParamPath path = build();
            return ParamValueHelper.resolveValue(execution, path);
        }
    }

    /**
     * 设置参数的引用路径
     * @param paramDef 参数定义
     * @param nodeId 节点ID
     * @param paramName 参数名称
     * @param propertyPath 属性路径
     */
    public static void setReferencePath(
            ParamDefinition paramDef,
            String nodeId,
            String paramName,
            List<String> propertyPath) {
        // This replaces any reference path the definition already had.
        NodeParamPath path = new NodeParamPath(nodeId, paramName, propertyPath);
        paramDef.setReferencePath(path);
    }

    /**
     * 创建参数引用路径字符串
     * @param nodeId 节点ID
     * @param paramName 参数名称
     * @param propertySegments 属性路径段
     * @return 引用路径字符串
     */
    public static String createReferenceString(String nodeId, String paramName, String... propertySegments) {
        // The varargs are copied into a modifiable ArrayList. With no segments the list is empty;
        // passing a null array throws a NullPointerException.
        List<String> segments = new ArrayList<>(Arrays.asList(propertySegments));
        return ParamPathHelper.generateFullPath(nodeId, paramName, segments);
    }

    /**
     * 从字符串解析参数引用路径
     * @param referenceString 引用路径字符串
     * @return 节点参数路径
     */
    public static NodeParamPath parseReferenceString(String referenceString) {
        return ParamPathHelper.parseFullPath(referenceString);
    }
}
