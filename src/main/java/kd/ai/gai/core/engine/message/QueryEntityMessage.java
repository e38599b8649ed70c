/*
 * Request for a query-entity node: flow and node ids, the QueryEntityConfig to run, and delivery
 * flags. Unlike LLMActionMessage, isStream starts true here while isSync starts false.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.QueryEntityConfig;

public class QueryEntityMessage extends Message {
    private long flowId;
    private int nodeId;

    /**
     * Has no default, so getQueryEntityConfig returns null until a config is set.
     */
    private QueryEntityConfig queryEntityConfig;
    private boolean isStream = true;

    private boolean isSync = false;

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

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public QueryEntityConfig getQueryEntityConfig() {
        return queryEntityConfig;
    }

    public void setQueryEntityConfig(QueryEntityConfig queryEntityConfig) {
        this.queryEntityConfig = queryEntityConfig;
    }
}
