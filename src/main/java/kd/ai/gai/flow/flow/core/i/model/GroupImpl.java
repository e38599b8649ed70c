/*
 * Model of a group: an id, a title, the ids of its member nodes and the variables it declares.
 * Both collections keep insertion order. Variable lookups go by id first and then by name through
 * VariableImpl.find.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A set of nodes sharing variables: a member node sees the group's variables, one value per run.
 */
public class GroupImpl {
    private final String id;
    private final String title;
    /**
     * An insertion-ordered set, so adding the same node id twice keeps a single entry.
     */
    private final Set<String> members = new LinkedHashSet<>();
    private final Map<String, VariableImpl> variables = new LinkedHashMap<>();

    public GroupImpl(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it change the group.
     */
    public Set<String> getMembers() {
        return members;
    }

    /**
     * Live map keyed by variable id; entries added here are what find searches.
     */
    public Map<String, VariableImpl> getVariables() {
        return variables;
    }

    /** By id, else by name. */
    public VariableImpl find(String key) {
        return VariableImpl.find(variables, key);
    }
}
