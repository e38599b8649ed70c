/*
 * Builds flows with the FlowBuilder from FC — variables, nodes whose bodies are Application or
 * Callback lambdas, transitions guarded by script conditions, groups, async begin and end blocks —
 * and runs FlowRuntime instances from them. The tests cover branching, loops, parallel branches
 * and batches, waiting nodes resumed by inject and signal, saving and restoring a run as JSON,
 * suspend, resume, terminate, and the script engine. Event listeners record into lists to check
 * order. Async blocks run on one shared four-thread pool that is shut down after all tests.
 */
package kd.ai.gai.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.script.ScriptContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.util.ScriptEngine;
import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.GroupBuilder;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.AbstractToolKit;
import kd.ai.gai.flow.script.core.NativeFunction;

/** The flow engine driven through its builder API, the way FlowUtils and FlowBuilderFactory use it. */
class FlowEngineTest {

    /**
     * Four threads, enough for the four and-split branches to run at once; shut down in stopPool
     * after all tests.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /**
     * Adapts the pool to TaskExecutor through a method reference to execute.
     */
    private static final TaskExecutor EXECUTOR = POOL::execute;

    @AfterAll
    static void stopPool() {
        POOL.shutdown();
    }

    // ---------------------------------------------------------------- helpers

    private static Application biz(Consumer<Execution> body) {
        // compile does nothing; invoke hands the node's Execution to the given lambda.
        return new Application() {
            @Override
            public void compile(VariableScope scope) {
            }

            @Override
            public void invoke(Execution e) {
                body.accept(e);
            }
        };
    }

    /**
     * Packs the Execution and the injected data into one Object array so a single Predicate sees
     * both; its boolean tells the runtime whether the data was accepted.
     */
    private static Callback callback(Predicate<Object[]> body) {
        return new Callback() {
            @Override
            public void compile(VariableScope scope) {
            }

            @Override
            public boolean inject(Execution e, Object params) {
                return body.test(new Object[]{e, params});
            }
        };
    }

    /** Records "<node>:<event>" for every event of the node. */
    private static void record(NodeBuilder node, String name, List<String> log) {
        // Adds a listener for every Event, but the logged label comes from labelOf, the
        // execution's current label, not from the loop variable.
        for (Event event : Event.values()) {
            node.listener(event, e -> log.add(name + ":" + labelOf(e)));
        }
    }

    private static Event labelOf(Execution e) {
        for (Event event : Event.values()) {
            // Returns the Event whose address matches the execution's current label; null when
            // none does.
            if (event.getAddress() == e.current().getLabel()) {
                return event;
            }
        }
        return null;
    }

    private static void link(FlowBuilder fb, String from, String to) {
        // Transition id and name are both "from_to"; it is NORMAL and has no condition, so it is
        // always taken.
        fb.transition(from + "_" + to, from + "_" + to, from, to, Transition.Type.NORMAL);
    }

    // ---------------------------------------------------------------- tests

