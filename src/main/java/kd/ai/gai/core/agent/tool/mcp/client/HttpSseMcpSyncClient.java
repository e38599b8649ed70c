package kd.ai.gai.core.agent.tool.mcp.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import kd.ai.mcp.client.transport.HttpClientSseClientTransport;
import kd.ai.mcp.spec.McpClientTransport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP client that talks to its server over HTTP with server-sent events. It has no resources of
 * its own, so the start and close hooks have nothing to do.
 */
public class HttpSseMcpSyncClient extends AbstractMcpSyncClient {

    private static final Logger log = LoggerFactory.getLogger(HttpSseMcpSyncClient.class);

    @Override
    public McpClientTransport createMcpTransport(String host, String sseEndpoint, Map<String, String> headers) {
        // 只记录请求头名称，避免认证信息写入日志
        log.info("Creating HttpClientSseClientTransport with host: {} sseEndpoint: {} headers: {}", host, sseEndpoint,
                headers == null ? null : headers.keySet());
        // Each transport gets its own ObjectMapper. The headers map is passed through unchanged,
        // values included.
        return new HttpClientSseClientTransport(host, sseEndpoint, new ObjectMapper(), headers);
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onClose() {
    }
}
