/*
 * Holds a flow's structure: a tree of NodeImpl under a root whose id is the flow's id, a flat
 * index of the other nodes, transitions, groups, inputs and outputs. The builder in FC fills it
 * through addNode, addTransition and addGroup, then calls seal. seal validates transitions, builds
 * the outgoing and incoming indexes, attaches groups to their member nodes and compiles every
 * plug-in. After that the runtime reads it through node, outgoing, incoming, entry, reaches and
 * variable, and reachability answers are cached per start node.
 */
package kd.ai.gai.flow.flow.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.flow.flow.core.i.model.GroupImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;

/**
 * A built flow (FlowBuilder.end): nodes, transitions, variables and groups. It is immutable once
 * built, apart from its attributes, and may be run by any number of runtimes.
 */
public class Flow {
    private final String id;
    private final String name;
    private final NodeImpl root;
    private final Map<String, NodeImpl> nodes = new LinkedHashMap<>();
    private final List<Transition> transitions = new ArrayList<>();
    /**
     * Filled by seal. Before it, outgoing and incoming answer as if no transitions existed.
     */
    private final Map<String, List<Transition>> outgoing = new HashMap<>();
    /**
     * Count of transitions ending at each node; entry prefers children whose count is zero.
     */
    private final Map<String, Integer> incoming = new HashMap<>();
    private final List<String> inputs = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    private final Map<String, GroupImpl> groups = new LinkedHashMap<>();
    /**
     * A ConcurrentHashMap, which rejects null values; that is why setAttribute removes the key
     * when given null.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * Per start node, the set of nodes its transitions lead to, filled lazily by reaches. It is a
     * concurrent map because several runtimes may query it at once.
     */
    private final Map<String, Set<String>> reachable = new ConcurrentHashMap<>();

    Flow(String id, String name) {
        this.id = id;
        this.name = name;
        // The root stands for the whole flow and is kept out of nodes, so getNodes never lists it.
        this.root = new NodeImpl(this, null, id, name);
    }

    public String getId() {
        return id;
    }

    public NodeImpl getRoot() {
        return root;
    }

    /** Every node but the root, by id. */
    public Map<String, NodeImpl> getNodes() {
        return Collections.unmodifiableMap(nodes);
    }

    /** The flow-level variables, by id. */
    public Map<String, VariableImpl> getVariables() {
        return Collections.unmodifiableMap(root.getVariables());
    }