    @Test
    void startScriptConditionEnd() {
        // Synchronized because listeners may be called from threads other than the test's.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        FlowBuilder fb = FC.getFactory().newInstance("f1", "script flow");
        fb.variable("startFlowMessage", "startFlowMessage", "input", DataTypes.STRING);
        fb.addInput("startFlowMessage");
        fb.variable("score", "score", "score", DataTypes.INTEGER);
        fb.variable("result", "result", "result", DataTypes.STRING);
        fb.addOutput("result");
        // Parses the JSON run input and keeps its userInput in memory under the key the code node
        // reads.
        fb.node("start", "Start").biz(biz(e -> e.getMemory().setProperty("VAR_VALUE_0.system.user_input",
                JSON.parseObject((String) e.get("startFlowMessage")).getString("userInput"))));
        NodeBuilder code = fb.node("code", "Code").biz(biz(e -> {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("$input", Collections.singletonMap("text", e.getMemory().getProperty("VAR_VALUE_0.system.user_input")));
            // Worked example: the script wraps the text as w and returns score = length × 10, so
            // "abcd" gives 40 and "ab" gives 20; println goes to the script's output.
            Object r = Script.compile("var o = JSON.parse('{\"w\":\"' + $input.text + '\"}');\n"
                    + "println('code node', o.w);\n({score: o.w.length * 10})", ctx).eval(ctx);
            // The script's object literal comes back as a Map.
            e.set("score", ((Map<?, ?>) r).get("score"));
        }));
        record(code, "code", log);
        fb.node("big", "Big").biz(biz(e -> e.set("result", "big:" + e.get("score"))));
        fb.node("small", "Small").biz(biz(e -> e.set("result", "small:" + e.get("score"))));
        fb.node("end", "End");
        link(fb, "start", "code");
        // code has a plain edge to small and a conditional edge to big; the runs below show score
        // 40 ends with big:40 and score 20 with small:20.
        link(fb, "code", "small");
        fb.transition("code_big", "code_big", "code", "big", Transition.Type.NORMAL)
                .setCondition(new ScriptCondition("score >= parseFloat('30')"));
        link(fb, "big", "end");
        link(fb, "small", "end");
        Flow flow = fb.end();
        // The diagram text lists transitions by id.
        assertTrue(flow.dumpDiagram().contains("code_big"));

        FlowRuntime rt = flow.newInstance();
        // The string becomes the startFlowMessage input that the start node parses.
        rt.execute("{\"userInput\":\"abcd\"}");
        assertTrue(rt.isClosed());
        assertEquals(Collections.singletonList("big:40"), rt.getOutput());
        // The score written by the script reads back as the Integer 40.
        assertEquals(40, rt.get("score"));
        // Only the code node records events; this is the order they fire in for a node that runs
        // and hands over to its successor.
        assertEquals(Arrays.asList("code:ON_CREATED", "code:ON_READY", "code:ON_COMPLETED", "code:ON_TRANSFERRED"), log);

        // A second runtime from the same Flow starts from fresh variables, so the first run's
        // score does not leak into it.
        FlowRuntime second = flow.newInstance();
        second.execute("{\"userInput\":\"ab\"}");
        assertEquals(Collections.singletonList("small:20"), second.getOutput());
    }

