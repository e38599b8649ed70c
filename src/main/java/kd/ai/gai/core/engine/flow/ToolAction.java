/*
 * Flow node data for a tool call: which tool and operation to run, plus the declared input and
 * output variables, all exposed through getters only.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 工具节点 (ProcessNodeType.Tool): calls an operation of a tool.
 */
public class ToolAction extends Action {

    private static final long serialVersionUID = 3591427710642850936L;

    /**
     * Boxed, so a node without a tool id reads as null rather than 0.
     */
    private Long toolId;
    private String toolType;
    private String toolName;
    private String operationId;
    private String operationName;
    /**
     * Both variable lists are returned as held, not copied, so callers share the node's lists.
     */
    private List<Var> inputVarList;
    private List<Var> outputVarList;

    public Long getToolId() {
        return toolId;
    }

    public String getToolType() {
        return toolType;
    }

    public String getToolName() {
        return toolName;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }
}
