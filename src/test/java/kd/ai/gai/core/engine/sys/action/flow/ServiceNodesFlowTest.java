/*
 * Runs stored flows end to end through FlowHost and VisionFlowExample, after storing the bills and
 * flow definitions from the rows files. The first flow saves a purchase request, queries it by
 * number and submits it. Its test reads the flow's result data and loads the bill to confirm the
 * stored state. The second flow passes an invoice attachment to the vision node, and its test
 * checks the parsed invoice fields.
 */
package kd.ai.gai.core.engine.sys.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.actions.VisionFlowExample;
import example.flow.FlowHost;
import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stored flows (VARIABLE mode) with the nodes that call the host's bill services and the recognition service:
 * stubs/example/actions/bill.flow.json (BillSave, BillQuery, BillOperate) and vision.flow.json (Vision).
 */
class ServiceNodesFlowTest {

    @BeforeAll
    static void storeFlows() {
        // storeRows skips any file another class has already stored, so bill-rows.json here adds
        // nothing a second time.
        ActionCalls.storeRows("bill-rows.json");
        ActionCalls.storeRows("bill-flow-rows.json");
        ActionCalls.storeRows("vision-flow-rows.json");
    }

    @Test
    void savedBillIsFoundByItsNumberAndSubmitted() {
        // nanoTime makes the bill number unique per run, so the query by number finds exactly this
        // bill ("found" is "1") even though all tests share one store.
        String billno = "PA-FLOW-" + System.nanoTime();
        // The flow runs with an empty map and an empty list as its remaining inputs, so everything
        // it needs comes from the bill number.
        Map<String, Object> run = FlowHost.run(61192L, billno, Collections.emptyMap(), Collections.emptyList());

        // The result is converted to JSON to reach data. saved, found and submitted are strings,
        // and submitted holds a JSON array of ids.
        JSONObject data = ((JSONObject) JSON.toJSON(run.get("result"))).getJSONObject("data");
        assertEquals("true", data.getString("saved"));
        assertEquals("1", data.getString("found"));
        String id = JSON.parseArray(data.getString("submitted")).getString(0);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "demo_purapply");
        assertEquals(billno, bill.getString("billno"));
        // Status "B", where a new draft has "A", shows that the submit step ran on the saved bill.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("华南公司", bill.getDynamicObject("org").getString("name"));
    }

    @Test
    void visionNodeReadsTheInvoiceAttachment() throws Exception {
        Map<String, Object> run = VisionFlowExample.run("stubs/example/files/attachment/docs/invoice.txt", "demo_purapply", 220002L);

        // The vision output is itself a JSON string under data.invoice. Its status must be true
        // before the nested templateOutput is read.
        JSONObject output = JSON.parseObject(((JSONObject) JSON.toJSON(run.get("result"))).getJSONObject("data").getString("invoice"));
        assertTrue(output.getBooleanValue("status"), output.toJSONString());
        JSONObject invoice = output.getJSONObject("data").getJSONObject("templateOutput").getJSONObject("OPM-Invoice").getJSONObject("data");
        assertEquals("044031900111", invoice.getString("invoice_code"));
        assertEquals("1000.00", invoice.getString("total_amount"));
        JSONArray rows = invoice.getJSONArray("entryentity");
        // The invoice attachment yields two entry rows.
        assertEquals(2, rows.size());
    }
}
