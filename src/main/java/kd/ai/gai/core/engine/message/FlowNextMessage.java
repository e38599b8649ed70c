/*
 * Bean naming the flow instance and the node just finished, from which the flow moves on.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Moves flow instance flowId on from node preNodeId (FlowNextHandler).
 */
public class FlowNextMessage extends Message {

    private static final long serialVersionUID = -3337790245306447259L;

    private long flowId;
    /**
     * An int, like the nodeId fields of the other messages, while flowId is a long.
     */
    private int preNodeId;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getPreNodeId() {
        return preNodeId;
    }

    public void setPreNodeId(int preNodeId) {
        this.preNodeId = preNodeId;
    }
}
