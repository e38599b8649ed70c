/*
 * Serializable edge of the flow graph holding its own id, the ids of the two nodes it joins and a
 * Condition. The condition is exposed through a getter only.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * A connection of the flow graph from one node to another, optionally guarded by a condition.
 * Its id comes from the same counter as the node ids (Flow.maxNodeId).
 */
public class Transfer implements Serializable {

    private static final long serialVersionUID = -6010745183552826214L;

    private int id;
    /**
     * Node ids are plain ints that have to match node ids of the same flow; nothing in this class
     * checks that they do.
     */
    private int fromNodeId;
    private int toNodeId;
    private Condition condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }

    public Condition getCondition() {
        return condition;
    }
}
