/*
 * Supplies the MCP sync client with an HTTP transport that talks to the server over SSE at the
 * given host and endpoint path. The start and close hooks have empty bodies, so this subclass adds
 * no setup or teardown around the transport's lifetime.
 */
package kd.ai.gai.core.agent.tool.mcp.client;

import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpClientTransport;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSseMcpSyncClient extends AbstractMcpSyncClient {

    private static final Logger log = LoggerFactory.getLogger(HttpSseMcpSyncClient.class);

    /**
     * A null headers map yields a transport that adds none, and the log line then prints null
     * instead of key names.
     */
    @Override
    public McpClientTransport createMcpTransport(String host, String sseEndpoint, Map<String, String> headers) {
        // 只记录请求头名称，避免认证信息写入日志
        log.info("Creating HttpClientSseClientTransport with host: {} sseEndpoint: {} headers: {}", host, sseEndpoint,
                headers == null ? null : headers.keySet());
        // Every request of the transport carries the headers unchanged, values included.
        return HttpClientSseClientTransport.builder(host).sseEndpoint(sseEndpoint)
                .customizeRequest(request -> { if (headers != null) { headers.forEach(request::header); } }).build();
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onClose() {
    }
}
