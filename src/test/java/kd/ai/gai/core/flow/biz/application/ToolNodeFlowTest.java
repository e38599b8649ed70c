/*
 * Runs a stored flow whose three Tool nodes call, in turn, a RESTful tool on a local tool API
 * server, an MCP tool on a local MCP server and a host action, each fed by the one before. The
 * test starts both servers, saves three gai_tool rows and the flow row in one save, runs the flow
 * through FlowHost and checks the End data. The tool ids in the example flow file are replaced
 * with this test's ids before the flow is stored.
 */
package kd.ai.gai.core.flow.biz.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.McpExampleServer;
import example.flow.FlowHost;
import example.tools.ToolApiServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A stored flow (VARIABLE mode) whose Tool nodes call a RESTful tool (API key in a header, on the local tool API
 * server), an MCP tool (on the local MCP server) and a host action tool, each fed by the one before.
 */
class ToolNodeFlowTest {
    /**
     * Fixed ids: the same tool rows and flow row are saved under these on every run.
     */
    private static final long PROCESS = 62901L;
    private static final long REST = 62911L;
    private static final long MCP = 62912L;
    private static final long ACTION = 62913L;

    @Test
    void toolNodesCallRestfulMcpAndActionTools() throws Exception {
        // Port 0 lets each server pick a free port, and try-with-resources closes both. The key
        // given to the API server must equal paramValue in the REST configuration.
        try (ToolApiServer api = ToolApiServer.start(0, "flow-key-7"); McpExampleServer mcp = McpExampleServer.start(0)) {
            JSONObject rest = JSON.parseObject("{\"authtype\":\"service\",\"timeout\":10,\"serviceConfig\":{\"location\":\"header\","
                    + "\"paramName\":\"X-API-KEY\",\"paramValue\":\"flow-key-7\"},\"apiList\":[{\"operationId\":\"text\",\"name\":\"text\","
                    + "\"location\":\"/text\",\"method\":\"POST\",\"contentType\":\"application/json\",\"inputParams\":{\"text\":"
                    + "{\"type\":\"string\"}},\"outputParams\":{\"upper\":{\"type\":\"string\"},\"words\":{\"type\":\"integer\"}}}]}");
            // The URL is only known once the server runs, so it is added after the fixed
            // configuration is parsed.
            rest.put("url", api.getUrl());
            JSONObject mcpConfig = new JSONObject();
            mcpConfig.put("url", mcp.getUrl());
            mcpConfig.put("authtype", "no_auth");
            // The action tool calls join on StringAction and returns one string output named data.
            String action = "{\"serviceName\":\"kd.ai.gai.core.engine.sys.action.query.StringAction\",\"action\":\"join\","
                    + "\"appId\":\"gai\",\"outputParams\":[{\"paramName\":\"data\",\"paramType\":\"string\"}]}";
            SaveServiceHelper.save(new DynamicObject[]{tool(REST, "restful_api", rest.toJSONString()),
                    tool(MCP, "mcp_tool", mcpConfig.toJSONString()), tool(ACTION, "cosmic_action", action), process()});

            // Empty in-params and an empty list; the input text feeds the first tool.
            Map<String, Object> run = FlowHost.run(PROCESS, "live on time", Collections.emptyMap(), Collections.emptyList());

            // JSON.toJSON turns the result into a JSONObject whatever its class; its data member
            // holds the End outputs.
            JSONObject data = ((JSONObject) JSON.toJSON(run.get("result"))).getJSONObject("data");
            assertEquals("LIVE ON TIME", data.getString("upper"));
            // live on time has three words, and the count arrives as the string 3.
            assertEquals("3", data.getString("words"));
            JSONArray reversed = JSON.parseArray(data.getString("reversed"));
            assertEquals("EMIT NO EVIL", reversed.getJSONObject(0).getString("text"));
            // summary joins the upper-cased text and the reversed JSON text with a comma.
            assertEquals("LIVE ON TIME," + data.getString("reversed"), data.getString("summary"));
        }
    }

    private static DynamicObject tool(long id, String type, String config) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        t.set("id", id);
        t.set("number", "p12_tool_" + id);
        t.set("name", type);
        t.set("enable", "1");
        t.set("status", "C");
        // tool_type names the kind of tool, and config_tag holds its JSON configuration as text.
        t.set("tool_type", type);
        t.set("config_tag", config);
        return t;
    }

    /** The example flow stubs/example/tools/tools.flow.json with this test's ids, stored as the code stores it. */
    private static DynamicObject process() throws Exception {
        // Read by a relative path, so the test must run with the project root as its working
        // directory.
        String text = new String(Files.readAllBytes(Paths.get("stubs/example/tools/tools.flow.json")), StandardCharsets.UTF_8);
        // Plain text replacement, so every occurrence of the example ids, wherever it sits in the
        // JSON, becomes this test's id.
        JSONObject flow = JSON.parseObject(text.replace("62101", String.valueOf(REST)).replace("62102", String.valueOf(MCP))
                .replace("62103", String.valueOf(ACTION)));
        flow.put("defId", PROCESS);
        flow.put("number", "p12_flow_tools");
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("gai_process");
        p.set("id", PROCESS);
        p.set("number", "p12_flow_tools");
        p.set("name", flow.getString("name"));
        p.set("enable", "1");
        p.set("flow", Base64.getEncoder().encodeToString(flow.toJSONString().getBytes(StandardCharsets.UTF_8)));
        return p;
    }
}
