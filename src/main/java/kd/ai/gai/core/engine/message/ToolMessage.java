/*
 * Describes one tool invocation inside a flow node. It holds the flow, node and page that issued
 * the call, the tool's identity and type, the operation id and name, and two string-to-string maps
 * for the call's inputs and results. The class only holds values; every field is written and read
 * through plain setters and getters.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

public class ToolMessage extends Message {
    /**
     * flowId and nodeId are primitives and read as 0 until set, while the object-typed fields
     * below read as null.
     */
    private long flowId;
    private int nodeId;
    private String pageId;

    /**
     * Boxed Long, so a missing tool id shows up as null rather than 0.
     */
    private Long toolId;
    private String toolType;
    private String operationId;
    private String operationName;
    private String toolName;

    /**
     * The setter keeps the caller's map itself, so later changes by the caller are seen through
     * getInputParams.
     */
    private Map<String, String> inputParams;

    /**
     * Null until setResultParams is called; it is never filled in by this class itself.
     */
    private Map<String, String> resultParams;

    public long getFlowId() {
        return flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public Map<String, String> getResultParams() {
        return resultParams;
    }

    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }

    public void setResultParams(Map<String, String> resultParams) {
        this.resultParams = resultParams;
    }

    public Long getToolId() {
        return toolId;
    }

    public String getToolType() {
        return toolType;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public void setToolType(String toolType) {
        this.toolType = toolType;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getToolName() {
        return toolName;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }
}
