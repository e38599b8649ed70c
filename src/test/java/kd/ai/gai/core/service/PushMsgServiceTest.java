/*
 * Checks the two routes by which PushMsgService delivers pushWaiting and pushWaitingDone to a
 * session's client. With nothing cached, each push is POSTed as JSON to the context's callback
 * URL, which a JDK HttpServer on a free loopback port captures. With a ChatIterator put in
 * SSEIteratorCache under the chat session id and the current request's trace id, the pushes are
 * queued in that iterator instead. The done push then finishes the iterator and removes its cache
 * entry.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.sse.cache.SSEIteratorCache;
import kd.ai.gai.core.sse.iterator.ChatIterator;
import kd.bos.context.RequestContext;

/** Pushes to the client of a session — the callback URL POST, and the SSE iterator registered for the request. */
class PushMsgServiceTest {

    /** A session with a callback URL gets each push as a POST carrying the URL's token as access_token. */
    @Test
    void pushGoesToTheCallbackUrlWithItsToken() throws Exception {
        // Synchronized because the HttpServer handler runs on the server's own thread while the
        // assertions read the list from the test thread.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            JSONObject body = JSON.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            // Each request is folded into one "token sessionId type" string, so a single equals
            // checks the header, the body's session and the action type of each push, in arrival
            // order.
            received.add(exchange.getRequestHeaders().getFirst("access_token") + " " + body.getString("sessionId") + " "
                    + body.getJSONObject("message").getJSONArray("actionList").getJSONObject(0).getString("type"));
            // A length of -1 sends no response body; closing the exchange completes the POST for
            // the caller.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
            // The token travels in the URL's query, and the assertions expect it back as the
            // access_token request header.
            context.setCallbackUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/cb?token=t-42");
            PushMsgService.pushWaiting(context, 0L, "1");
            PushMsgService.pushWaitingDone(context, 0L, "1");
            // Both requests are counted as soon as the push calls return, so each push finishes
            // its POST before returning.
            assertEquals(2, received.size());
            assertEquals("t-42 " + context.getChatSessionId() + " waiting", received.get(0));
            assertEquals("t-42 " + context.getChatSessionId() + " waitingDone", received.get(1));
        } finally {
            // In finally so the port is released even when an assertion fails; 0 means no grace
            // delay.
            server.stop(0);
        }
    }

    /**
     * A ChatIterator registered for the session and this request takes the pushes (not the callback URL) and is finished
     * and dropped with the end message.
     */
    @Test
    void registeredSseIteratorTakesThePushesAndEndsWithWaitingDone() {
        Context context = Context.create(SLIDEENV.ASSISTANT, 0L, null, null, null, null);
        // A callback URL is set anyway, so the pushes reaching the iterator show that the cached
        // iterator is chosen over the URL.
        context.setCallbackUrl("http://127.0.0.1:9/never");
        // The cache key is the pair of chat session id and this trace id; an iterator stored under
        // another trace would not be found by the pushes.
        String trace = RequestContext.get().getTraceId();
        ChatIterator iterator = new ChatIterator(2000);
        SSEIteratorCache.put(context.getChatSessionId(), trace, iterator);

        PushMsgService.pushWaiting(context, 0L, "1");
        PushMsgService.pushWaitingDone(context, 0L, "1");

        // The done push has removed the entry, so looking up the same pair now gives null.
        assertNull(SSEIteratorCache.get(context.getChatSessionId(), trace));
        List<String> types = new ArrayList<>();
        // Drains the messages queued by the two pushes; the loop ends once the finished iterator
        // has handed both out.
        while (iterator.hasNext()) {
            // Each item is a JSON string, and the first entry of its actionList carries the push
            // type.
            types.add(JSON.parseObject(iterator.next()).getJSONArray("actionList").getJSONObject(0).getString("type"));
        }
        assertEquals(java.util.Arrays.asList("waiting", "waitingDone"), types);
        assertFalse(iterator.hasNext());
    }
}
