/*
 * Immutable pair of variable ids. In batch outputs the from side is the list filled afterwards,
 * and the to side is the value each branch produces.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Pairs a list variable (from) with the variable holding one of its elements in an async batch
 * branch (to); see NodeBuilder.asyncBegin.
 */
public final class VariableMapping {
    private final String fromVarId;
    private final String toVarId;

    public VariableMapping(String fromVarId, String toVarId) {
        this.fromVarId = fromVarId;
        this.toVarId = toVarId;
    }

    public String getFromVarId() {
        return fromVarId;
    }

    public String getToVarId() {
        return toVarId;
    }
}
