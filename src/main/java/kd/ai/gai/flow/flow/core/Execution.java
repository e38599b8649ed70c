/*
 * Represents one node's run, tying together the node definition, its parent execution, the owning
 * FlowRuntime and a context (FlowRuntime.Ctx). That context supplies the path's memory and its
 * undeclared locals. get, set and find all resolve a name through runtime.slot. set then narrows
 * the value by the slot's definition and mirrors it into the path's memory. The runtime drives
 * phase and label, while stop and terminate only raise the stopped flag.
 */
package kd.ai.gai.flow.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;

/**
 * One run of one node within a FlowRuntime. Its parent is the execution of the enclosing block
 * (the root execution for top-level nodes). Variables are looked up by id or name from here
 * outwards: this node, its groups, then the enclosing executions up to the flow; an async branch
 * sees its own copies first.
 */
public class Execution {

    /** Lifecycle phases; see FlowRuntime.advance. */
    static final int JOINING = 0, CREATED = 1, READY = 2, INVOKE = 3, INVOKED = 4, BODY = 5, WAITING = 6,
            CHILDREN = 7, CHILDREN_DONE = 8, COMPLETE = 9, TRANSFER = 10, TRANSFERRED = 11, DONE = 12;

    /** A variable's value in one scope. */
    static final class Slot {
        /**
         * The declared variable this slot narrows values with. It is null for a name declared
         * nowhere, whose values are stored as given.
         */
        final VariableImpl def;
        /**
         * volatile, so a value written on one thread is seen by readers on other threads without
         * locking.
         */
        volatile Object value;

        Slot(VariableImpl def, Object value) {
            this.def = def;
            this.value = value;
        }
    }

    /** The event being handled (see Event.getAddress). */
    public final class Point {
        private Point() {
        }

        /**
         * Reads the enclosing execution's label at call time, so a Point kept across events
         * reports the current one.
         */
        public int getLabel() {
            return label;
        }
    }

    final String id;
    final NodeImpl node;
    final Execution parent;
    final FlowRuntime runtime;
    final FlowRuntime.Ctx ctx;
    final Map<String, Slot> vars = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Free-form per-execution properties, separate from variables and the path memory. The map is
     * synchronized so getProperties can lock it for copying.
     */
    final Map<String, Object> props = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Live child executions, guarded by the runtime lock. */
    final List<Execution> children = new ArrayList<>();
    /**
     * Starts at CREATED, not JOINING; the runtime moves it on.
     */
    volatile int phase = CREATED;
    /**
     * Address of the event whose listeners are running, as read through Point.getLabel.
     */
    volatile int label;
    /**
     * Raised by both stop and terminate and never cleared here.
     */
    volatile boolean stopped;
    boolean took;
    boolean suspendedHere;
    int arrived;
    int pendingGroups;

    Execution(FlowRuntime runtime, String id, NodeImpl node, Execution parent, FlowRuntime.Ctx ctx) {
        this.runtime = runtime;
        this.id = id;
        this.node = node;
        this.parent = parent;
        this.ctx = ctx;
    }

    public String getId() {
        return id;
    }

    /** The node this is a run of. */
    public Node getDefine() {
        return node;
    }

    public FlowRuntime getRuntime() {
        return runtime;
    }

    /** The memory of the path this execution runs on (the run's root memory, or its async branch's). */
    public DataArea getMemory() {
        return ctx.memory;
    }

    public Execution getParent() {
        return parent;
    }

    /**
     * An unresolved name reads as null, the same as a variable holding null.
     */
    public Object get(String name) {
        Slot slot = runtime.slot(this, name);
        return slot == null ? null : slot.value;
    }

    /**
     * Sets a variable seen from here; a name declared nowhere becomes a variable of this path. The
     * memory of the path shows the value under the same name (in its JSON form).
     */
    public void set(String name, Object value) {
        Slot slot = runtime.slot(this, name);
        // No scope declares the name, so an untyped slot is added to the path's locals. With no
        // definition, the value is stored without narrowing.
        if (slot == null) {
            slot = new Slot(null, null);
            ctx.locals.put(name, slot);
        }
        // Declared variables pass the value through their definition's narrow; undeclared ones
        // store it as given.
        slot.value = slot.def == null ? value : slot.def.narrow(value);
        // The memory entry is refreshed on every set, so it shows the JSON form of the latest
        // value set here.
        ctx.memory.setProperty(name, FlowRuntime.json(slot));
    }

    /** The declared variable seen from here, or null. */
    public Variable find(String id) {
        Slot slot = runtime.slot(this, id);
        // A name that resolves to an undeclared local also returns null, as its slot has no
        // definition.
        return slot == null ? null : slot.def;
    }

    public Object getProperty(String name) {
        return props.get(name);
    }

    public void setProperty(String name, Object value) {
        props.put(name, value);
    }

    public void clearProperty(String name) {
        props.remove(name);
    }

    /** A copy of this execution's properties. */
    public Map<String, Object> getProperties() {
        // Iterating a synchronized map needs its lock, so the copy is taken while holding it.
        synchronized (props) {
            return new LinkedHashMap<>(props);
        }
    }

    public Point current() {
        // Each call gives a new view that holds no state of its own.
        return new Point();
    }

    /**
     * Ends this execution and whatever runs inside it once the current step returns: no
     * transitions are taken, ON_TERMINATED is fired instead of ON_COMPLETED.
     */
    public void stop() {
        stopped = true;
    }

    /** Same as stop: this execution, and whatever runs inside it, ends once the current step returns. */
    public void terminate() {
        stopped = true;
    }

    @Override
    public String toString() {
        // Execution id and node id, for example "e1@approve".
        return id + "@" + node.getId();
    }
}
