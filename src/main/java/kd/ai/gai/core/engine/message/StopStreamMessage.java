/*
 * Bean for one stop request naming up to three things to stop: a model task, an SSE stream and a
 * flow.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Stops the model task taskId, the SSE stream of request sseRequestTraceId and, when flowId is
 * not 0, that flow (StopStreamHandler).
 */
public class StopStreamMessage extends Message {

    private static final long serialVersionUID = 4403860297124367985L;

    /**
     * Text id, null when unset.
     */
    private String taskId;
    private String sseRequestTraceId;
    /**
     * A primitive that defaults to 0, so a message built without setFlowId stops no flow.
     */
    private long flowId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSseRequestTraceId() {
        return sseRequestTraceId;
    }

    public void setSseRequestTraceId(String sseRequestTraceId) {
        this.sseRequestTraceId = sseRequestTraceId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }
}
