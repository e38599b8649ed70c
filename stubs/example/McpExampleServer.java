// Local MCP server of the examples and tests (outside this code, plays a tool provider's MCP server): built on the MCP
// Java SDK, it serves the HTTP+SSE transport (GET /sse, POST /mcp/message) in an embedded Tomcat on 127.0.0.1 and offers
// two tools computing from their arguments: add (a + b) and reverse (text backwards, optionally upper-cased).
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import kd.bos.session.SystemPropertyUtils;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Start: {@code main(port)} (argument, else the setting {@value #PORT_SETTING}, else 8765; blocks) or
 * {@link #start(int)} in-process (0 = any free port). A tool configuration reaches it with {@code "url": getUrl()}.
 */
public final class McpExampleServer implements AutoCloseable {
    public static final String PORT_SETTING = "mcp.example.port";

    private final Tomcat tomcat;
    private final McpSyncServer server;
    private final int port;

    private McpExampleServer(Tomcat tomcat, McpSyncServer server, int port) {
        this.tomcat = tomcat;
        this.server = server;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : SystemPropertyUtils.getProperty(PORT_SETTING, "8765"));
        McpExampleServer s = start(port);
        System.out.println("MCP example server: " + s.getUrl());
        s.tomcat.getServer().await();
    }

    public static McpExampleServer start(int port) throws LifecycleException, IOException {
        HttpServletSseServerTransportProvider transport = HttpServletSseServerTransportProvider.builder()
                .messageEndpoint("/mcp/message").sseEndpoint("/sse").build();
        McpSyncServer server = McpServer.sync(transport)
                .serverInfo("mcp-example", "1.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .tools(addTool(), reverseTool())
                .build();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("mcp-example").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "mcp", transport).setAsyncSupported(true);
        ctx.addServletMappingDecoded("/*", "mcp");
        tomcat.start();
        return new McpExampleServer(tomcat, server, tomcat.getConnector().getLocalPort());
    }

    public int getPort() {
        return port;
    }

    /** The SSE endpoint, e.g. http://127.0.0.1:8765/sse */
    public String getUrl() {
        return "http://127.0.0.1:" + port + "/sse";
    }

    @Override
    public void close() throws LifecycleException {
        server.close();
        tomcat.stop();
        tomcat.destroy();
    }

    private static McpServerFeatures.SyncToolSpecification addTool() {
        McpSchema.Tool tool = McpSchema.Tool.builder().name("add").description("Adds two numbers a and b")
                .inputSchema(schema("{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}", "a", "b")).build();
        return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, request) -> {
            Map<String, Object> args = request.arguments();
            Double a = number(args.get("a"));
            Double b = number(args.get("b"));
            if (a == null || b == null) {
                return McpSchema.CallToolResult.builder().addTextContent("a and b must be numbers").isError(true).build();
            }
            double sum = a + b;
            String text = sum == Math.rint(sum) && !Double.isInfinite(sum) ? String.valueOf((long) sum) : String.valueOf(sum);
            return McpSchema.CallToolResult.builder().addTextContent(text).isError(false).build();
        }).build();
    }

    private static McpServerFeatures.SyncToolSpecification reverseTool() {
        McpSchema.Tool tool = McpSchema.Tool.builder().name("reverse")
                .description("Writes text backwards; upper = true also upper-cases it")
                .inputSchema(schema("{\"text\":{\"type\":\"string\"},\"upper\":{\"type\":\"boolean\"}}", "text")).build();
        return McpServerFeatures.SyncToolSpecification.builder().tool(tool).callHandler((exchange, request) -> {
            Object text = request.arguments().get("text");
            if (text == null) {
                return McpSchema.CallToolResult.builder().addTextContent("text is required").isError(true).build();
            }
            String reversed = new StringBuilder(String.valueOf(text)).reverse().toString();
            if (Boolean.parseBoolean(String.valueOf(request.arguments().get("upper")))) {
                reversed = reversed.toUpperCase();
            }
            return McpSchema.CallToolResult.builder().addTextContent(reversed).isError(false).build();
        }).build();
    }

    private static McpSchema.JsonSchema schema(String properties, String... required) {
        @SuppressWarnings("unchecked")
        Map<String, Object> props = com.alibaba.fastjson.JSON.parseObject(properties, Map.class);
        return new McpSchema.JsonSchema("object", props, java.util.Arrays.asList(required), null, null, null);
    }

    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
