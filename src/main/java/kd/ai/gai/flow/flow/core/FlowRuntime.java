/*
 * Drives one run of a built flow as a state machine. execute creates the root execution and queues
 * it; drive then pulls executions off the main path's queue, and each advance pass moves one
 * execution one phase on and fires that phase's listeners. Transitions, block entry and joins
 * create or requeue executions under one lock. Async and batch nodes get their own path contexts,
 * whose queues runCtx works through inline or on a TaskExecutor; finished contexts report back
 * through their starter's blocking queue. Failures and suspend leave the step at the head of its
 * queue so resume repeats it, and toJson and restore convert the whole state to plain maps and
 * back.
 */
package kd.ai.gai.flow.flow.core;

import static kd.ai.gai.flow.flow.core.Execution.BODY;
import static kd.ai.gai.flow.flow.core.Execution.CHILDREN;
import static kd.ai.gai.flow.flow.core.Execution.CHILDREN_DONE;
import static kd.ai.gai.flow.flow.core.Execution.COMPLETE;
import static kd.ai.gai.flow.flow.core.Execution.CREATED;
import static kd.ai.gai.flow.flow.core.Execution.DONE;
import static kd.ai.gai.flow.flow.core.Execution.INVOKE;
import static kd.ai.gai.flow.flow.core.Execution.INVOKED;
import static kd.ai.gai.flow.flow.core.Execution.JOINING;
import static kd.ai.gai.flow.flow.core.Execution.READY;
import static kd.ai.gai.flow.flow.core.Execution.TRANSFER;
import static kd.ai.gai.flow.flow.core.Execution.TRANSFERRED;
import static kd.ai.gai.flow.flow.core.Execution.WAITING;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution.Slot;
import kd.ai.gai.flow.flow.core.i.model.GroupImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.Listener;

/**
 * One run of a Flow.
 * <p>
 * execute binds the arguments to the flow inputs and runs the root block. Every node run is an
 * Execution going through ON_CREATED, ON_READY, its Application, (a wait for inject and signal
 * when it has a Callback,) its children (ON_CHILDREN_FINISHED), ON_COMPLETED, the choice of
 * transitions and ON_TRANSFERRED. A block completes when none of its children is left running;
 * the run closes when the root block completes. execute, signal and resume return when nothing
 * more can run: the run closed, waits at a node, was suspended, or failed (the exception is
 * thrown, the failed step is kept for resume and getError() holds it).
 * <p>
 * Paths run one step at a time from a queue in the calling thread; async branches (see
 * NodeBuilder.asyncBegin) run on their TaskExecutor while the caller's side waits for them.
 * toJson writes the whole state out, Flow.fromJson rebuilds it on a flow built the same way.
 */
public class FlowRuntime {
    /**
     * Kinds of path context: the run's main path, a single async branch, and one element's branch
     * of a batch node. toJson writes the number, and restore compares it with MAIN to reuse the
     * runtime's own main context.
     */
    private static final int MAIN = 0, ASYNC = 1, BATCH = 2;

    /** A path context: the main path of the run, or one async branch. */
    static final class Ctx {
        final String id;
        /**
         * The context that created this one. owner walks these links to find who starts the
         * branch, and an async end hands its out variables back to it.
         */
        final Ctx parent;
        final int kind;
        /**
         * Each context has a DataArea of its own; toJson writes its properties and restore reads
         * them back.
         */
        final DataArea memory;
        /** Branch copies of variables, and variables set without a declaration. */
        final Map<String, Slot> locals = Collections.synchronizedMap(new LinkedHashMap<>());
        /**
         * Executions ready to step on this path, taken from the front under the runtime lock.
         * Failed and paused steps are pushed back to the front, so they run first on resume.
         */
        final Deque<Execution> queue = new ArrayDeque<>();
        /**
         * Child contexts whose runCtx has returned, even by throwing, put here by the task in
         * startBranches and taken by this context's runCtx; the blocking queue lets a branch
         * report from any thread.
         */
        final BlockingQueue<Ctx> finished = new LinkedBlockingQueue<>();
        /** The node whose asyncBegin started this branch. */
        NodeImpl begin;
        /**
         * Set only for batch branches, linking them to the batch for counting and output
         * collection.
         */
        Group group;
        /**
         * Position of this branch's element in the batch input list.
         */
        int index;
        /**
         * Executions created on this context and not yet finished; branchEnded marks the context
         * done only at zero, so a branch stopped at a wait stays open.
         */
        int live;
        /**
         * True while a runCtx works on this context; startBranches skips running contexts, and
         * owner climbs past parents that are not running.
         */
        boolean running;
        boolean done;
        /**
         * Written from the branch's thread when its run throws or its executor refuses the task;
         * volatile so the waiting side reads it after taking the context from finished.
         */
        volatile Throwable failure;

        Ctx(String id, Ctx parent, int kind, DataArea memory) {
            this.id = id;
            this.parent = parent;
            this.kind = kind;
            this.memory = memory;
        }

        /**
         * Looks a copy up by key, which is the variable id when the copy has a definition. On a
         * miss it scans for a definition whose name equals key, holding the map's monitor because
         * iterating a synchronized map needs it. Returns null when neither matches.
         */
        Slot local(String key) {
            Slot slot = locals.get(key);
            if (slot == null) {
                synchronized (locals) {
                    for (Slot candidate : locals.values()) {
                        if (candidate.def != null && candidate.def.getName().equals(key)) {
                            return candidate;
                        }
                    }
                }
            }
            return slot;
        }

        /**
         * Null for the main path and for a branch whose node has no executor; startBranches then
         * runs the branch in the calling thread.
         */
        TaskExecutor executor() {
            return begin == null ? null : begin.getAsync().executor;
        }
    }

