/*
 * Checks that an agent's host OpenAPI tools query, save, delete and audit demo_purapply bills, and
 * that a Code node can call the stored query API but is refused another one. Rows are stored once
 * before all tests and the bills with the test remarks are deleted after them, so every test works
 * on one shared store. Each tool call goes through AgentToolHost.call with the same first argument
 * 62321 and a tool number. The tool's answer comes back as a JSON string in BaseResult.getData,
 * which the tests parse for totalCount, rows or successCount.
 */
package kd.ai.gai.core.engine.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.flow.FlowHost;
import example.tools.AgentToolHost;
import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * An agent's host OpenAPI tool (internal_mcp, through CosmicOpenAPIService and the host's OpenAPI gateway) on the
 * rows of stubs/example/tools/openapi-rows.json; the query API has no header rows. A Code node's OpenAPI functions
 * on the same APIs (stubs/example/flow/openapi.flow.json).
 */
class HostOpenApiToolTest {

    @BeforeAll
    static void store() {
        // Stored once for the whole class; the ops bills saved by the operation test carry their
        // own remark, so they never change the stationery query's count.
        ActionCalls.storeRows("../tools/openapi-rows.json");
        ActionCalls.storeRows("../flow/rows.json");
    }

    @AfterAll
    static void deleteBills() {
        // the other tests count the bills of this form in the shared store
        DeleteServiceHelper.delete("demo_purapply", new QFilter[]{new QFilter("remark", "in", Arrays.asList("stationery", "furniture", "ops"))});
    }

    @Test
    void queryApiToolFindsTheBillsOfItsFilter() {
        // The filter sits under data; with remark stationery the stored rows give exactly two
        // bills, PA-0001 and PA-0003, in that order.
        BaseResult r = AgentToolHost.call(62321L, "purapply_query", JSON.parseObject("{\"data\":{\"remark\":\"stationery\"}}"));
        // An errCode of "0" marks success; errMsg is shown only when the assertion fails.
        assertEquals("0", r.getErrCode(), r.getErrMsg());
        JSONObject page = JSON.parseObject((String) r.getData());
        JSONArray rows = page.getJSONArray("rows");
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals("PA-0001", rows.getJSONObject(0).getString("billno"));
        assertEquals("PA-0003", rows.getJSONObject(1).getString("billno"));
        assertEquals(300, rows.getJSONObject(1).getIntValue("amount"));
    }

    @Test
    void operationToolsActOnlyOnTheRowsTheirRequestNames() {
        // Three bills, all in status A with remark ops, are saved first so the delete and audit
        // below have named rows to act on; the save result itself is not checked.
        AgentToolHost.call(62321L, "purapply_save", JSON.parseObject("{\"data\":[{\"billno\":\"OP-1\",\"billstatus\":\"A\",\"remark\":\"ops\"},"
                + "{\"billno\":\"OP-2\",\"billstatus\":\"A\",\"remark\":\"ops\"},{\"billno\":\"OP-3\",\"billstatus\":\"A\",\"remark\":\"ops\"}]}"));
        BaseResult deleted = AgentToolHost.call(62321L, "purapply_delete", JSON.parseObject("{\"data\":[{\"billno\":\"OP-1\"}]}"));
        BaseResult audited = AgentToolHost.call(62321L, "purapply_audit", JSON.parseObject("{\"data\":[{\"billno\":\"OP-2\"},{\"billno\":\"OP-3\"}]}"));
        // An empty data object names no bill, so this delete must touch nothing and report zero
        // successes.
        BaseResult none = AgentToolHost.call(62321L, "purapply_delete", JSON.parseObject("{\"data\":{}}"));
        // successCount is read as a string from the answer JSON, hence the comparison with "1",
        // "2" and "0".
        assertEquals("1", JSON.parseObject((String) deleted.getData()).getString("successCount"), deleted.getErrMsg());
        assertEquals("2", JSON.parseObject((String) audited.getData()).getString("successCount"), audited.getErrMsg());
        assertEquals("0", JSON.parseObject((String) none.getData()).getString("successCount"), none.getErrMsg());
        JSONArray rows = JSON.parseObject((String) AgentToolHost.call(62321L, "purapply_query",
                JSON.parseObject("{\"data\":{\"remark\":\"ops\"}}")).getData()).getJSONArray("rows");
        // After the operations OP-1 is gone and OP-2 and OP-3 moved from status A to C, so the ops
        // query lists exactly those two, each with C.
        assertEquals(Arrays.asList("OP-2 C", "OP-3 C"), rows.stream()
                .map(o -> ((JSONObject) o).getString("billno") + " " + ((JSONObject) o).getString("billstatus")).collect(Collectors.toList()));
    }

    @Test
    void codeNodeRunsTheStoredApiWithEachOpenApiFunctionAndAnOtherApiIsRefused() {
        // Flow 61006 gets the API path as its argument; the results of the Code node's OpenAPI
        // functions come back under result.data as invoke, invoke2 and query.
        Map<?, ?> out = FlowHost.run(61006L, "/v2/demo/demo_purapply/query", new HashMap<>(), Collections.emptyList());
        JSONObject data = ((JSONObject) out.get("result")).getJSONObject("data");
        // invoke and invoke2 both report the two stationery bills with their total, while query
        // reports only PA-0003 with the same total of 2.
        assertEquals("PA-0001,PA-0003 of 2", data.getString("invoke2"), String.valueOf(out));
        assertEquals("PA-0001,PA-0003 of 2", data.getString("invoke"));
        assertEquals("PA-0003 of 2", data.getString("query"));
        // A path that is not a stored API makes the run throw KDBizException instead of returning
        // an error in its result.
        KDBizException refused = assertThrows(KDBizException.class,
                () -> FlowHost.run(61006L, "/v2/demo/other/query", new HashMap<>(), Collections.emptyList()));
        assertTrue(refused.getMessage().contains("OpenAPI /v2/demo/other/query is not available"), refused.getMessage());
    }
}