    @Test
    void loopRunsUntilTheBreakFlagIsSet() {
        FlowBuilder fb = FC.getFactory().newInstance("f2", "loop flow");
        List<Object> seenByLoopNext = new ArrayList<>();
        fb.node("start", "Start");
        // Creates the visit list before the loop, in memory the loop body and loop_next also
        // reach.
        fb.node("7_loop_init", "init").biz(biz(e -> e.getMemory().setProperty("visits", new ArrayList<>())));
        NodeBuilder loop = fb.node("7", "Loop");
        loop.node("s", "StartLoop").biz(biz(e -> {
            // loopIndex_7 starts at -1 from the group's initial value, so the first visit records
            // 0.
            int index = (int) e.get("loopIndex_7") + 1;
            e.set("loopIndex_7", index);
            ((List<Object>) e.getMemory().getProperty("visits")).add(index);
            e.getMemory().setProperty("lastIndex", index);
        }));
        // Reached from s only when loopIndex_7 >= 2, so the flag is set on the third visit.
        loop.node("b", "BreakLoop").biz(biz(e -> e.set("loopBreak_7", true)));
        loop.node("n", "NOP");
        // Records the index of each finished pass; it runs once per pass, before the back edge is
        // tried.
        fb.node("7_loop_next", "next").biz(biz(e -> seenByLoopNext.add(e.getMemory().getProperty("lastIndex"))));
        fb.node("end", "End");
        // Group variables are shared by its members, so s, b and loop_next all see the same
        // loopIndex_7 and loopBreak_7.
        GroupBuilder group = fb.group("7_loop_group", "loop body");
        for (String member : new String[]{"7_loop_init", "s", "b", "n", "7_loop_next"}) {
            group.addMember(member);
        }
        group.variable("loopIndex_7", "loopIndex_7", "index", DataTypes.INTEGER).setInitValue(-1);
        group.variable("loopBreak_7", "loopBreak_7", "break", DataTypes.BOOLEAN).setInitValue(false);
        link(fb, "start", "7_loop_init");
        link(fb, "7_loop_init", "7");
        link(fb, "7", "7_loop_next");
        // The back edge is taken while the flag is false. Trace: indexes 0 and 1 loop back, index
        // 2 sets the flag, so the run leaves through the plain edge to end with visits [0, 1, 2].
        fb.transition("back", "back", "7_loop_next", "7", Transition.Type.NORMAL).setCondition(new ScriptCondition("!loopBreak_7"));
        link(fb, "7_loop_next", "end");
        link(fb, "s", "n");
        fb.transition("s_b", "s_b", "s", "b", Transition.Type.NORMAL).setCondition(new ScriptCondition("loopIndex_7 >= 2"));

        FlowRuntime rt = fb.end().newInstance();
        rt.execute();
        assertTrue(rt.isClosed());
        assertEquals(Arrays.asList(0, 1, 2), rt.getRootMemory().getProperty("visits"));
        assertEquals(Arrays.asList(0, 1, 2), seenByLoopNext);

        // the loop shape of the variable build: start -> setvar -> (flag false) block -> setvar, (flag true) end
        FlowBuilder vb = FC.getFactory().newInstance("f2v", "variable loop");
        vb.variable("v7_out_sum", "v7_out_sum", "sum", DataTypes.listType(DataTypes.INTEGER)).setInitValue(new ArrayList<>());
        vb.addOutput("v7_out_sum");
        vb.node("start", "Start");
        NodeBuilder node = vb.node("7", "Loop");
        // Index and break flag are node variables, scoped to the loop node and its children.
        node.variable("v7_in_loopIndex", "v7_in_loopIndex", "index", DataTypes.INTEGER).setInitValue(-1);
        node.variable("v7_in_loopBreakFlag", "v7_in_loopBreakFlag", "break", DataTypes.BOOLEAN).setInitValue(false);
        node.node("7.node.start", "start");
        // Increments the index each time setvar becomes ready, unless the flag is already set, so
        // the final pass leaves the index at 2.
        node.node("7.node.setvar", "set variables").listener(Event.ON_READY, e -> {
            if (!(boolean) e.get("v7_in_loopBreakFlag")) {
                e.set("v7_in_loopIndex", (int) e.get("v7_in_loopIndex") + 1);
            }
        });
        // After each pass through the block's children, the current index is appended to the
        // output list.
        NodeBuilder body = node.node("7.node.block", "body").listener(Event.ON_CHILDREN_FINISHED,
                e -> ((List<Object>) e.get("v7_out_sum")).add(e.get("v7_in_loopIndex")));
        // Trace: index 0 and 1 leave the flag false; index 2 sets it, the block still appends 2,
        // setvar skips the increment and the flag sends the run to 7.node.end, giving [0, 1, 2].
        body.node("b1", "break at 2").biz(biz(e -> e.set("v7_in_loopBreakFlag", (int) e.get("v7_in_loopIndex") == 2)));
        node.node("7.node.end", "end");
        link(vb, "start", "7");
        link(vb, "7.node.start", "7.node.setvar");
        // The two conditional exits from setvar are declared on the loop node's own builder, with
        // mutually exclusive conditions.
        node.getFlowBuilder().transition("c", "c", "7.node.setvar", "7.node.block", Transition.Type.NORMAL)
                .setCondition(new ScriptCondition("!v7_in_loopBreakFlag"));
        node.getFlowBuilder().transition("e", "e", "7.node.setvar", "7.node.end", Transition.Type.NORMAL)
                .setCondition(new ScriptCondition("v7_in_loopBreakFlag"));
        // Returns from the block to setvar, closing the loop.
        link(vb, "7.node.block", "7.node.setvar");
        FlowRuntime vrt = vb.end().newInstance();
        vrt.execute();
        assertTrue(vrt.isClosed());
        assertEquals(Collections.singletonList(Arrays.asList(0, 1, 2)), vrt.getOutput());
    }