    /** The branches of one run of a batch node. */
    static final class Group {
        final String id;
        final NodeImpl node;
        final Execution parent;
        final Ctx ctx;
        final List<Ctx> branches = new ArrayList<>();
        /**
         * Branches of this batch being run right now; startBranches compares it with the async
         * limit.
         */
        int running;
        /**
         * Branches that ended with no live executions; completeGroup runs when this equals
         * branches.size().
         */
        int completed;
        /**
         * Last branch execution that reached its transfer step; completeGroup evaluates the
         * outgoing conditions on it.
         */
        Execution last;

        Group(String id, NodeImpl node, Execution parent, Ctx ctx) {
            this.id = id;
            this.node = node;
            this.parent = parent;
            this.ctx = ctx;
        }
    }

    private final Flow flow;
    private final String id;
    /**
     * Guards queues, live, contexts, groups, the counters and the running flag. Listeners and
     * conditions are called outside it in advance and transfer.
     */
    private final Object lock = new Object();
    /** Live executions by id, in creation order (parents before children). */
    private final Map<String, Execution> live = new LinkedHashMap<>();
    /** Branch contexts, parents before children. */
    private final List<Ctx> contexts = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final Ctx main;
    /**
     * Execution of the flow's root block, non-null once execute has run, which is how a second
     * execute is refused. Group variables live in its vars.
     */
    private Execution root;
    /**
     * One counter for execution, context and group ids, so ids are unique across all three. toJson
     * saves it so a restored run continues the numbering.
     */
    private int seq;
    /**
     * Most recent non-root execution stepped; volatile because branch threads write it.
     */
    private volatile Execution last;
    /**
     * Execution where the current suspension was first recorded; resume reads it to detach a
     * debugger breakpoint.
     */
    private Execution suspendedAt;
    /**
     * True while a drive loop is active, so another drive returns at once and terminate leaves
     * endAll to the loop's finally block.
     */
    private boolean running;
    /**
     * Set by suspend and by a failed drive; checked by every runCtx loop and advance pass,
     * including those on branch threads.
     */
    private volatile boolean suspended;
    private volatile boolean terminated;
    private volatile boolean closed;
    private volatile Throwable error;
    private Profile profile;

    FlowRuntime(Flow flow, String id) {
        this.flow = flow;
        this.id = id;
        this.main = new Ctx("main", null, MAIN, new DataArea(flow));
    }

    public Flow getFlow() {
        return flow;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /** Memory shared by the main path of the run. */
    public DataArea getRootMemory() {
        return main.memory;
    }

    public boolean isClosed() {
        // A terminated run counts as closed even before endAll has set closed.
        return closed || terminated;
    }

    public boolean isTerminated() {
        return terminated;
    }

    /** The exception that stopped the run, null when it did not fail. */
    public Throwable getError() {
        return error;
    }

    /** The most recent execution waiting for a signal, else the one that ran last. */
    public Execution getLastExecution() {
        // Fast path on the volatile field; otherwise the last WAITING execution in live order
        // wins, that is the one created most recently.
        Execution recent = last;
        if (recent != null && recent.phase == WAITING) {
            return recent;
        }
        synchronized (lock) {
            Execution waiting = null;
            for (Execution e : live.values()) {
                if (e.phase == WAITING) {
                    waiting = e;
                }
            }
            return waiting != null ? waiting : recent;
        }
    }

    /** A flow variable. */
    public Object get(String name) {
        // Null before execute, else looked up from the root execution.
        return root == null ? null : root.get(name);
    }

    /** The values of the flow outputs (FlowBuilder.addOutput), in order. */
    public List<Object> getOutput() {
        List<Object> out = new ArrayList<>();
        for (String name : flow.outputs()) {
            out.add(get(name));
        }
        return out;
    }

    /** Starts the run with the values of the flow inputs, in the order of FlowBuilder.addInput. */
    public void execute(Object... args) {
        synchronized (lock) {
            // A run starts once; restore sets root, so a restored run also refuses execute.
            if (root != null) {
                throw new IllegalStateException("flow run " + id + " has already been started");
            }
            // Created under the lock; its CREATED phase fires ON_CREATED on the first drive step.
            root = create(flow.getRoot(), null, main);
            // Every group variable gets its initial value up front, keyed by groupKey on the root,
            // so slot finds it from any depth.
            for (GroupImpl group : flow.groups().values()) {
                for (VariableImpl v : group.getVariables().values()) {
                    root.vars.put(groupKey(v), new Slot(v, v.initial()));
                }
            }
            List<String> inputs = flow.inputs();
            // Extra arguments are ignored and missing ones leave the initial value: with three
            // inputs and two arguments only the first two inputs are set.
            for (int i = 0; args != null && i < inputs.size() && i < args.length; i++) {
                Slot slot = slot(root, inputs.get(i));
                // The argument is passed through the definition's narrow before it is stored.
                slot.value = slot.def.narrow(args[i]);
            }
            main.queue.add(root);
        }
        // Runs outside the lock and returns when the run closes, waits, suspends or fails.
        drive();
    }

    /** Hands data to the Callback of a waiting execution. */
    public void inject(String executionId, Object params) {
        Execution x = waiting(executionId);
        // A false result marks the execution stopped; it stays WAITING until signal, and its next
        // step then ends it and everything inside it with ON_TERMINATED instead of taking
        // transitions.
        if (!x.node.getCallback().inject(x, params)) {
            x.stopped = true;
        }
    }

    /** Lets a waiting execution go on and runs the flow as far as it gets. */
    public void signal(String executionId) {
        Execution x = waiting(executionId);
        synchronized (lock) {
            // Skips straight to the body and goes to the front of its queue, so it steps before
            // anything else queued on its path.
            x.phase = BODY;
            x.ctx.queue.addFirst(x);
        }
        drive();
    }

    /** Stops the run after the step in progress; resume goes on from there. */
    public void suspend() {
        // Only sets the flag; the running loop sees it before its next step, pushes that execution
        // back and fires ON_SUSPENED once.
        suspended = true;
    }

    /** Goes on with a suspended (or failed) run; a failed step is run again. */
    public void resume() {
        // Nothing to do for a closed run or one that never started.
        if (isClosed() || root == null) {
            return;
        }
        Execution at;
        synchronized (lock) {
            at = suspendedAt;
            suspendedAt = null;
            suspended = false;
            error = null;
            // Clearing the per-execution marks lets a later suspend fire ON_SUSPENED again at the
            // same step. Clearing branch failures lets startBranches start those branches again.
            live.values().forEach(e -> e.suspendedHere = false);
            contexts.forEach(c -> c.failure = null);
        }
        // Only in the DEBUG profile and only when the node's biz is a DebuggerAction.
        if (at != null && profile == Profile.DEBUG && at.node.getBiz() instanceof DebuggerAction) {
            ((DebuggerAction) at.node.getBiz()).onDetachBreakpoint();
        }
        drive();
    }

    /** Ends the run: every execution still open gets ON_TERMINATED. */
    public void terminate() {
        // The flag is set first so a loop already running stops at its next step; if a loop is
        // running, its finally block calls endAll, otherwise endAll runs here.
        terminated = true;
        synchronized (lock) {
            if (running) {
                return;
            }
        }
        endAll();
    }

    // ---------------------------------------------------------------- running

    private void drive() {
        // Only one caller drives at a time; a nested or concurrent drive returns at once, and the
        // active loop picks up whatever that caller queued on the main path.
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            runCtx(main);
        } catch (RuntimeException ex) {
            // Any escaping failure leaves the run suspended with error set, so only resume
            // continues it.
            suspended = true;
            error = ex;
            throw ex;
        } finally {
            synchronized (lock) {
                running = false;
            }
            // A terminate that came in during the loop is completed here, after running is
            // cleared.
            if (terminated) {
                endAll();
            }
        }
    }

