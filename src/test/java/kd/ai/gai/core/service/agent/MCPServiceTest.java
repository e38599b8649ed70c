/*
 * Runs MCPService against a local McpExampleServer that is started once on a free port for the
 * whole class and closed afterwards. The tests call a tool through callApi with an MCPTool, list
 * the tools with their input schemas through toolsList, and call a tool with bad arguments through
 * toolsCall. Every call receives the same kind of JSON tool configuration from toolConfig,
 * differing only in the URL.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.McpExampleServer;
import io.modelcontextprotocol.spec.McpSchema;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.trace.entity.BaseResult;

/**
 * MCP tool calls and the tool listing through MCPService (initialize, list, call over HTTP+SSE) against the local MCP
 * example server.
 */
class MCPServiceTest {

    /**
     * Shared by all tests; it is set in start and closed in stop, so no test may close or replace
     * it.
     */
    private static McpExampleServer server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port; getPort and getUrl report the one actually bound.
        server = McpExampleServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Serializes the only two keys these tests give a tool configuration: the server url and
     * authtype set to no_auth.
     */
    private static String toolConfig(String url) {
        JSONObject config = new JSONObject();
        config.put("url", url);
        config.put("authtype", "no_auth");
        return config.toJSONString();
    }

    @Test
    void callApiAnswersTheToolResultAsJson() {
        JSONObject params = new JSONObject();
        // operationId names the tool to call, and the parameters object holds its arguments.
        params.put("operationId", "reverse");
        JSONObject args = new JSONObject();
        args.put("text", "stressed");
        args.put("upper", true);
        params.put("parameters", args);
        // Only the third constructor argument, the call parameters, is given here.
        MCPTool tool = new MCPTool(null, null, params);
        // the URL without a path reaches the default SSE endpoint /sse
        BaseResult r = MCPService.getService().callApi(toolConfig("http://127.0.0.1:" + server.getPort()), tool);
        // The result data is a JSON string of the tool result, holding a content array and an
        // isError flag.
        JSONObject out = JSON.parseObject((String) r.getData());
        // Worked example: "stressed" reversed is "desserts", and upper true turns it into
        // "DESSERTS".
        assertEquals("DESSERTS", out.getJSONArray("content").getJSONObject(0).getString("text"));
        assertFalse(out.getBooleanValue("isError"));
    }

    @Test
    void toolsListGivesEachToolWithItsInputSchema() {
        McpSchema.ListToolsResult list = MCPService.getService().toolsList(toolConfig(server.getUrl()));
        assertEquals(2, list.tools().size());
        // Index 1 relies on the server listing its two tools in a fixed order, with reverse
        // second.
        McpSchema.Tool reverse = list.tools().get(1);
        assertEquals("reverse", reverse.name());
        // Schema properties come back as plain maps, so the type of text is read with a map
        // lookup.
        assertEquals("string", ((Map<?, ?>) reverse.inputSchema().properties().get("text")).get("type"));
        assertEquals(java.util.Collections.singletonList("text"), reverse.inputSchema().required());
    }

    @Test
    void aToolErrorComesBackAsAnErrorResult() {
        Map<String, Object> args = new HashMap<>();
        // a is given as a string; the assertion shows that the add tool fails on it and that the
        // failure comes back as a result with isError true rather than as an exception.
        args.put("a", "x");
        args.put("b", 1);
        McpSchema.CallToolResult result = MCPService.getService().toolsCall("add", args, toolConfig(server.getUrl()));
        assertTrue(result.isError());
    }
}
