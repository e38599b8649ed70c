/*
 * Mutable model of one flow node, filled in by the builders and read at run time. A node knows its
 * flow and its parent, and it holds its children, its own variables, the groups it belongs to,
 * listeners per event, attributes, and the settings that steer execution: the work and callback,
 * the split and join modes, the async settings, and the start, end and asyncEnd marks. Variable
 * lookups search the node's own map first and then its groups, each by id before name. Only the
 * attributes map is synchronized; the other collections are plain and are returned live.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * A node of a flow. A node with children is a block: after its own work it runs its children,
 * starting at the entry child, and completes when none of them is left running. The flow root is
 * the block holding the top-level nodes; its variables are the flow variables.
 */
public class NodeImpl implements Node, VariableScope {

    /** How a node's outgoing transitions are taken. */
    public enum Split { ONE, ALL, ALL_TRUE }

    /** How a node waits for incoming paths. */
    public enum Join { NONE, ALL, ACTIVE }

    /**
     * Async block settings. Plain form: the path from this node runs as a branch on the executor,
     * with copies of inVars, until a node marked asyncEnd hands it back (copying outVars back).
     * Batch form: this node runs once per element of the list variable input.from, in parallel
     * branches (at most limit at a time, 0 = no limit), each with the element in input.to and
     * copies of the depend variables; afterwards each outputs.from list gets the branches'
     * outputs.to values in element order.
     */
    public static final class Async {
        /**
         * Runs the branches in both the plain and the batch form.
         */
        public final TaskExecutor executor;
        /**
         * Plain form: the variables copied into the branch; outVars are the ones copied back at
         * asyncEnd.
         */
        public final String[] inVars;
        public final String[] outVars;
        public final VariableMapping input;
        public final String[] depends;
        public final VariableMapping[] outputs;
        /**
         * 0 means no cap. For example, limit 2 over five elements keeps at most two branches
         * running at once.
         */
        public final int limit;

        public Async(TaskExecutor executor, String[] inVars, String[] outVars, VariableMapping input,
                String[] depends, VariableMapping[] outputs, int limit) {
            this.executor = executor;
            // Null arrays become empty ones, so readers can loop over every array field without
            // null checks.
            this.inVars = inVars == null ? new String[0] : inVars;
            this.outVars = outVars == null ? new String[0] : outVars;
            // Left nullable on purpose, since its null is what separates the plain form from the
            // batch form.
            this.input = input;
            this.depends = depends == null ? new String[0] : depends;
            this.outputs = outputs == null ? new VariableMapping[0] : outputs;
            this.limit = limit;
        }

        /**
         * Only input decides the form, because the arrays are never null and so cannot tell the
         * two apart.
         */
        public boolean isBatch() {
            return input != null;
        }
    }

    private final Flow flow;
    /**
     * Null only for the flow root.
     */
    private final NodeImpl parent;
    private final String id;
    private final String title;
    private final List<NodeImpl> children = new ArrayList<>();
    /**
     * Keeps declaration order, so a lookup by name returns the first variable declared with that
     * name.
     */
    private final Map<String, VariableImpl> variables = new LinkedHashMap<>();
    /**
     * Wrapped with Collections.synchronizedMap, so each single get or put is atomic across
     * threads. HashMap accepts null values, so getAttribute returns null both for a missing name
     * and for a stored null.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<>());
    /**
     * Lists are created lazily in addListener, so an event with no listener has no entry here.
     */
    private final Map<Event, List<Listener>> listeners = new EnumMap<>(Event.class);
    /**
     * Order matters: findGroupVariable returns the match from the earliest group in this list.
     */
    private final List<GroupImpl> groups = new ArrayList<>();
    private Application biz;
    private Callback callback;
    /**
     * Stays ONE unless a split builder call changes it.
     */
    private Split split = Split.ONE;
    /**
     * Stays NONE unless a merge builder call changes it.
     */
    private Join join = Join.NONE;
    /**
     * Null unless this node begins an async path or a batch.
     */
    private Async async;
    private boolean asyncEnd;
    private boolean start;
    private boolean end;

    public NodeImpl(Flow flow, NodeImpl parent, String id, String title) {
        this.flow = flow;
        this.parent = parent;
        this.id = id;
        this.title = title;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Flow getFlow() {
        return flow;
    }

    /** The enclosing block; null for the flow root. */
    public NodeImpl getParent() {
        return parent;
    }

    public List<NodeImpl> getChildren() {
        return children;
    }

    /** Variables declared on this node, by id. */
    public Map<String, VariableImpl> getVariables() {
        return variables;
    }

    /** A variable of this node by id, else by name. */
    public VariableImpl findVariable(String key) {
        // An exact id match wins; otherwise the first variable in declaration order with that
        // name. Searches this node's own variables only, not its parent's or its groups'.
        return VariableImpl.find(variables, key);
    }

    /** A variable of a group this node is a member of. */
    public VariableImpl findGroupVariable(String key) {
        // If the node belongs to groups g1 and then g2 and both declare x, the node gets g1's x.
        // Returns null when no group matches, including when the node is in no group.
        for (GroupImpl group : groups) {
            VariableImpl v = group.find(key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public List<Listener> getListeners(Event event) {
        // An event with no listeners gets the immutable shared empty list, so adding to it throws.
        // A registered event gets the live list.
        List<Listener> list = listeners.get(event);
        return list == null ? Collections.<Listener>emptyList() : list;
    }

    public void addListener(Event event, Listener listener) {
        // Listeners keep their registration order, and the same listener added twice runs twice.
        listeners.computeIfAbsent(event, e -> new ArrayList<>()).add(listener);
    }

    public List<GroupImpl> getGroups() {
        return groups;
    }

    public Application getBiz() {
        return biz;
    }

    public Callback getCallback() {
        return callback;
    }

    /**
     * Both are set together, so a null callback replaces any earlier one.
     */
    public void setBiz(Application biz, Callback callback) {
        this.biz = biz;
        this.callback = callback;
    }

    public Split getSplit() {
        return split;
    }

    public void setSplit(Split split) {
        this.split = split;
    }

    public Join getJoin() {
        return join;
    }

    public void setJoin(Join join) {
        this.join = join;
    }

    public Async getAsync() {
        return async;
    }

    /**
     * Null turns the node back into an ordinary, synchronous one.
     */
    public void setAsync(Async async) {
        this.async = async;
    }

    public boolean isAsyncEnd() {
        return asyncEnd;
    }

    public void setAsyncEnd(boolean asyncEnd) {
        this.asyncEnd = asyncEnd;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // For example, "n1 Ask" when there is a title, or just "n1" when there is none.
        return id + (title == null ? "" : " " + title);
    }
}