    /** Runs one path context until nothing in it can go on, waiting for its branches. */
    private void runCtx(Ctx ctx) {
        // Branch failures are collected so that every started branch is accounted for before
        // anything is thrown.
        List<Throwable> failures = new ArrayList<>();
        RuntimeException fatal = null;
        // Branches started from this context whose report has not been taken yet.
        int busy = 0;
        while (true) {
            // Once suspended, terminated or failed, no more steps or branches start, but the loop
            // still waits for every started branch to report so none is left running unseen.
            boolean go = !suspended && !terminated && fatal == null && failures.isEmpty();
            Execution x = null;
            if (go) {
                synchronized (lock) {
                    x = ctx.queue.pollFirst();
                }
            }
            if (x != null) {
                try {
                    advance(x);
                } catch (RuntimeException ex) {
                    // A failing step is recorded instead of thrown at once, for the same reason.
                    fatal = ex;
                }
                continue;
            }
            // Branches start only when this context's own queue is empty, so the path's own steps
            // go first.
            if (go) {
                busy += startBranches(ctx);
            }
            // Nothing queued and no branch out: this context can do no more for now.
            if (busy == 0) {
                break;
            }
            // Blocks until a started branch ends; branches run inline have already reported, so
            // take returns at once for them.
            Ctx ended = take(ctx);
            busy--;
            try {
                branchEnded(ended, failures);
            } catch (RuntimeException ex) {
                fatal = ex;
            }
        }
        // A step failure of this context takes precedence; branch failures are thrown together
        // only when there is none.
        if (fatal != null) {
            throw fatal;
        }
        if (!failures.isEmpty()) {
            throw new AsyncThreadsFailedException(failures);
        }
    }

    /** Moves an execution through its phases until it waits, blocks on its children or ends. */
    private void advance(Execution x) {
        // Each pass does one phase. Most cases set the next phase before firing listeners, so when
        // a listener throws, the catch block restores p and resume runs the same step again.
        while (true) {
            if (terminated || x.phase == DONE) {
                return;
            }
            // A stopped execution is ended even while the run is suspended.
            if (suspended && !x.stopped) {
                pause(x);
                return;
            }
            int p = x.phase;
            try {
                if (x.stopped) {
                    endStopped(x);
                    return;
                }
                if (x != root) {
                    last = x;
                }
                switch (p) {
                    case CREATED:
                        x.phase = READY;
                        fire(x, Event.ON_CREATED);
                        break;
                    case READY:
                        x.phase = INVOKE;
                        fire(x, Event.ON_READY);
                        break;
                    case INVOKE:
                        x.phase = INVOKED;
                        // Without a biz the node passes through INVOKED with nothing invoked.
                        if (x.node.getBiz() != null) {
                            x.node.getBiz().invoke(x);
                        }
                        break;
                    case INVOKED:
                        // A node with a callback stops here until signal moves it on to BODY.
                        x.phase = x.node.getCallback() != null ? WAITING : BODY;
                        if (x.phase == WAITING) {
                            return;
                        }
                        break;
                    case BODY:
                        // A leaf completes directly. A block activates its entry node and waits in
                        // CHILDREN until childEnded requeues it as CHILDREN_DONE.
                        if (x.node.getChildren().isEmpty()) {
                            x.phase = COMPLETE;
                            break;
                        }
                        synchronized (lock) {
                            x.phase = CHILDREN;
                            activate(flow.entry(x.node), x, x.ctx, null);
                        }
                        return;
                    case CHILDREN_DONE:
                        x.phase = COMPLETE;
                        fire(x, Event.ON_CHILDREN_FINISHED);
                        break;
                    case COMPLETE:
                        x.phase = TRANSFER;
                        fire(x, Event.ON_COMPLETED);
                        break;
                    case TRANSFER:
                        transfer(x);
                        break;
                    case TRANSFERRED:
                        // ON_TRANSFERRED fires only when some transition was taken, so end nodes
                        // and nodes with no applicable transition skip it.
                        if (x.took) {
                            fire(x, Event.ON_TRANSFERRED);
                        }
                        finish(x);
                        return;
                    // Phases without a case leave the execution as it is.
                    default:
                        return;
                }
            } catch (RuntimeException ex) {
                // Puts the phase back so resume runs the failed step, not the one after it.
                x.phase = p;
                fail(x, ex);
                throw ex;
            }
        }
    }

