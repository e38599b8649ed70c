/*
 * Holds the debug state of one flow run. It records which node is under debug (a string id), the
 * runtime document as a name-to-value map, and a suspend flag. It also records the flow id and the
 * executing node as a numeric id. The one-argument constructor sets only the debug node id.
 */
package kd.ai.gai.core.domain.vo;

import java.util.Map;

public class DebugInfo {

    private String debugNodeId;

    private Map<String, Object> runtimeDoc;

    private boolean isSuspend;

    private long flowId;

    private int execNodeId;

    public DebugInfo() {
    }

    public DebugInfo(String debugNodeId) {
        this.debugNodeId = debugNodeId;
    }

    public String getDebugNodeId() {
        return debugNodeId;
    }

    public void setDebugNodeId(String debugNodeId) {
        this.debugNodeId = debugNodeId;
    }

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }

    public boolean isSuspend() {
        return isSuspend;
    }

    /**
     * The field is named isSuspend, but the accessor pair is isSuspend/setSuspend, so bean-style
     * tools see a property called "suspend".
     */
    public void setSuspend(boolean suspend) {
        isSuspend = suspend;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getExecNodeId() {
        return execNodeId;
    }

    public void setExecNodeId(int execNodeId) {
        this.execNodeId = execNodeId;
    }
}
