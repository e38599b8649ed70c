/*
 * Bean for saving one business object: the form id bizId and the node inputs, plus flowId and
 * nodeId. Every field holds exactly what its setter received.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * Saves a business object of form bizId from the node inputs (bill save node).
 */
public class BillSaveMessage extends Message {

    private static final long serialVersionUID = 2049715736108423567L;

    private long flowId;
    private int nodeId;
    private String bizId;
    /**
     * Values are plain Objects, so numbers or nested maps pass through without conversion to text.
     */
    private Map<String, Object> inputParams;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public Map<String, Object> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, Object> inputParams) {
        this.inputParams = inputParams;
    }
}