    private void fire(Execution x, Event event) {
        // The label is set even when the node has no listeners for the event.
        x.label = event.getAddress();
        for (Listener listener : x.node.getListeners(event)) {
            listener.execute(x);
        }
    }

    /**
     * A failed step: kept at the head of its queue for resume; ON_SUSPENED for it and the blocks
     * around it on the same path.
     */
    private void fail(Execution x, RuntimeException ex) {
        // error is set before the execution is requeued. The ON_SUSPENED chain stops at the first
        // enclosing execution on another context, so a branch failure does not notify the blocks
        // of the side that started it.
        error = ex;
        synchronized (lock) {
            x.ctx.queue.addFirst(x);
        }
        for (Execution e = x; e != null && e.ctx == x.ctx; e = e.parent) {
            try {
                fire(e, Event.ON_SUSPENED);
            } catch (RuntimeException listenerError) {
                // A listener failing here is attached to the original exception, which advance
                // then rethrows.
                ex.addSuppressed(listenerError);
            }
        }
    }

    private void pause(Execution x) {
        synchronized (lock) {
            x.ctx.queue.addFirst(x);
            // The execution is always put back, but ON_SUSPENED and the breakpoint fire only on
            // the first pause at it; one still in CREATED has fired nothing yet and is requeued
            // silently.
            if (x.suspendedHere || x.phase == CREATED) {
                return;
            }
            x.suspendedHere = true;
            suspendedAt = x;
        }
        if (profile == Profile.DEBUG && x.node.getBiz() instanceof DebuggerAction) {
            ((DebuggerAction) x.node.getBiz()).onAttachBreakpoint();
        }
        fire(x, Event.ON_SUSPENED);
    }

    /** Takes the transitions of a completed execution. */
    private void transfer(Execution x) {
        Group group = x.ctx.group;
        // A batch branch runs the batch node itself, and its transitions belong to the batch as a
        // whole, so the branch only records itself as group.last.
        if (group != null && group.node == x.node) {
            // one batch branch done; the batch node goes on when all are (completeGroup)
            synchronized (lock) {
                group.last = x;
                x.phase = TRANSFERRED;
            }
            return;
        }
        List<Transition> chosen = x.node.isEnd() ? Collections.<Transition>emptyList() : choose(x);
        Ctx target = x.ctx;
        // Only an async end reached on an ASYNC context returns: out variables present on both
        // sides are copied into the slots seen from the parent execution, and the chosen targets
        // are queued on the parent context.
        if (x.node.isAsyncEnd() && x.ctx.kind == ASYNC) {
            // the async path returns to the side that started it, with its out variables
            target = x.ctx.parent;
            for (String name : x.ctx.begin.getAsync().outVars) {
                Slot from = x.ctx.local(name);
                Slot to = slot(x.parent, name);
                if (from != null && to != null) {
                    to.value = from.value;
                }
            }
        }
        synchronized (lock) {
            for (Transition t : chosen) {
                // parentFor places the target under the execution of its own block, so a
                // transition can leave nested blocks.
                activate(flow.node(t.getTo()), parentFor(x, t.getTo()), target, x);
            }
            x.took = !chosen.isEmpty();
            x.phase = TRANSFERRED;
        }
    }

    /**
     * The first transition whose condition holds, else the first one without a condition; for
     * split nodes every transition whose condition holds or that has none.
     */
    private List<Transition> choose(Execution x) {
        List<Transition> chosen = new ArrayList<>();
        Transition fallback = null;
        for (Transition t : flow.outgoing(x.node.getId())) {
            Condition condition = t.getCondition();
            // Any split other than ONE takes every applicable transition in declaration order. For
            // ONE the first matching conditional one wins at once, else the first unconditional
            // one. Example: [a without condition, b true, c true] picks b on a ONE node and a, b
            // and c on a split node. No match gives an empty list.
            if (x.node.getSplit() != NodeImpl.Split.ONE) {
                if (condition == null || condition.test(x)) {
                    chosen.add(t);
                }
            } else if (condition == null) {
                fallback = fallback == null ? t : fallback;
            } else if (condition.test(x)) {
                chosen.add(t);
                return chosen;
            }
        }
        if (fallback != null && x.node.getSplit() == NodeImpl.Split.ONE) {
            chosen.add(fallback);
        }
        return chosen;
    }

    /** The execution of the block holding the target node: the nearest such enclosing execution. */
    private Execution parentFor(Execution x, String targetId) {
        // Falls back to x.parent when no enclosing execution runs the target's block.
        NodeImpl block = flow.node(targetId).getParent();
        for (Execution e = x.parent; e != null; e = e.parent) {
            if (e.node == block) {
                return e;
            }
        }
        return x.parent;
    }

