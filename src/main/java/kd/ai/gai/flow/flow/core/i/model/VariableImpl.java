/*
 * Model of one declared variable: its owner, id, name, title, data type, init value and
 * attributes. The name falls back to the id, so a lookup by name also finds an unnamed variable
 * under its id. find is the id-then-name lookup used by both nodes and groups. narrow and initial
 * pass values through the variable's DataType.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.Variable;

/**
 * A variable declared on the flow, a node or a group (its owner).
 */
public class VariableImpl implements Variable {
    private final String owner;
    private final String id;
    private final String name;
    private final String title;
    private final DataType type;
    private Object initValue;
    /**
     * A plain HashMap with no synchronization, unlike the node attribute map.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    public VariableImpl(String owner, String id, String name, String title, DataType type) {
        this.owner = owner;
        this.id = id;
        // With a null name, id x is found both by id x and by name x.
        this.name = name == null ? id : name;
        this.title = title;
        this.type = type;
    }

    /** The variable of a scope's variables (by id) whose id, else whose name, is key. */
    static VariableImpl find(Map<String, VariableImpl> variables, String key) {
        // A direct id hit returns at once; otherwise the values are scanned in map order by name.
        // For example, key count with no id count returns the first variable named count, or null
        // if there is none.
        VariableImpl v = variables.get(key);
        if (v == null) {
            for (VariableImpl candidate : variables.values()) {
                if (candidate.getName().equals(key)) {
                    return candidate;
                }
            }
        }
        return v;
    }

    /** Id of the declaring node, or "group:" + the group id. */
    public String getOwner() {
        return owner;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public DataType getType() {
        return type;
    }

    @Override
    public Object getInitValue() {
        return initValue;
    }

    public void setInitValue(Object initValue) {
        this.initValue = initValue;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** The value converted to this variable's type (unchanged when it has none). */
    public Object narrow(Object value) {
        return type == null ? value : type.narrow(value);
    }

    /** The init value, narrowed. */
    public Object initial() {
        // A null init value returns null without calling narrow, so the DataType never sees a null
        // from this path.
        return initValue == null ? null : narrow(initValue);
    }

    @Override
    public String toString() {
        // For example, id v1 named count gives v1/count, followed by a colon and the type when it
        // is typed.
        return id + (name.equals(id) ? "" : "/" + name) + (type == null ? "" : ":" + type);
    }
}
