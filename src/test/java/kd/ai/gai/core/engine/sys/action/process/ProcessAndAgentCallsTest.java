/*
 * Calls ProcessSyncCall and AgentSyncCall through ActionCalls.invoke on rows from
 * process-rows.json and the agent rows. The agent call waits for a reply, so the test runs it on
 * its own thread. Meanwhile the test polls gai_chat_message for the user message the run stored
 * and saves an assistant reply under the same session and run. It then takes the call's answer and
 * checks that it carries that reply and run id.
 */
package kd.ai.gai.core.engine.sys.action.process;

import static kd.ai.gai.core.engine.sys.action.ActionCalls.invoke;
import static kd.ai.gai.core.engine.sys.action.ActionCalls.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A stored flow called synchronously, and an agent called synchronously, through IGPTService.invokeGptAction. */
class ProcessAndAgentCallsTest {

    @BeforeAll
    static void storeRows() {
        ActionCalls.storeRows("process-rows.json");
        // The path steps out of EXAMPLES into the sibling agent folder.
        ActionCalls.storeRows("../agent/rows.json");
    }

    @Test
    void processSyncCallAnswersTheEndOutputsOfTheStoredFlow() {
        Map<String, String> result = invoke(ProcessSyncCall.class.getName(), "call", params("process-sync.json"));
        // answer and length are end outputs of the stored flow; 16 is the length of "PURCHASE
        // REQUEST" (8 + 1 + 7).
        assertEquals("PURCHASE REQUEST", result.get("answer"));
        assertEquals("16", result.get("length"));
    }

    /**
     * The agent's model call runs in an API_MSERVICE context, whose licence check the stand-in refuses; the reply the
     * agent stores after it is stored here for the run AgentSyncCall started, and the call answers with it.
     */
    @Test
    void agentSyncCallAnswersWithTheReplyStoredForItsRun() throws Exception {
        Map<String, String> params = params("agent-sync.json");
        // A nanoTime suffix makes the input unique, so the poll below can tell this run's message
        // from earlier ones for the same agent.
        String input = params.get("input") + " #" + System.nanoTime();
        params.put("input", input);
        // a thread of its own (it inherits this thread's class loader, which finds the action class by name)
        FutureTask<Map<String, String>> call = new FutureTask<>(() -> invoke(AgentSyncCall.class.getName(), "call", params));
        new Thread(call, "agent-sync-call").start();

        DynamicObject asked = null;
        // Polls every 100 ms for up to 10 s. Within one scan the last matching row wins, and the
        // loop stops as soon as a scan finds one.
        for (long end = System.currentTimeMillis() + 10_000; asked == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (DynamicObject m : BusinessDataServiceHelper.load("gai_chat_message", "id,sessionid,runid,content_tag",
                    new QFilter[]{new QFilter("skillid", "=", Long.parseLong(params.get("agentId")))})) {
                asked = input.equals(m.getString("content_tag")) ? m : asked;
            }
        }
        assertNotNull(asked, "the user message of the run");
        // The reply copies sessionid and runid from the user message so the waiting call treats it
        // as its run's answer.
        DynamicObject reply = BusinessDataServiceHelper.newDynamicObject("gai_chat_message");
        reply.set("sessionid", asked.getLong("sessionid"));
        reply.set("runid", asked.getLong("runid"));
        reply.set("type", ChatMessageTypeEnum.ASSISTANT.getId());
        reply.set("content_tag", "采购申请");
        reply.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{reply});

        // The call gets up to 20 s once the reply is saved. Its data entry is a JSON string whose
        // inner data holds message and runId.
        JSONObject data = JSON.parseObject(call.get(20, TimeUnit.SECONDS).get("data")).getJSONObject("data");
        assertEquals("采购申请", data.getString("message"));
        assertEquals(String.valueOf(asked.getLong("runid")), data.getString("runId"));
    }
}
