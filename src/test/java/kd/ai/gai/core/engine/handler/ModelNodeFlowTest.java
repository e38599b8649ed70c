/*
 * Seeds a prompt, two demo_purorder bills and two flows, then runs each flow through
 * PromptCalls.flow and checks the answer, the pushed recommended questions and, in the VARIABLE
 * build, the queried orders. The flows are read from JSON files, the prompt id in them is
 * rewritten to this test's, and they are stored Base64-encoded in gai_process. run() holds the
 * checks both flows share, so each test only checks what its own flow adds.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.llm.PromptCalls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stored flows (gai_process) with model nodes, run as the chat starts a skill: an LLM node running a stored prompt
 * (async, answered through GaiCallBackService.llmNotify), a Recommend node (questions from the model's XML reply
 * pushed to the page) and, in the VARIABLE build, a QueryEntity node (the model's filter JSON turned into a query of
 * the business entity). The flows are stubs/example/llm/*.flow.json with this test's ids.
 */
class ModelNodeFlowTest {
    /**
     * The flow files refer to prompt 7100001; process() rewrites that to this id so their LLM
     * nodes run the prompt seeded here.
     */
    private static final long PROMPT = 7190011L;
    private static final long PROPERTY_FLOW = 7190101L;
    private static final long VARIABLE_FLOW = 7190102L;

    @BeforeAll
    static void seed() throws Exception {
        DynamicObject prompt = BusinessDataServiceHelper.newDynamicObject("gai_prompt");
        prompt.set("id", PROMPT);
        prompt.set("number", "p7_flow_prompt");
        prompt.set("name", "p7 flow prompt");
        prompt.set("enable", "1");
        prompt.set("status", "C");
        prompt.set("language_model", "GPT35_LOCAL");
        prompt.set("prompt_tag", "You translate the user's text into {{lang}} for the {{dept}} department.");
        // Both placeholders of the prompt text are declared as text input variables.
        for (String var : new String[]{"lang", "dept"}) {
            DynamicObject in = prompt.getDynamicObjectCollection("var_configs").addNew();
            in.set("var", var);
            in.set("var_type", "text");
        }
        // the LLM node's output in the VARIABLE build comes from the prompt's output variables
        DynamicObject out = prompt.getDynamicObjectCollection("out_var_configs").addNew();
        out.set("out_var", "prompt_output");
        out.set("out_var_type", "text");
        // Two orders, so the query node must filter: only PO-T7-01 should come back.
        DynamicObject wanted = order("PO-T7-01", 640, "standing desks");
        DynamicObject other = order("PO-T7-02", 15, "pens");
        SaveServiceHelper.save(new DynamicObject[]{prompt, wanted, other,
                process(PROPERTY_FLOW, "prompt-recommend.flow.json"), process(VARIABLE_FLOW, "prompt-recommend-query.flow.json")});
    }

    private static DynamicObject order(String billNo, int amount, String remark) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("demo_purorder");
        o.set("billno", billNo);
        o.set("billstatus", "C");
        o.set("amount", amount);
        o.set("remark", remark);
        return o;
    }

    private static DynamicObject process(long id, String file) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/example/llm", file)), StandardCharsets.UTF_8);
        // A plain text replace over the whole file, so every occurrence of 7100001 becomes PROMPT,
        // not only the prompt id fields.
        JSONObject flow = JSON.parseObject(text.replace("7100001", String.valueOf(PROMPT)));
        // defId and number are set to match the gai_process row's id and number.
        flow.put("defId", id);
        flow.put("number", "p7_flow_" + id);
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("gai_process");
        p.set("id", id);
        p.set("number", "p7_flow_" + id);
        p.set("name", flow.getString("name"));
        p.set("enable", "1");
        // The flow column holds the edited JSON as Base64 of its UTF-8 bytes.
        p.set("flow", Base64.getEncoder().encodeToString(flow.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return p;
    }

    private static JSONObject run(long processId, String input, String params) throws Exception {
        JSONObject req = new JSONObject();
        req.put("processId", processId);
        req.put("input", input);
        req.put("params", JSON.parseObject(params));
        Map<String, Object> out = PromptCalls.flow(req);
        @SuppressWarnings("unchecked")
        List<String> pushed = (List<String>) out.get("pushed");
        // Both flows have a Recommend node, so every run must push a recommendQuestion message
        // holding both questions.
        assertTrue(pushed.stream().anyMatch(p -> p.startsWith("recommendQuestion:") && p.contains("How do I pay the invoice?")
                && p.contains("Who signs the contract?")), pushed.toString());
        JSONObject result = (JSONObject) JSON.toJSON(out.get("result"));
        // errorCode is an object whose code "0" marks success; the data object is returned for
        // each test's own checks.
        assertEquals("0", result.getJSONObject("errorCode").getString("code"), result.toJSONString());
        return result.getJSONObject("data");
    }

    @Test
    void propertyBuildRunsThePromptAndRecommendNodes() throws Exception {
        JSONObject data = run(PROPERTY_FLOW, "Please translate the offer", "{\"lang\": \"Dutch\", \"dept\": \"marketing\"}");
        // The LLM node's answer is the echo of the user input.
        assertEquals("Echo: Please translate the offer", data.getString("answer"));
    }

    @Test
    void variableBuildRunsThePromptRecommendAndQueryEntityNodes() throws Exception {
        JSONObject data = run(VARIABLE_FLOW, "Find order PO-T7-01", "{\"lang\": \"Greek\", \"dept\": \"purchasing\", \"orderNo\": \"PO-T7-01\"}");
        assertEquals("Echo: Find order PO-T7-01", data.getString("answer"));
        // count is 1 because only PO-T7-01 matches the orderNo param; orders is a JSON string, so
        // it is parsed again.
        assertEquals("1", data.getString("count"));
        JSONArray orders = JSON.parseArray(data.getString("orders"));
        assertEquals("PO-T7-01", orders.getJSONObject(0).getString("billno"));
        // The remark confirms the row is the seeded standing desks order and not just one with the
        // same number.
        assertEquals("standing desks", orders.getJSONObject(0).getString("remark"));
    }
}