    @Test
    void parallelBranchesAndBatch() {
        // and-split into async branches (a surplus branch ends itself), and-merge after them
        FlowBuilder fb = FC.getFactory().newInstance("f3", "parallel flow");
        // The start node writes a JSON array string here; the list cast in the branches shows the
        // value is converted to the declared list type.
        fb.variable("items", "items", "items", DataTypes.listType(DataTypes.STRING));
        Map<Integer, String> results = new ConcurrentHashMap<>();
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger merges = new AtomicInteger();
        fb.node("start", "Start").biz(biz(e -> {
            e.set("items", "[\"a\",\"b\",\"c\"]");
            e.getMemory().setProperty("shared", "main");
        }));
        // and-split starts every outgoing branch; and-merge waits for all of them, which is why
        // merges counts exactly 1.
        fb.node("split", "split").andSplit();
        fb.node("merge", "merge").andMerge().biz(biz(e -> merges.incrementAndGet()));
        fb.node("end", "End");
        link(fb, "start", "split");
        for (int i = 0; i < 4; i++) {
            int index = i;
            // Each branch receives its own copy of items and passes no variables back.
            fb.node("bs_" + i, "block start").asyncBegin(EXECUTOR, new String[]{"items"}, new String[0]).biz(biz(e -> {
                List<?> items = (List<?>) e.get("items");
                // Only three items for four branches: branch 3 terminates itself, so results hold
                // three entries.
                if (index >= items.size()) {
                    e.terminate();
                    return;
                }
                e.getMemory().setProperty("item", items.get(index));
                // Changes only the branch's copy; the root still reads a, b, c afterwards.
                e.set("items", Collections.singletonList("changed in branch " + index));
            }));
            fb.node("blk_" + i, "block").node("w_" + i, "work").biz(biz(e -> {
                // Records the running thread so the test can show that branch work never runs on
                // the test thread.
                threads.add(Thread.currentThread().getName());
                e.getMemory().setProperty("item", ((String) e.getMemory().getProperty("item")).toUpperCase());
            }));
            // Stores each branch's uppercased item by branch index, giving A, B and C.
            fb.node("be_" + i, "block end").asyncEnd().biz(biz(e -> results.put(index, (String) e.getMemory().getProperty("item"))));
            link(fb, "split", "bs_" + i);
            link(fb, "bs_" + i, "blk_" + i);
            link(fb, "blk_" + i, "be_" + i);
            link(fb, "be_" + i, "merge");
        }
        link(fb, "merge", "end");
        FlowRuntime rt = fb.end().newInstance();
        rt.execute();
        assertTrue(rt.isClosed());
        assertEquals("A", results.get(0));
        assertEquals("B", results.get(1));
        assertEquals("C", results.get(2));
        assertEquals(3, results.size());
        assertEquals(1, merges.get());
        assertEquals(Arrays.asList("a", "b", "c"), rt.get("items"), "branches change their own copies");
        // item was written only into branch memory, so root memory has no such property.
        assertNull(rt.getRootMemory().getProperty("item"), "branches have their own memory");
        assertFalse(threads.contains(Thread.currentThread().getName()));

        // batch over an array, at most 2 at a time, outputs collected in element order
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // running counts bodies in progress and most keeps the peak; the 30 ms sleep makes
        // overlapping runs likely.
        FlowRuntime batch = batchFlow(e -> {
            most.accumulateAndGet(running.incrementAndGet(), Math::max);
            sleep(30);
            running.decrementAndGet();
            // Worked example: o = i × factor, with factor 10 copied in, so indexes 0 to 4 give 0,
            // 10, 20, 30, 40, collected into out in element order.
            e.set("o", (int) e.get("i") * (int) e.get("factor"));
        }).newInstance();
        batch.execute();
        assertTrue(batch.isClosed());
        assertEquals(Arrays.asList(0, 10, 20, 30, 40), batch.get("out"));
        // Only bounds are checked, since how many runs overlap depends on timing.
        assertTrue(most.get() <= 2 && most.get() >= 1, "limit 2, saw " + most.get());

        // failing branches are reported together (the first two run at once; no branch starts after a failure)
        FlowRuntime failing = batchFlow(e -> {
            // Items 0 and 1 throw; with the limit of 2 they are the first two started and nothing
            // starts after them, hence exactly two suppressed exceptions.
            if ((int) e.get("i") < 2) {
                throw new IllegalStateException("bad item " + e.get("i"));
            }
        }).newInstance();
        AsyncThreadsFailedException ex = assertThrows(AsyncThreadsFailedException.class, failing::execute);
        assertEquals(2, ex.getSuppressed().length);
        assertTrue(ex.getSuppressed()[0].getMessage().startsWith("bad item"));
        // A failed run keeps its error and stays open.
        assertNotNull(failing.getError());
        assertFalse(failing.isClosed());
    }

