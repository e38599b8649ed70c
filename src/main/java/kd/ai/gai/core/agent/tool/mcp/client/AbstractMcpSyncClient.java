/*
 * Gives subclasses a template for one short-lived MCP session: the subclass supplies the transport
 * and the start and close hooks, and withClient wraps the caller's work between them. The order is
 * build, onStart, work, graceful close, then onClose. The finally block makes the last two run
 * whatever onStart or the work does.
 */
package kd.ai.gai.core.agent.tool.mcp.client;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpClientTransport;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs work on a synchronous MCP client that lives for that work only: the client is built on a transport,
 * handed to the work, and closed afterwards.
 */
public abstract class AbstractMcpSyncClient {

    /** A transport to the MCP server at host whose SSE stream is at sseEndpoint, sending the given headers. */
    public abstract McpClientTransport createMcpTransport(String host, String sseEndpoint, Map<String, String> headers);

    /** Called after the client is built, before the work runs. */
    protected abstract void onStart();

    /** Called after the client is closed. */
    protected abstract void onClose();

    /**
     * Builds a client on the transport and runs the work with it (the work initializes the session itself);
     * the client is closed gracefully even when the work throws, whose exception then goes on to the caller.
     */
    public void withClient(McpClientTransport transport, Consumer<McpSyncClient> work) {
        // The client is built before the try, so a failing build skips both hooks and the close.
        McpSyncClient client = McpClient.sync(transport).build();
        try {
            onStart();
            work.accept(client);
        } finally {
            // The close comes before onClose, so the hook runs after the client is closed. If
            // closeGracefully throws, onClose is skipped.
            client.closeGracefully();
            onClose();
        }
    }
}
