/*
 * Callback message for the flow engine. It adds to Message's session id the flow instance id and
 * the node id that a waiting step resumes from.
 */
package kd.ai.gai.core.engine;

/**
 * Message that reports back to a flow node: it names the flow instance and the node whose work
 * it completes. HandlerFactory.callback dispatches these on their exact class.
 */
public class ActionCallbackMessage extends Message {

    private static final long serialVersionUID = -2983165046372514093L;

    /**
     * Both ids are primitives, so an unset id reads as 0 rather than null.
     */
    private long flowId;
    private int nodeId;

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
}
