/*
 * Holds one node's variable snapshot, with each variable keyed by its name and flagged as input or
 * output. It also offers name-to-value views of the inputs and outputs and a character count of
 * all values. nodeAt and variableAt start at Integer.MAX_VALUE until a caller sets them.
 */
package kd.ai.gai.core.flow.var;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.node.ExecutionNodeType;

/**
 * 节点变量信息数据类
 * 表示单个节点的变量集合
 */
public class NodeVariablesInfo {
    /**
     * 节点ID
     */
    private String nodeId;

    /**
     * 节点名称
     */
    private String nodeName;

    /**
     * 执行的节点类型
     */
    private ExecutionNodeType executionNodeType;

    /**
     * 全部变量（输入和输出）的映射
     * key: 变量名, value: 变量信息
     */
    private Map<String, VariableInfo> variables = new HashMap<>();

    /**
     * 节点索引
     */
    private int nodeAt = Integer.MAX_VALUE;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public ExecutionNodeType getExecutionNodeType() {
        return executionNodeType;
    }

    public void setExecutionNodeType(ExecutionNodeType executionNodeType) {
        this.executionNodeType = executionNodeType;
    }

    public int getNodeAt() {
        return nodeAt;
    }

    public void setNodeAt(int nodeAt) {
        this.nodeAt = nodeAt;
    }

    public Map<String, VariableInfo> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, VariableInfo> variables) {
        this.variables = variables;
    }

    /**
     * 获取输入变量映射
     */
    public Map<String, String> getInputVars() {
        // Returns a new map of input name to value. variables must not be null, since it is
        // iterated without a check.
        Map<String, String> result = new HashMap<>();
        for (VariableInfo var : variables.values()) {
            if (var.isInput()) {
                result.put(var.getName(), var.getValue());
            }
        }
        return result;
    }

    /**
     * 获取输出变量映射
     */
    public Map<String, String> getOutputVars() {
        // The complement of getInputVars: the same walk keeping only variables whose input flag is
        // false. It also requires variables to be non-null.
        Map<String, String> result = new HashMap<>();
        for (VariableInfo var : variables.values()) {
            if (!var.isInput()) {
                result.put(var.getName(), var.getValue());
            }
        }
        return result;
    }

    /**
     * 变量信息类
     */
    public static class VariableInfo {
        /**
         * 变量名称
         */
        private String name;

        /**
         * 变量类型
         */
        private String type;

        /**
         * 变量值
         */
        private String value;

        /**
         * 变量描述
         */
        private String desc;

        /**
         * 是否是输入变量
         */
        private boolean isInput;

        /**
         * Properties中的完整key
         */
        private String valueKey;

        /**
         * 变量在节点中的顺序索引
         */
        private int variableAt = Integer.MAX_VALUE;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public boolean isInput() {
            return isInput;
        }

        public void setInput(boolean input) {
            isInput = input;
        }

        public String getValueKey() {
            return valueKey;
        }

        public void setValueKey(String valueKey) {
            this.valueKey = valueKey;
        }

        public int getVariableAt() {
            return variableAt;
        }

        public void setVariableAt(int variableAt) {
            this.variableAt = variableAt;
        }
    }

    /**
     * 计算节点中所有变量值的总字符数
     *
     * @return 节点数据总字符数
     */
    public int calculateDataSize() {
        // Sums the String lengths (UTF-16 units) of all values, skipping null entries and null
        // values; names, types and descriptions are not counted. For example, values "abc" and
        // "hello" give 8. A null or empty map gives 0.
        int size = 0;
        if (variables == null || variables.isEmpty()) {
            return 0;
        }
        
        for (VariableInfo var : variables.values()) {
            if (var != null && var.getValue() != null) {
                size += var.getValue().length();
            }
        }
        
        return size;
    }
}
