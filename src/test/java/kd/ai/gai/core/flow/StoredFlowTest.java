/*
 * Stores flow definitions from JSON resources as gai_process rows and runs them through FlowUtils,
 * checking the End node outputs cached for each session. Most tests run twice, once in each param
 * mode, because store writes the mode into the flow JSON itself. start begins a run and asserts
 * RUNNING, and outputs then reads the cached result, which stays null until the run has ended.
 * Runs that wait, at an ask-user node or at a debug breakpoint, are continued through
 * FlowUtils.signal, resumeFromDebug and resume, using the flow id taken from the cache or the
 * debug snapshot.
 */
package kd.ai.gai.core.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Flows stored as gai_process rows (Base64 JSON, as the designer stores them), run through FlowUtils in both builds. */
class StoredFlowTest {

    /**
     * Source of process ids: each store call takes the next value, starting at 76001, so repeated
     * and parameterized runs in one JVM never reuse a row id.
     */
    private static final AtomicLong IDS = new AtomicLong(76000);

    /** Stores the flow file under a new process id in the given param mode and returns the id. */
    private static long store(String file, String mode) throws Exception {
        long id = IDS.incrementAndGet();
        String json;
        try (InputStream in = StoredFlowTest.class.getResourceAsStream(file)) {
            json = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        JSONObject flow = JSON.parseObject(json);
        // defId and paramMode are written into the flow JSON, so the stored document carries this
        // row's id and the chosen build mode.
        flow.put("defId", id);
        flow.put("paramMode", mode);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_process");
        row.set("id", id);
        // The id suffix keeps numbers distinct when one file is stored again, for example
        // code-cond stored once in each mode gives two numbers.
        row.set("number", flow.getString("number") + id);
        row.set("name", flow.getString("name"));
        row.set("enable", "1");
        // The flow column holds the Base64 encoding of the UTF-8 JSON text.
        row.set("flow", Base64.getEncoder().encodeToString(flow.toJSONString().getBytes(StandardCharsets.UTF_8)));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return id;
    }

    /** Starts the stored flow in a new chat session and returns the session id. */
    private static String start(long processId, String userInput, Map<String, String> inParams) {
        Context context = Context.create4API();
        StartFlowMessage message = new StartFlowMessage();
        message.setProcessId(processId);
        message.setChatSessionId(context.getChatSessionId());
        message.setUserInput(userInput);
        message.setInParams(inParams);
        // startFlow reports RUNNING here; for these flows the End outputs are already cached once
        // it returns, which outputs relies on.
        assertEquals(Result.Status.RUNNING, FlowUtils.startFlow(context, message).getStatus());
        return context.getChatSessionId();
    }

    /** The End node's outputs the finished flow cached for the session, or null. */
    private static JSONObject outputs(String session, long processId) {
        // The key is the session id, an underscore and the process id; the cached value is a JSON
        // object whose data member holds the End outputs.
        String result = FlowCacheData.getCache(session, session + "_" + processId);
        return result == null ? null : JSON.parseObject(result).getJSONObject("data");
    }

    private static String run(long processId, String userInput, String output) {
        String session = start(processId, userInput, new HashMap<>());
        // Throws NullPointerException if the flow has not ended, because outputs returns null
        // then.
        return outputs(session, processId).getString(output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void codeNodeAndConditionPickTheBranch(String mode) throws Exception {
        long id = store("code-cond.flow.json", mode);
        JSONObject longInput = outputs(start(id, "hello", new HashMap<>()), id);
        assertEquals("HELLO", longInput.getString("answer"));
        assertEquals("big", longInput.getString("big"));
        // The branch that is not taken yields an empty string, not null: hello, the longer input,
        // fills big, and hi fills small.
        assertEquals("", longInput.getString("small"));
        JSONObject shortInput = outputs(start(id, "hi", new HashMap<>()), id);
        assertEquals("small", shortInput.getString("small"));
        assertEquals("", shortInput.getString("big"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void loopEndsAtBreakLoop(String mode) throws Exception {
        // Items are upper-cased one by one and the loop breaks at STOP, so c never appears in the
        // answer.
        assertEquals("[\"A\",\"B\",\"STOP\"]", run(store("loop.flow.json", mode), "a,b,stop,c", "answer"));
    }

    /** A loop array variable with no input mapping counts as an empty array; the run still reaches the end. */
    @Test
    void loopWithAnUnmappedArrayVariableEnds() throws Exception {
        long id = store("loop-unmapped.flow.json", "PROPERTY");
        // Only checks that the run ended with outputs, and only in PROPERTY mode.
        assertNotNull(outputs(start(id, "a,b,stop,c", new HashMap<>()), id));
    }

    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void parallelBlockRunsEachItem(String mode) throws Exception {
        // Each item gives one result and the results keep input order, so x gives Xx first.
        assertEquals("[\"Xx\",\"Yy\",\"Zz\"]", run(store("parallel.flow.json", mode), "x,y,z", "answer"));
    }

    /** The waiting run is put away (toJson), restored from the cache (fromJson) and continued by signal. */
    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void askUserWaitsAndGoesOnWithTheAnswer(String mode) throws Exception {
        long id = store("askuser.flow.json", mode);
        String session = start(id, "hi", new HashMap<>());
        // No outputs yet, because the run is waiting at the ask-user node.
        assertNull(outputs(session, id));
        // getAndRemoveCache takes the pending ask message out of the cache; it names node 7 and
        // the waiting flow's id.
        AskUserCallbackMessage ask = JSON.parseObject(
                FlowCacheData.getAndRemoveCache(session, session + "_ASK_USER"), AskUserCallbackMessage.class);
        assertEquals(7, ask.getNodeId());
        // The saved runtime document lives under the flow id plus _FLOW_RUNTIME_DOC for as long as
        // the run waits.
        String docKey = ask.getFlowId() + "_FLOW_RUNTIME_DOC";
        assertNotNull(FlowCacheData.getCache(session, docKey));
        FlowRuntime restored = FlowCacheData.getRuntime(session, ask.getFlowId());
        assertFalse(restored.isClosed());
        assertEquals("7", restored.getLastExecution().getDefine().getId());

        ChatMessage answer = new ChatMessage();
        answer.setUserInput("blue");
        ask.setChatMessage(answer);
        // signal continues the restored run with the answer attached to the ask message; blue
        // reaches the End as colour=BLUE.
        FlowUtils.signal(session, ask.getFlowId(), ask);
        assertEquals("colour=BLUE", outputs(session, id).getString("answer"));
        assertNull(FlowCacheData.getCache(session, docKey), "the closed run's document is removed");
    }

    /** A breakpoint suspends the run; resumeFromDebug moves it to a later node, resume finishes the run. */
    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void debugBreakpointsSuspendAndResume(String mode) throws Exception {
        long id = store("code-cond.flow.json", mode);
        Map<String, String> debug = new HashMap<>();
        // The debug flags travel as in-params; debugNodeId 4 sets the breakpoint at node 4.
        debug.put("debug_is_debug", "true");
        debug.put("debug_info", "{\"debugNodeId\":\"4\"}");
        String session = start(id, "hello", debug);
        JSONObject info = debugInfo(id);
        assertTrue(info.getBooleanValue("suspend"));
        assertEquals(4, info.getIntValue("execNodeId"));
        assertNull(outputs(session, id));
        // the snapshot holds the values of the nodes that ran, under the names of the build
        String result = "PROPERTY".equals(mode) ? FlowUtils.getPropertyName(4, "result")
                : VariableBuilderFactory.getVariableId(4, "result", ParamDirection.OUTPUT);
        // Node 4 has already run, and its result for the input hello is HELLO.
        assertEquals("HELLO", snapshot(id).getString(result));

        Map<String, Object> next = new HashMap<>();
        // The next breakpoint goes in under node 0's debug_info property name, which moves the
        // suspension on to node 8.
        next.put(FlowUtils.getPropertyName(0, "debug_info"), "{\"debugNodeId\":\"8\"}");
        FlowUtils.resumeFromDebug(session, info.getLongValue("flowId"), next);
        info = debugInfo(id);
        assertTrue(info.getBooleanValue("suspend"));
        assertEquals(8, info.getIntValue("execNodeId"));

        // resume, with no further breakpoint, runs to the end, and hello takes the big branch.
        FlowUtils.resume(session, info.getLongValue("flowId"));
        assertEquals("big", outputs(session, id).getString("big"));
    }

    private static JSONObject snapshot(long processId) {
        // The snapshot key joins the current user id and the process id, so it does not depend on
        // the session.
        return JSON.parseObject(SessionCache.get().get("debugProcessResult_" + RequestContext.get().getCurrUserId() + "_" + processId));
    }

    private static JSONObject debugInfo(long processId) {
        // debug_info in the snapshot is itself JSON text, stored under node 0's property name, and
        // holds suspend, execNodeId and flowId.
        return JSON.parseObject(snapshot(processId).getString(FlowUtils.getPropertyName(0, "debug_info")));
    }

    @Test
    void callProcessReturnsTheEndOutputs() throws Exception {
        // callProcess runs the flow to its end and returns the End outputs as a Map, with status
        // END and error code 0.
        Result result = ProcessHelper.callProcess(store("code-cond.flow.json", "VARIABLE"), "hello", new HashMap<>());
        assertEquals(Result.Status.END, result.getStatus());
        assertEquals("0", result.getErrorCode().getCode());
        assertEquals("HELLO", ((Map<?, ?>) result.getData()).get("answer"));
    }

    @Test
    void chatHistoryWithoutHistoryIsTheUserInput() throws Exception {
        // With no earlier turns, the history node yields just the current user input.
        assertEquals("history=first words", run(store("history.flow.json", "PROPERTY"), "first words", "answer"));
    }

    @Test
    void repoNodeKeepsTheQueryTextOfTheChineseLocale() {
        RepoAction repo = new RepoAction();
        repo.setId(3);
        repo.setType("8");
        // The request locale must be zh_CN, because the expected description of the query
        // parameter is the Chinese one.
        assertEquals("zh_CN", RequestContext.get().getLang().name());
        assertEquals("检索关键词", repo.getParams().get(repo.getInputParamGroup()).get("query").getDescription());
    }
}