    private static Flow batchFlow(Consumer<Execution> work) {
        FlowBuilder fb = FC.getFactory().newInstance("f4", "batch flow");
        fb.variable("out", "out", "outputs", DataTypes.listType(DataTypes.INTEGER));
        fb.variable("factor", "factor", "factor", DataTypes.INTEGER).setInitValue(10);
        // Sets the list of indexes the batch block iterates over.
        NodeBuilder node = fb.node("12", "Batch").biz(biz(e -> e.set("idx", Arrays.asList(0, 1, 2, 3, 4))));
        node.variable("idx", "idx", "indexes", DataTypes.listType(DataTypes.INTEGER));
        // Starts at -1; each batch run gets its element through the idx-to-i mapping.
        node.variable("i", "i", "index", DataTypes.INTEGER).setInitValue(-1);
        node.variable("o", "o", "output", DataTypes.INTEGER);
        NodeBuilder block = node.node("12.block", "block");
        // Arguments: the executor, one run per element of idx bound to i, factor copied into each
        // run, each run's o collected into out, and at most 2 runs at a time.
        block.asyncBegin(EXECUTOR, new VariableMapping("idx", "i"), new String[]{"factor"},
                new VariableMapping[]{new VariableMapping("out", "o")}, 2);
        block.asyncEnd();
        block.node("12.inner", "inner").biz(biz(work));
        return fb.end();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** start -> block[ask (waits)] -> end; the end node writes the answer to the output. */
    private static Flow waitingFlow() {
        FlowBuilder fb = FC.getFactory().newInstance("f5", "ask flow");
        fb.variable("startFlowMessage", "startFlowMessage", "input", DataTypes.STRING);
        fb.addInput("startFlowMessage");
        fb.variable("count", "count", "count", DataTypes.INTEGER);
        fb.variable("when", "when", "when", DataTypes.DATETIME);
        fb.variable("result", "result", "result", DataTypes.STRING);
        fb.addOutput("result");
        fb.node("start", "Start").biz(biz(e -> {
            // Both values are given as strings; the declared types convert them, count to the
            // Integer 41 and when to a Timestamp.
            e.set("count", "41");
            e.set("when", "2024-05-06 07:08:09");
            // A Note object in memory, which must come back as a Note after JSON save and restore.
            e.getMemory().setProperty("bean", new Note("from start", 7));
        }));
        NodeBuilder block = fb.node("blk", "block");
        block.variable("answer", "answer", "answer", DataTypes.STRING);
        // ask runs its body and then waits; its callback stores non-null data as answer and
        // refuses null.
        block.node("ask", "AskUser").biz(biz(e -> e.setProperty("asked", "yes")), callback(a -> {
            Execution e = (Execution) a[0];
            if (a[1] == null) {
                return false;
            }
            e.set("answer", a[1]);
            return true;
        }));
        // Raises count from 41 to 42, and only when ask's path goes on after accepted data.
        block.node("after", "after").biz(biz(e -> e.set("count", (int) e.get("count") + 1)));
        fb.node("end", "End").biz(biz(e -> {
            Note note = (Note) e.getMemory().getProperty("bean");
            // The result is "count text millis", for example "42 from start " followed by the time
            // of when.
            e.set("result", e.get("count") + " " + note.getText() + " " + ((java.sql.Timestamp) e.get("when")).getTime());
        }));
        link(fb, "start", "blk");
        link(fb, "ask", "after");
        link(fb, "blk", "end");
        block.node("answerCheck", "answer check");
        // answerCheck is reached from after only when the injected answer is 'yes'.
        fb.transition("after_check", "after_check", "after", "answerCheck", Transition.Type.NORMAL)
                .setCondition(new ScriptCondition("answer == 'yes'"));
        return fb.end();
    }

    @Test
    void waitingNodeGoesOnAfterInjectAndSignal() {
        FlowRuntime rt = waitingFlow().newInstance();
        // The run stops at the waiting ask node, so result is still unset and the output is
        // [null].
        rt.execute("{}");
        assertFalse(rt.isClosed());
        Execution waiting = rt.getLastExecution();
        assertEquals("ask", waiting.getDefine().getId());
        assertEquals("yes", waiting.getProperty("asked"));
        assertEquals(Collections.singletonList(null), rt.getOutput());

        // inject passes the data to ask's callback; signal then lets the execution go on, and the
        // run finishes.
        rt.inject(waiting.getId(), "yes");
        rt.signal(waiting.getId());
        assertTrue(rt.isClosed());
        assertTrue(((String) rt.getOutput().get(0)).startsWith("42 from start "));
        // The waiting execution has finished, so signalling it again throws.
        assertThrows(IllegalStateException.class, () -> rt.signal(waiting.getId()));

        // a callback refusing the data ends the node's path; the flow still completes
        FlowRuntime refused = waitingFlow().newInstance();
        refused.execute("{}");
        String id = refused.getLastExecution().getId();
        // The callback refuses null, which ends ask's path: after never runs, count stays 41, and
        // the end node still writes its result.
        refused.inject(id, null);
        refused.signal(id);
        assertTrue(refused.isClosed());
        assertTrue(((String) refused.getOutput().get(0)).startsWith("41 "));
    }

    @Test
    void waitingRunSurvivesToJsonAndFromJson() {
        FlowRuntime rt = waitingFlow().newInstance();
        rt.execute("{}");
        String waitingId = rt.getLastExecution().getId();
        // WriteClassName keeps type names in the JSON so the Note in memory can be rebuilt as a
        // Note.
        String text = JSON.toJSONString(rt.toJson(), SerializerFeature.WriteClassName);

        // as FlowCacheData does for Message types (fastjson names nested classes with '.' in its accept list)
        ParserConfig config = new ParserConfig();
        // fastjson's accept list names nested classes with '.', so the '$' of the binary name is
        // replaced.
        config.addAccept(Note.class.getName().replace('$', '.'));
        Map<String, Object> doc = JSON.parseObject(text, Map.class, config, new Feature[0]);
        // The saved state is loaded into a fresh Flow with the same definition.
        FlowRuntime restored = waitingFlow().fromJson(doc);
        assertFalse(restored.isClosed());
        Execution waiting = restored.getLastExecution();
        assertEquals(waitingId, waiting.getId());
        assertEquals("yes", waiting.getProperty("asked"));
        // count comes back as an Integer, not as the string it was first given.
        assertEquals(41, restored.get("count"));
        assertEquals("from start", ((Note) restored.getRootMemory().getProperty("bean")).getText());

        restored.inject(waitingId, "yes");
        restored.signal(waitingId);
        assertTrue(restored.isClosed());
        // when is restored to the same instant as in the original run.
        assertEquals("42 from start " + ((java.sql.Timestamp) rt.get("when")).getTime(), restored.getOutput().get(0));
        // After the signal, the last execution is a later one, not the restored waiting execution.
        assertNotEquals(waitingId, restored.getLastExecution().getId());
    }

    @Test
    void suspendResumeFailAndTerminate() {
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger attempts = new AtomicInteger();
        FlowBuilder fb = FC.getFactory().newInstance("f6", "control flow");
        fb.variable("done", "done", "done", DataTypes.BOOLEAN);
        fb.addOutput("done");
        // Suspends only on the first pass; the property marks the pass, so a resumed run does not
        // suspend again.
        fb.node("pause", "pause").biz(biz(e -> {
            if (e.getProperty("paused") == null) {
                e.setProperty("paused", true);
                e.getRuntime().suspend();
            }
        }));
        NodeBuilder flaky = fb.node("flaky", "flaky").biz(biz(e -> {
            // The first attempt throws and later attempts succeed, so a run can fail once and then
            // be resumed.
            if (attempts.incrementAndGet() == 1) {
                throw new IllegalArgumentException("first try fails");
            }
        }));
        // The flaky node's failure leaves the run suspended, and this listener logs the runtime's
        // error at that moment.
        flaky.listener(Event.ON_SUSPENED, e -> log.add("suspended:" + e.getRuntime().getError().getMessage()));
        // The string "true" is converted to the declared BOOLEAN, giving output [true].
        fb.node("end", "End").biz(biz(e -> e.set("done", "true")));
        link(fb, "pause", "flaky");
        link(fb, "flaky", "end");
        FlowRuntime rt = fb.end().newInstance();

        rt.execute();
        assertFalse(rt.isClosed());
        assertEquals("pause", rt.getLastExecution().getDefine().getId());
        // The first resume runs flaky, which throws; the exception reaches the caller and is also
        // kept as the runtime's error.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, rt::resume);
        assertEquals("first try fails", ex.getMessage());
        assertEquals(ex, rt.getError());
        assertEquals(Collections.singletonList("suspended:first try fails"), log);
        // The second resume retries flaky, which now passes, and the run completes.
        rt.resume();
        assertTrue(rt.isClosed());
        assertEquals(Collections.singletonList(true), rt.getOutput());

        // terminate ends the open executions (ON_TERMINATED) and closes the run
        FlowBuilder ask = FC.getFactory().newInstance("f7", "terminated flow");
        // The callback accepts anything, but no data is injected, so ask is still waiting when
        // terminate is called.
        ask.node("ask", "AskUser").biz(biz(e -> { }), callback(a -> true))
                .listener(Event.ON_TERMINATED, e -> log.add("terminated:" + e.getDefine().getId()));
        FlowRuntime waiting = ask.end().newInstance();
        waiting.execute();
        String id = waiting.getLastExecution().getId();
        waiting.terminate();
        assertTrue(waiting.isTerminated() && waiting.isClosed());
        assertTrue(log.contains("terminated:ask"));
        // After terminate the execution is closed, so signalling it throws.
        assertThrows(IllegalStateException.class, () -> waiting.signal(id));
    }

    @Test
    void scriptsSeeTheirGlobalsAndNatives() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("$input", Collections.singletonMap("name", "flow"));
        // A global native function; it reads $input from the ScriptContext it is called with.
        ctx.put("greet", new NativeFunction() {
            @Override
            public String name() {
                return "greet";
            }

            @Override
            public Object call(ScriptContext sc, Object[] args) {
                Map<?, ?> input = (Map<?, ?>) sc.getAttribute("$input");
                return Collections.singletonMap("text", args[0] + " " + input.get("name") + " " + ((Map<?, ?>) args[1]).get("n"));
            }
        });
        // A toolkit reached in scripts as Kit, with twice registered in its initializer; isFor
        // always answers false.
        ctx.put("Kit", new AbstractToolKit() {
            {
                register(new NativeFunction() {
                    @Override
                    public String name() {
                        return "twice";
                    }

                    @Override
                    public Object call(ScriptContext sc, Object[] args) {
                        return ((Number) args[0]).intValue() * 2;
                    }
                });
            }

            @Override
            public boolean isFor(Object object) {
                return false;
            }
        });
        // Worked example: Kit.twice(21) gives 42, and greet builds "hello flow 42"; the script
        // ends with a top-level return.
        Object result = Script.compile("var r = greet('hello', {n: Kit.twice(21)});\nreturn {msg: r.text, list: [1, 2.5]};", ctx).eval(ctx);
        Map<?, ?> map = (Map<?, ?>) result;
        assertEquals("hello flow 42", map.get("msg"));
        // Script numbers come back as Java numbers: 1 as an Integer and 2.5 as a Double.
        assertEquals(Arrays.asList(1, 2.5), map.get("list"));

        Map<String, Object> condition = new HashMap<>();
        condition.put("__GAI_V_0", "abc");
        // Condition scripts see the map's entries as variables: "abc" makes the expression true,
        // "abd" makes it false.
        assertEquals(Boolean.TRUE, ScriptEngine.getEngine().runScript("__GAI_V_0 == \"abc\" && parseFloat(\"3\") > parseFloat(\"2\")", condition));
        condition.put("__GAI_V_0", "abd");
        assertEquals(Boolean.FALSE, ScriptEngine.getEngine().runScript("__GAI_V_0 == \"abc\" && parseFloat(\"3\") > parseFloat(\"2\")", condition));

        // nope is undefined on the script's second line, and the formatted exception names that
        // line.
        RuntimeException error = assertThrows(RuntimeException.class, () -> Script.compile("var a = 1;\nnope.call();").eval(null));
        assertTrue(Util.formatException(error).contains("line 2"), Util.formatException(error));
    }

    /** A memory value of the project's own kind (a bean that JSON keeps with its type). */
    public static class Note {
        private String text;
        private int size;

        /**
         * Public no-argument constructor and setters let fastjson rebuild a Note from JSON.
         */
        public Note() {
        }

        /**
         * Used by the start node of waitingFlow to put a Note into memory.
         */
        Note(String text, int size) {
            this.text = text;
            this.size = size;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }
}
