/*
 * Serializable link naming which earlier node's output fills one input variable of a node, matched
 * by variable names and node id.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * Maps an input variable of a node to an output variable of an earlier node (outNodeId,
 * outVarName).
 */
public class VarMapper implements Serializable {

    private static final long serialVersionUID = 2287946631590471082L;

    private String inVarName;
    /**
     * Primitive, so an unset node id reads as 0; nothing here checks that the node exists.
     */
    private int outNodeId;
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