    /** Starts a node within a block (under the lock). */
    private void activate(NodeImpl node, Execution parent, Ctx ctx, Execution source) {
        // All arrivals at a join node in one block share one JOINING execution, created by the
        // first path that arrives and counted on every arrival.
        if (node.getJoin() != NodeImpl.Join.NONE) {
            Execution join = null;
            for (Execution c : parent.children) {
                if (c.node == node && c.phase == JOINING) {
                    join = c;
                    break;
                }
            }
            if (join == null) {
                join = create(node, parent, ctx);
                join.phase = JOINING;
            }
            join.arrived++;
            readyJoin(join);
            return;
        }
        NodeImpl.Async async = node.getAsync();
        // A batch node never gets an execution of its own here; startBatch creates one per
        // element.
        if (async != null && async.isBatch()) {
            startBatch(node, parent, ctx);
            return;
        }
        if (async != null) {
            // An async node runs in a fresh ASYNC context. Its in variables are copied as seen
            // from the transition source, or from the parent when the node is a block entry.
            Ctx branch = newCtx(ctx, ASYNC, node);
            Execution view = source != null ? source : parent;
            for (String name : async.inVars) {
                copy(view, name, branch);
            }
            // Queued on the branch, not on ctx, so it runs only once startBranches starts the
            // branch.
            branch.queue.add(create(node, parent, branch));
            return;
        }
        ctx.queue.addLast(create(node, parent, ctx));
    }

    /** A join goes on once all incoming paths came (andMerge) or no other path can still come. */
    private void readyJoin(Execution join) {
        if (join.phase != JOINING) {
            return;
        }
        // An ALL join is ready once arrivals reach its incoming transition count; otherwise it is
        // ready when no other child of the block can still reach it. Example: an ALL join with 3
        // incoming and 2 arrived waits while a sibling can reach it, and is queued on the third
        // arrival.
        boolean ready = join.node.getJoin() == NodeImpl.Join.ALL && join.arrived >= flow.incoming(join.node.getId());
        if (!ready) {
            ready = true;
            for (Execution c : join.parent.children) {
                if (c != join && flow.reaches(c.node.getId(), join.node.getId())) {
                    ready = false;
                    break;
                }
            }
        }
        if (ready) {
            // Back to CREATED so it goes through the full lifecycle, on the context of the path
            // that created it.
            join.phase = CREATED;
            join.ctx.queue.addLast(join);
        }
    }

    /** Runs a batch node once per element of its input list, each in a branch (under the lock). */
    private void startBatch(NodeImpl node, Execution parent, Ctx ctx) {
        NodeImpl.Async async = node.getAsync();
        // The list comes from the input mapping's source variable: a single non-list value gives
        // one element and null gives none.
        List<Object> items = toList(parent.get(async.input.getFromVarId()));
        Slot itemSlot = slot(parent, async.input.getToVarId());
        Group group = new Group("g" + (++seq), node, parent, ctx);
        groups.add(group);
        // pendingGroups keeps the parent block from completing while the batch is open.
        parent.pendingGroups++;
        for (int i = 0; i < items.size(); i++) {
            Ctx branch = newCtx(ctx, BATCH, node);
            branch.group = group;
            branch.index = i;
            VariableImpl def = itemSlot == null ? null : itemSlot.def;
            // Each branch gets its element under the item variable's id, or under the raw target
            // id when no such variable is visible.
            branch.locals.put(def == null ? async.input.getToVarId() : def.getId(),
                    new Slot(def, def == null ? items.get(i) : def.narrow(items.get(i))));
            // Depends and output targets are copied in so each branch reads and writes its own
            // copies.
            for (String name : async.depends) {
                copy(parent, name, branch);
            }
            for (VariableMapping output : async.outputs) {
                copy(parent, output.getToVarId(), branch);
            }
            group.branches.add(branch);
            branch.queue.add(create(node, parent, branch));
        }
        // An empty list completes the batch at once: each output becomes an empty list and the
        // transitions are chosen on a new execution.
        if (items.isEmpty()) {
            completeGroup(group);
        }
    }

    /** All branches of a batch are done: collects the outputs and takes the node's transitions. */
    private void completeGroup(Group group) {
        // For each output mapping, builds one entry per branch in element order, null where a
        // branch has no copy, and stores the list in the mapping's source variable on the parent.
        // Example: three branches whose copies hold 1, 2 and 3 give [1, 2, 3].
        for (VariableMapping output : group.node.getAsync().outputs) {
            List<Object> values = new ArrayList<>();
            for (Ctx branch : group.branches) {
                Slot slot = branch.local(output.getToVarId());
                values.add(slot == null ? null : slot.value);
            }
            group.parent.set(output.getFromVarId(), values);
        }
        // Conditions see the variables of the last branch execution that reached its transfer
        // step; without one, a new execution of the node not registered in live is used.
        Execution source = group.last != null ? group.last : new Execution(this, group.id, group.node, group.parent, group.ctx);
        List<Transition> chosen = group.node.isEnd() ? Collections.<Transition>emptyList() : choose(source);
        synchronized (lock) {
            // Branch contexts are dropped only now, after their copies have been read.
            contexts.removeAll(group.branches);
            groups.remove(group);
            for (Transition t : chosen) {
                activate(flow.node(t.getTo()), parentFor(source, t.getTo()), group.ctx, source);
            }
            group.parent.pendingGroups--;
            // Releases the parent block if this batch was its last open work.
            childEnded(group.parent);
        }
    }

    private Ctx newCtx(Ctx parent, int kind, NodeImpl begin) {
        // Contexts are appended in creation order, so contexts lists parents before their
        // children.
        Ctx ctx = new Ctx("c" + (++seq), parent, kind, new DataArea(flow));
        ctx.begin = begin;
        contexts.add(ctx);
        return ctx;
    }

    /** Copies a variable seen from view into a branch (a fresh value by narrowing it again). */
    private void copy(Execution view, String name, Ctx branch) {
        // Nothing is copied when the variable is not visible from view. The copy is keyed by
        // definition id when there is one, so Ctx.local finds it by id or by name.
        Slot slot = slot(view, name);
        if (slot != null) {
            branch.locals.put(slot.def == null ? name : slot.def.getId(),
                    new Slot(slot.def, slot.def == null ? slot.value : slot.def.narrow(slot.value)));
        }
    }

