/*
 * An edge between two node ids whose fields are fixed at construction, except for the condition.
 * The condition is set through a package-private setter, so only code in this package can create
 * or guard a transition.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.plugin.Condition;

/**
 * An edge from one node to another, optionally guarded by a condition.
 */
public class Transition {

    /**
     * Only NORMAL exists, and toString prints the type only when it differs from NORMAL.
     */
    public enum Type {
        NORMAL
    }

    private final String id;
    private final String name;
    private final String from;
    private final String to;
    private final Type type;
    /**
     * Not final because it is attached after construction; null means the transition is
     * unconditional.
     */
    private Condition condition;

    Transition(String id, String name, String from, String to, Type type) {
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Condition getCondition() {
        return condition;
    }

    void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // For example, id t1 with name t1 from a to b gives "t1: a -> b". With name loop and
        // condition !x it gives "t1(loop): a -> b [if !x]".
        return id + (name == null || name.equals(id) ? "" : "(" + name + ")") + ": " + from + " -> " + to
                + (type == Type.NORMAL ? "" : " " + type) + (condition == null ? "" : " [if " + condition + "]");
    }
}