    /** The variables bound to the arguments of FlowRuntime.execute, in order. */
    public List<VariableImpl> getInputVariables() {
        List<VariableImpl> list = new ArrayList<>();
        for (String input : inputs) {
            // After end, every name here resolves, because end checks each input against the
            // root's variables.
            list.add(root.findVariable(input));
        }
        return list;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public FlowRuntime newInstance() {
        // A random UUID names the run.
        return newInstance(UUID.randomUUID().toString());
    }

    public FlowRuntime newInstance(String runtimeId) {
        return new FlowRuntime(this, runtimeId);
    }

    /** Restores a runtime written by FlowRuntime.toJson of a run of this flow (or of a flow built the same way). */
    public FlowRuntime fromJson(Map<String, Object> doc) {
        return FlowRuntime.restore(this, doc);
    }

    /** Text picture of the flow: the node tree with its settings, then the transitions. */
    public String dumpDiagram() {
        StringBuilder sb = new StringBuilder("flow ").append(id).append(' ').append(name);
        sb.append("\n  inputs ").append(inputs).append(" outputs ").append(outputs);
        dump(sb, root, 1);
        for (GroupImpl group : groups.values()) {
            sb.append("\n  group ").append(group.getId()).append(' ').append(group.getMembers())
                    .append(" vars ").append(group.getVariables().values());
        }
        for (Transition t : transitions) {
            sb.append("\n  ").append(t);
        }
        return sb.toString();
    }

    private void dump(StringBuilder sb, NodeImpl node, int depth) {
        for (NodeImpl child : node.getChildren()) {
            sb.append('\n');
            // Depth 1 for top-level children gives four spaces, and each nesting level adds two
            // more.
            for (int i = 0; i <= depth; i++) {
                sb.append("  ");
            }
            sb.append("[").append(child.getId()).append("] ").append(child.getTitle());
            if (child.getSplit() != NodeImpl.Split.ONE) {
                sb.append(" split=").append(child.getSplit());
            }
            if (child.getJoin() != NodeImpl.Join.NONE) {
                sb.append(" join=").append(child.getJoin());
            }
            if (child.getAsync() != null) {
                sb.append(child.getAsync().isBatch() ? " async-batch" : " async-begin");
            }
            if (child.isAsyncEnd()) {
                sb.append(" async-end");
            }
            if (child.getCallback() != null) {
                sb.append(" waits");
            }
            if (!child.getVariables().isEmpty()) {
                sb.append(" vars ").append(child.getVariables().values());
            }
            dump(sb, child, depth + 1);
        }
    }

    // ---- used by the builder and the runtime ----

    NodeImpl addNode(NodeImpl parent, String nodeId, String title) {
        // The root's id, which is the flow's id, is reserved as well, since node(id) would find
        // the root first.
        if (nodes.containsKey(nodeId) || root.getId().equals(nodeId)) {
            throw new IllegalArgumentException("node " + nodeId + " is declared twice in flow " + id);
        }
        NodeImpl node = new NodeImpl(this, parent, nodeId, title);
        // The order of addition fixes child order, which entry falls back on.
        parent.getChildren().add(node);
        nodes.put(nodeId, node);
        return node;
    }

    Transition addTransition(String tid, String tname, String from, String to, Transition.Type type) {
        // Endpoint ids are not checked here; seal does that once every node exists.
        Transition t = new Transition(tid, tname, from, to, type);
        transitions.add(t);
        return t;
    }

    GroupImpl addGroup(String gid, String title) {
        GroupImpl group = new GroupImpl(gid, title);
        groups.put(gid, group);
        return group;
    }

    List<String> inputs() {
        return inputs;
    }

    List<String> outputs() {
        return outputs;
    }

    Map<String, GroupImpl> groups() {
        return groups;
    }

    /** Indexes the transitions and group members and compiles the plug-ins. */
    void seal() {
        for (Transition t : transitions) {
            // Every transition must join two non-root nodes of this flow. The root is not in
            // nodes, so a transition to or from it is rejected as well.
            NodeImpl from = nodes.get(t.getFrom());
            if (from == null || !nodes.containsKey(t.getTo())) {
                throw new IllegalStateException("transition " + t + " names a node that is not in flow " + id);
            }
            outgoing.computeIfAbsent(t.getFrom(), k -> new ArrayList<>()).add(t);
            // Two transitions into C give incoming(C) = 2.
            incoming.merge(t.getTo(), 1, Integer::sum);
        }
        for (GroupImpl group : groups.values()) {
            for (String member : group.getMembers()) {
                NodeImpl node = nodes.get(member);
                // Members that name no node are skipped without error.
                if (node != null) {
                    node.getGroups().add(group);
                }
            }
        }
        // Groups are attached above, so a node's groups are already in place when its plug-ins
        // compile.
        compile(root);
        for (Transition t : transitions) {
            if (t.getCondition() != null) {
                // Conditions compile against the node the transition leaves.
                t.getCondition().compile(nodes.get(t.getFrom()));
            }
        }
    }

    private void compile(NodeImpl node) {
        // Depth-first from the root: a node's biz, then its callback, then its children in order.
        if (node.getBiz() != null) {
            node.getBiz().compile(node);
        }
        if (node.getCallback() != null) {
            node.getCallback().compile(node);
        }
        for (NodeImpl child : node.getChildren()) {
            compile(child);
        }
    }

    NodeImpl node(String nodeId) {
        // The flow's id resolves to the root; any other unknown id gives null.
        return root.getId().equals(nodeId) ? root : nodes.get(nodeId);
    }

    List<Transition> outgoing(String nodeId) {
        List<Transition> list = outgoing.get(nodeId);
        // A node with no outgoing transitions, or an unknown one, gets an immutable empty list;
        // otherwise the indexed list itself is returned.
        return list == null ? Collections.<Transition>emptyList() : list;
    }

    int incoming(String nodeId) {
        return incoming.getOrDefault(nodeId, 0);
    }

    /** The child a block starts with: the one marked asStart, else the first without incoming transitions. */
    NodeImpl entry(NodeImpl block) {
        // With children A and B where B is marked asStart, B is chosen. With none marked, the
        // first child no transition targets wins. If every child has incoming transitions the
        // first child is used, and an empty block gives null.
        for (NodeImpl child : block.getChildren()) {
            if (child.isStart()) {
                return child;
            }
        }
        for (NodeImpl child : block.getChildren()) {
            if (incoming(child.getId()) == 0) {
                return child;
            }
        }
        return block.getChildren().isEmpty() ? null : block.getChildren().get(0);
    }

    /** Whether a path of transitions leads from one node to another (or it is the same node). */
    boolean reaches(String fromId, String toId) {
        Set<String> seen = reachable.get(fromId);
        // Computed once per start node with a breadth-first walk, then cached; this relies on
        // transitions not changing after seal.
        if (seen == null) {
            seen = new HashSet<>();
            Deque<String> todo = new ArrayDeque<>();
            todo.add(fromId);
            while (!todo.isEmpty()) {
                String n = todo.poll();
                // add returns false for a node already seen, so cycles end the walk. The start
                // node is added first, which makes reaches(x, x) true. With A→B and B→C,
                // reaches(A, C) is true and reaches(C, A) false.
                if (seen.add(n)) {
                    for (Transition t : outgoing(n)) {
                        todo.add(t.getTo());
                    }
                }
            }
            // Concurrent first calls may each compute and store the set; the results are equal.
            reachable.put(fromId, seen);
        }
        return seen.contains(toId);
    }

    /** The declared variable owner/id (owner "group:<id>" for group variables). */
    VariableImpl variable(String owner, String varId) {
        if (owner == null) {
            return null;
        }
        if (owner.startsWith("group:")) {
            // "group:" is six characters long, so "group:g1" looks up group g1.
            GroupImpl group = groups.get(owner.substring(6));
            return group == null ? null : group.getVariables().get(varId);
        }
        // Any other owner is a node id, or the flow id for variables on the root.
        NodeImpl node = node(owner);
        return node == null ? null : node.getVariables().get(varId);
    }
}