    /** Starts the runnable branches of a context; returns how many were started. */
    private int startBranches(Ctx ctx) {
        // Contexts are picked under the lock but started outside it, because an inline branch runs
        // a whole runCtx.
        List<Ctx> start = new ArrayList<>();
        synchronized (lock) {
            for (Ctx c : contexts) {
                Group g = c.group;
                int limit = g == null ? 0 : g.node.getAsync().limit;
                // A context starts only from its owner and only when idle, not done, not failed
                // and with something queued. Example: a batch with limit 3 and 3 branches running
                // holds its fourth branch back until one reports.
                if (owner(c) != ctx || c.running || c.done || c.failure != null || c.queue.isEmpty()
                        || (limit > 0 && g.running >= limit)) {
                    continue;
                }
                c.running = true;
                if (g != null) {
                    g.running++;
                }
                start.add(c);
            }
        }
        for (Ctx c : start) {
            // The task reports to this context's finished queue whether it returned or threw, so
            // the busy count in runCtx can reach zero.
            Runnable task = () -> {
                try {
                    runCtx(c);
                } catch (Throwable t) {
                    c.failure = t;
                } finally {
                    ctx.finished.add(c);
                }
            };
            TaskExecutor executor = c.executor();
            if (executor == null) {
                // Runs inline, so the branch has reported before this method returns.
                task.run();
            } else {
                try {
                    executor.execute(task);
                } catch (RuntimeException ex) {
                    // A refused task counts as a failed branch and reports at once.
                    c.failure = ex;
                    ctx.finished.add(c);
                }
            }
        }
        return start.size();
    }

    /** The context that starts c: its nearest ancestor still running, else the main path (under the lock). */
    private Ctx owner(Ctx c) {
        // Climbs past ancestors that are not running. main is never marked running, so the climb
        // stops there at the latest.
        Ctx p = c.parent;
        while (p.parent != null && !p.running) {
            p = p.parent;
        }
        return p;
    }

    /**
     * Keeps waiting when interrupted and restores the interrupt flag afterwards, since giving up
     * would leave a started branch unaccounted for.
     */
    private Ctx take(Ctx ctx) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return ctx.finished.take();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void branchEnded(Ctx c, List<Throwable> failures) {
        Group complete = null;
        synchronized (lock) {
            c.running = false;
            Group g = c.group;
            if (g != null) {
                g.running--;
            }
            // A failed branch stays in contexts with its failure set, which keeps startBranches
            // from starting it again until resume clears it.
            if (c.failure != null) {
                failures.add(c.failure);
                return;
            }
            // A branch with live executions left, such as one waiting for a signal, stays open and
            // uncounted; startBranches picks it up again once its queue has work.
            if (c.live == 0) {
                c.done = true;
                // A plain async branch is discarded; a batch branch counts toward its batch.
                if (g == null) {
                    contexts.remove(c);
                } else if (++g.completed == g.branches.size()) {
                    complete = g;
                }
            }
        }
        if (complete != null) {
            completeGroup(complete);
        }
    }

    private Execution create(NodeImpl node, Execution parent, Ctx ctx) {
        // Node variables start at their initial values. The execution is registered in live, in
        // its parent's children and in ctx.live, all of which finish undoes.
        Execution x = new Execution(this, "e" + (++seq), node, parent, ctx);
        for (VariableImpl v : node.getVariables().values()) {
            x.vars.put(v.getId(), new Slot(v, v.initial()));
        }
        live.put(x.id, x);
        ctx.live++;
        if (parent != null) {
            parent.children.add(x);
        }
        return x;
    }

    private void finish(Execution x) {
        synchronized (lock) {
            // Finishing an execution a second time does nothing.
            if (x.phase == DONE && !live.containsKey(x.id)) {
                return;
            }
            x.phase = DONE;
            live.remove(x.id);
            x.ctx.live--;
            // Only the root has no parent, and its end closes the run.
            if (x.parent == null) {
                closed = true;
                return;
            }
            x.parent.children.remove(x);
            childEnded(x.parent);
        }
    }

    /** A child of p ended: p may go on, and joins in p may be ready now (under the lock). */
    private void childEnded(Execution p) {
        // The block goes on only when no child and no batch is open. Every join among its children
        // is rechecked, since the child that ended may have been the last one able to reach it.
        if (p.phase == CHILDREN && p.children.isEmpty() && p.pendingGroups == 0) {
            p.phase = CHILDREN_DONE;
            p.ctx.queue.addLast(p);
        }
        for (Execution c : new ArrayList<>(p.children)) {
            if (c.phase == JOINING) {
                readyJoin(c);
            }
        }
    }

    /** A stopped or terminated execution ends with everything inside it; no transitions. */
    private void endStopped(Execution x) {
        // Gathers every live execution nested under x, deepest first, then x itself, and ends each
        // with ON_TERMINATED; finish updates block completion, so x's parent may go on afterwards.
        List<Execution> inner = new ArrayList<>();
        synchronized (lock) {
            for (Execution e : live.values()) {
                for (Execution a = e.parent; a != null; a = a.parent) {
                    if (a == x) {
                        inner.add(e);
                        break;
                    }
                }
            }
        }
        inner.sort(Comparator.comparingInt(FlowRuntime::depth).reversed());
        inner.add(x);
        for (Execution e : inner) {
            e.stopped = true;
            fire(e, Event.ON_TERMINATED);
            finish(e);
        }
    }

    /** After terminate: every open execution, innermost first, gets ON_TERMINATED and ends. */
    private void endAll() {
        List<Execution> open;
        synchronized (lock) {
            // State is cleared under the lock first, so nothing steps while listeners are told;
            // then executions get ON_TERMINATED innermost first, with DONE set so none is stepped
            // again.
            open = new ArrayList<>(live.values());
            live.clear();
            contexts.clear();
            groups.clear();
            main.queue.clear();
            closed = true;
        }
        open.sort(Comparator.comparingInt(FlowRuntime::depth).reversed());
        for (Execution e : open) {
            e.phase = DONE;
            try {
                fire(e, Event.ON_TERMINATED);
            } catch (RuntimeException ignored) {
                // the run is over; a listener failing on the way out changes nothing
            }
        }
    }

