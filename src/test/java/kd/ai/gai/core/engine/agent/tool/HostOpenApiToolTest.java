package kd.ai.gai.core.engine.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.tools.AgentToolHost;
import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * J26: an agent's host OpenAPI tool (internal_mcp, through CosmicOpenAPIService and the host's OpenAPI gateway) on the
 * rows of stubs/example/tools/openapi-rows.json; the query API has no header rows.
 */
class HostOpenApiToolTest {

    @Test
    void queryApiToolFindsTheBillsOfItsFilter() {
        ActionCalls.storeRows("../tools/openapi-rows.json");
        BaseResult r;
        try {
            r = AgentToolHost.call(62321L, "purapply_query", JSON.parseObject("{\"data\":{\"remark\":\"stationery\"}}"));
        } finally {
            // the other tests count the bills of this form in the shared store
            DeleteServiceHelper.delete("demo_purapply", new QFilter[]{new QFilter("remark", "in", Arrays.asList("stationery", "furniture"))});
        }
        assertEquals("0", r.getErrCode(), r.getErrMsg());
        JSONObject page = JSON.parseObject((String) r.getData());
        JSONArray rows = page.getJSONArray("rows");
        assertEquals(2, page.getIntValue("totalCount"));
        assertEquals("PA-0001", rows.getJSONObject(0).getString("billno"));
        assertEquals("PA-0003", rows.getJSONObject(1).getString("billno"));
        assertEquals(300, rows.getJSONObject(1).getIntValue("amount"));
    }
}
