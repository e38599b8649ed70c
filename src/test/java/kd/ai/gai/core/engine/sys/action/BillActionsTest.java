/*
 * Runs two bill actions through ActionCalls.invoke by class name and method, with parameters read
 * from JSON resources, after bill-rows.json has put the source bills into the store once for the
 * class. BOTPAction.push converts source bills into saved purchase orders and reports
 * convertResult and targetBillList. BillSaveCustomAction.save takes AI output whose bizOutput maps
 * keys to a form id, app id and data, converts and saves each entry, and reports status, counts,
 * the saved bills and a URL. Results are checked both in the returned string map and by loading
 * the saved bills back from the store.
 */
package kd.ai.gai.core.engine.sys.action;

import static kd.ai.gai.core.engine.sys.action.ActionCalls.invoke;
import static kd.ai.gai.core.engine.sys.action.ActionCalls.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** BOTP push-and-save and the AI bill save, called as the host's GPT layer calls them, on stored bills. */
class BillActionsTest {

    @BeforeAll
    static void storeBills() {
        // @BeforeAll runs once, so every test here shares the stored rows, and each save adds
        // bills; the tests use distinct bill numbers so they do not collide.
        ActionCalls.storeRows("bill-rows.json");
    }

    @Test
    void botpPushesEachSourceBillIntoASavedTargetBill() {
        Map<String, String> result = invoke("kd.ai.gai.core.agent.tool.action.BOTPAction", "push", params("botp-push.json"));

        // convertResult and targetBillList come back as JSON text inside the string map, so each
        // is parsed before checking.
        JSONObject convert = JSON.parseObject(result.get("convertResult"));
        assertTrue(convert.getBooleanValue("success"), result.toString());
        JSONArray targets = JSON.parseArray(result.get("targetBillList"));
        assertEquals(2, targets.size());
        // the pushed orders carry the amounts and entries of PA-0001 and PA-0003, as new drafts
        BigDecimal total = BigDecimal.ZERO;
        int entryRows = 0;
        for (int i = 0; i < targets.size(); i++) {
            assertEquals("A", targets.getJSONObject(i).getString("billstatus"));
            DynamicObject order = BusinessDataServiceHelper.loadSingle(targets.getJSONObject(i).getLong("id"), "demo_purorder");
            assertEquals(110001L, order.getDynamicObject("org").getLong("id"));
            total = total.add(order.getBigDecimal("amount"));
            entryRows += order.getDynamicObjectCollection("entryentity").size();
        }
        // Sum over both orders, compared with compareTo so a scale difference such as 6050.50 does
        // not fail; the three entry rows are spread over the two orders.
        assertEquals(0, new BigDecimal("6050.5").compareTo(total));
        assertEquals(3, entryRows);
    }

    @Test
    void botpWithoutSourceBillsAnswersWithTheCodesMessage() {
        Map<String, String> p = params("botp-push.json");
        // Removing srcBillIdList makes push report failure inside convertResult with the fixed
        // message instead of throwing.
        p.remove("srcBillIdList");
        JSONObject convert = JSON.parseObject(invoke("kd.ai.gai.core.agent.tool.action.BOTPAction", "push", p).get("convertResult"));
        assertFalse(convert.getBooleanValue("success"));
        assertEquals("源单据数据ID列表不能为空", convert.getString("message"));
    }

    @Test
    void billSaveConvertsTheAiOutputThroughTheBizAppAndSavesIt() {
        Map<String, String> result = invoke(BillSaveCustomAction.class.getName(), "save", params("bill-save.json"));

        assertEquals("true", result.get("status"), result.toString());
        assertEquals("1", result.get("successCount"));
        assertEquals("0", result.get("failCount"));
        JSONObject saved = JSON.parseArray(result.get("data")).getJSONObject(0);
        assertEquals("PO-AI-0001", saved.getString("billNo"));
        // The returned url must name the saved bill's primary key as billPkId, tying the link to
        // the row just stored.
        assertTrue(result.get("url").contains("\"billPkId\":\"" + saved.getString("id") + "\""));
        // the organisation given by number is resolved, the entry row is kept
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(saved.getLong("id"), "demo_purorder");
        assertEquals("south", bill.getDynamicObject("org").getString("number"));
        assertEquals(0, new BigDecimal("560").compareTo(bill.getBigDecimal("amount")));
        assertEquals("培训教材", bill.getDynamicObjectCollection("entryentity").get(0).getString("material"));
    }

    @Test
    void billSaveOfTwoFormsReturnsTheSavedBillsOfBoth() {
        String order = "{\"bizFormId\":\"demo_purorder\",\"bizAppId\":\"demo\",\"data\":{\"billno\":\"%s\",\"amount\":10}}";
        Map<String, String> params = new HashMap<>();
        // Two keys under bizOutput, each a full form entry, give two saves counted in successCount
        // and two items in data.
        params.put("param", "{\"status\":true,\"data\":{\"bizOutput\":{\"first\":" + String.format(order, "PO-AI-0011")
                + ",\"second\":" + String.format(order, "PO-AI-0012") + "}}}");
        Map<String, String> result = invoke(BillSaveCustomAction.class.getName(), "save", params);

        assertEquals("true", result.get("status"), result.toString());
        assertEquals("2", result.get("successCount"));
        assertEquals("0", result.get("failCount"));
        assertEquals(2, JSON.parseArray(result.get("data")).size());
    }

    @Test
    void billSaveWhoseDataTheConversionRefusesSavesNothingAndSaysSo() {
        Map<String, String> params = new HashMap<>();
        // The org field asks for lookup by number north; the conversion refuses it, so status is
        // false and the message names the value.
        params.put("param", "{\"status\":true,\"data\":{\"bizOutput\":{\"order\":{\"bizFormId\":\"demo_purorder\",\"bizAppId\":\"demo\","
                + "\"data\":{\"billno\":\"PO-AI-0021\",\"org\":{\"importprop\":\"number\",\"number\":\"north\"}}}}}}");
        Map<String, String> result = invoke(BillSaveCustomAction.class.getName(), "save", params);

        assertEquals("false", result.get("status"), result.toString());
        assertEquals("0", result.get("successCount"));
        assertTrue(result.get("message").contains("north"), result.get("message"));
        // Querying by the bill number shows that nothing was saved after the failed conversion.
        assertEquals(0, QueryServiceHelper.query("demo_purorder", "id", new QFilter("billno", "=", "PO-AI-0021").toArray()).size());
    }
}