    /**
     * Counts ancestors, so the root has depth 0.
     */
    private static int depth(Execution e) {
        int d = 0;
        for (Execution a = e.parent; a != null; a = a.parent) {
            d++;
        }
        return d;
    }

    private Execution waiting(String executionId) {
        // Throws for unknown ids, finished executions and any phase other than WAITING.
        synchronized (lock) {
            Execution x = live.get(executionId);
            if (x == null || x.phase != WAITING) {
                throw new IllegalStateException("execution " + executionId + " of flow run " + id + " is not waiting");
            }
            return x;
        }
    }

    // ---------------------------------------------------------------- variables

    private static String groupKey(VariableImpl v) {
        // Key of a group variable among the root's vars: owner, a slash, then the variable id.
        return v.getOwner() + "/" + v.getId();
    }

    /**
     * The storage of a variable seen from x: walking outwards, the variables of each node, then of
     * the groups it belongs to, then (where a branch starts) the branch's own copies.
     */
    Slot slot(Execution x, String key) {
        // At each level a node variable wins first and its slot is created with the initial value
        // on first use; then a group variable, kept on the root; then, at the first execution of a
        // context, that context's copies. Returns null when nothing matches.
        if (key == null) {
            return null;
        }
        for (Execution e = x; e != null; e = e.parent) {
            VariableImpl def = e.node.findVariable(key);
            if (def != null) {
                Slot slot = e.vars.get(def.getId());
                if (slot == null) {
                    slot = new Slot(def, def.initial());
                    e.vars.put(def.getId(), slot);
                }
                return slot;
            }
            VariableImpl shared = e.node.findGroupVariable(key);
            // Before execute there is no root, so group variables are not found.
            if (shared != null && root != null) {
                return root.vars.computeIfAbsent(groupKey(shared), k -> new Slot(shared, shared.initial()));
            }
            if (e.parent == null || e.parent.ctx != e.ctx) {
                Slot slot = e.ctx.local(key);
                if (slot != null) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new list, so later changes to the source collection do not change the batch.
     */
    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            Collections.addAll(list, (Object[]) value);
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    // ---------------------------------------------------------------- state document

    /**
     * The state of the run as maps, lists and values: the open executions with their variables
     * (written with DataType.forJson) and properties, the path contexts with their memory, copies
     * and queues, the batch groups, and the run flags.
     */
    public Map<String, Object> toJson() {
        // Taken under the lock, so queues, live executions and contexts agree with each other.
        synchronized (lock) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", id);
            doc.put("flow", flow.getId());
            doc.put("seq", seq);
            doc.put("suspended", suspended);
            doc.put("terminated", terminated);
            doc.put("closed", closed);
            // Only the exception's text is kept; restore rebuilds it as an IllegalStateException.
            doc.put("error", error == null ? null : error.toString());
            doc.put("profile", profile == null ? null : profile.name());
            doc.put("root", root == null ? null : root.id);
            doc.put("last", last == null ? null : last.id);
            doc.put("suspendedAt", suspendedAt == null ? null : suspendedAt.id);
            List<Object> ctxs = new ArrayList<>();
            // main comes first, then branches in creation order, so restore meets each parent
            // before its children.
            ctxs.add(ctxJson(main));
            contexts.forEach(c -> ctxs.add(ctxJson(c)));
            doc.put("contexts", ctxs);
            List<Object> execs = new ArrayList<>();
            // A finished root is no longer in live but is still written, so a closed run keeps its
            // variables and restore can set root.
            if (root != null && !live.containsKey(root.id)) {
                execs.add(execJson(root));
            }
            live.values().forEach(e -> execs.add(execJson(e)));
            doc.put("executions", execs);
            List<Object> gs = new ArrayList<>();
            for (Group g : groups) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", g.id);
                m.put("node", g.node.getId());
                m.put("parent", g.parent.id);
                m.put("ctx", g.ctx.id);
                List<Object> branches = new ArrayList<>();
                g.branches.forEach(b -> branches.add(b.id));
                m.put("branches", branches);
                m.put("completed", g.completed);
                gs.add(m);
            }
            doc.put("groups", gs);
            return doc;
        }
    }

    static Object json(Slot slot) {
        // Values of typed variables go through their DataType's forJson; untyped values go out as
        // they are.
        return slot.def == null || slot.def.getType() == null ? slot.value : slot.def.getType().forJson(slot.value);
    }

    private Map<String, Object> ctxJson(Ctx c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("parent", c.parent == null ? null : c.parent.id);
        m.put("kind", c.kind);
        m.put("begin", c.begin == null ? null : c.begin.getId());
        m.put("index", c.index);
        m.put("done", c.done);
        m.put("memory", c.memory.getProperties());
        Map<String, Object> locals = new LinkedHashMap<>();
        synchronized (c.locals) {
            c.locals.forEach((k, s) -> {
                Map<String, Object> slot = new LinkedHashMap<>();
                // Owner and id let restore find the definition again through flow.variable.
                slot.put("owner", s.def == null ? null : s.def.getOwner());
                slot.put("def", s.def == null ? null : s.def.getId());
                slot.put("value", json(s));
                locals.put(k, slot);
            });
        }
        m.put("locals", locals);
        List<Object> queue = new ArrayList<>();
        // Queue order is kept; restore requeues the executions in the same order.
        c.queue.forEach(e -> queue.add(e.id));
        m.put("queue", queue);
        return m;
    }

    private Map<String, Object> execJson(Execution e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.id);
        m.put("node", e.node.getId());
        m.put("parent", e.parent == null ? null : e.parent.id);
        m.put("ctx", e.ctx.id);
        // The phase is written as its number, so restore relies on the same Execution constants.
        m.put("phase", e.phase);
        m.put("stopped", e.stopped);
        m.put("took", e.took);
        m.put("arrived", e.arrived);
        Map<String, Object> vars = new LinkedHashMap<>();
        // Iteration holds the map's monitor.
        synchronized (e.vars) {
            e.vars.forEach((k, s) -> vars.put(k, json(s)));
        }
        m.put("vars", vars);
        m.put("props", e.getProperties());
        return m;
    }

    @SuppressWarnings("unchecked")
    static FlowRuntime restore(Flow flow, Map<String, Object> doc) {
        // Rebuilds a run from a toJson document against a flow that must contain every saved node
        // id. Contexts are read first, then executions, then queues and groups, the order their
        // links need.
        FlowRuntime rt = new FlowRuntime(flow, str(doc.get("id")));
        rt.seq = num(doc.get("seq"));
        rt.suspended = Boolean.TRUE.equals(doc.get("suspended"));
        rt.terminated = Boolean.TRUE.equals(doc.get("terminated"));
        rt.closed = Boolean.TRUE.equals(doc.get("closed"));
        rt.error = doc.get("error") == null ? null : new IllegalStateException(str(doc.get("error")));
        rt.profile = doc.get("profile") == null ? null : Profile.valueOf(str(doc.get("profile")));
        Map<String, Ctx> ctxs = new HashMap<>();
        Map<String, List<Object>> queues = new LinkedHashMap<>();
        for (Object o : (List<Object>) doc.get("contexts")) {
            Map<String, Object> m = (Map<String, Object>) o;
            int kind = num(m.get("kind"));
            // The saved main context reuses the new runtime's main; other contexts find their
            // parent among those already read, which holds because toJson writes parents first.
            Ctx c = kind == MAIN ? rt.main
                    : new Ctx(str(m.get("id")), ctxs.get(str(m.get("parent"))), kind, new DataArea(flow));
            c.begin = m.get("begin") == null ? null : flow.node(str(m.get("begin")));
            c.index = num(m.get("index"));
            c.done = Boolean.TRUE.equals(m.get("done"));
            ((Map<String, Object>) m.get("memory")).forEach(c.memory::setProperty);
            ((Map<String, Object>) m.get("locals")).forEach((k, v) -> {
                Map<String, Object> slot = (Map<String, Object>) v;
                VariableImpl def = flow.variable(str(slot.get("owner")), str(slot.get("def")));
                // Values are passed through narrow again when their definition is still found in
                // the flow.
                c.locals.put(k, new Slot(def, def == null ? slot.get("value") : def.narrow(slot.get("value"))));
            });
            ctxs.put(c.id, c);
            queues.put(c.id, (List<Object>) m.get("queue"));
            if (c != rt.main) {
                rt.contexts.add(c);
            }
        }
        Map<String, Execution> execs = new HashMap<>();
        for (Object o : (List<Object>) doc.get("executions")) {
            Map<String, Object> m = (Map<String, Object>) o;
            NodeImpl node = flow.node(str(m.get("node")));
            if (node == null) {
                throw new IllegalStateException("node " + m.get("node") + " of the saved run is not in flow " + flow.getId());
            }
            // Parents are found because live keeps creation order, parents before children.
            Execution parent = execs.get(str(m.get("parent")));
            Ctx c = ctxs.get(str(m.get("ctx")));
            Execution x = new Execution(rt, str(m.get("id")), node, parent, c);
            x.phase = num(m.get("phase"));
            x.stopped = Boolean.TRUE.equals(m.get("stopped"));
            x.took = Boolean.TRUE.equals(m.get("took"));
            x.arrived = num(m.get("arrived"));
            ((Map<String, Object>) m.get("vars")).forEach((k, v) -> {
                int slash = k.indexOf('/');
                // Keys with a group: prefix and a slash are looked up as flow variables by their
                // two parts; other keys as the node's own variable ids.
                VariableImpl def = k.startsWith("group:") && slash > 0
                        ? flow.variable(k.substring(0, slash), k.substring(slash + 1)) : node.getVariables().get(k);
                x.vars.put(k, new Slot(def, def == null ? v : def.narrow(v)));
            });
            ((Map<String, Object>) m.get("props")).forEach(x.props::put);
            execs.put(x.id, x);
            // A finished execution, such as the root of a closed run, is kept for lookups but not
            // made live or counted.
            if (x.phase != DONE) {
                rt.live.put(x.id, x);
                c.live++;
                if (parent != null) {
                    parent.children.add(x);
                }
            }
        }
        // Queues are filled only after all executions exist; ids that are not live are dropped.
        queues.forEach((cid, ids) -> ids.forEach(i -> {
            Execution x = rt.live.get(str(i));
            if (x != null) {
                ctxs.get(cid).queue.add(x);
            }
        }));
        for (Object o : (List<Object>) doc.get("groups")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Execution parent = execs.get(str(m.get("parent")));
            Group g = new Group(str(m.get("id")), flow.node(str(m.get("node"))), parent, ctxs.get(str(m.get("ctx"))));
            ((List<Object>) m.get("branches")).forEach(b -> {
                Ctx branch = ctxs.get(str(b));
                branch.group = g;
                g.branches.add(branch);
            });
            g.completed = num(m.get("completed"));
            // Each open batch holds its parent block again, as startBatch did.
            parent.pendingGroups++;
            rt.groups.add(g);
        }
        rt.root = execs.get(str(doc.get("root")));
        rt.last = execs.get(str(doc.get("last")));
        rt.suspendedAt = execs.get(str(doc.get("suspendedAt")));
        return rt;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static int num(Object o) {
        // A missing number reads as 0.
        return o == null ? 0 : ((Number) o).intValue();
    }
}
