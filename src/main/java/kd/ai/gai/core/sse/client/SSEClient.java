/*
 * Posts a request body over HttpURLConnection and reads the Server-Sent Events reply line by line.
 * Each event's data is passed to a listener together with a running index. request is the only
 * entry point and runs in this order: configure the connection, write the body, check the status,
 * then read the stream. Any failure is reported through onError. onComplete and disconnect always
 * follow, whatever the outcome. Reading stops early when the chat session of the given context is
 * marked as stopped.
 */
package kd.ai.gai.core.sse.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.util.FlowUtils;

public class SSEClient {

    public static final String ACCEPT = "Accept";
    public static final String TEXT_EVENT_STREAM = "text/event-stream";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_VALUE = "application/json";


    /**
     * onEvent receives the joined data of one event and its zero-based position. onError may fire
     * several times during one request. onComplete fires once at the end of every request call.
     */
    public interface SSEEventListener {
        void onEvent(String eventData, int index);

        void onError(Throwable error);

        void onComplete();

    }

    private final SSEConfig config;
    private final SSEEventListener listener;

    /**
     * The connection is kept in a field so that disconnect can also be called from outside, for
     * example while a read is blocked.
     */
    private HttpURLConnection connection;
    private Context context;


    public SSEClient(SSEConfig config, SSEEventListener listener, Context context) {
        this.config = config;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The call blocks until the stream ends, the session stops, or an exception occurs.
     */
    public void request() {
        try {
            URL url = new URL(this.config.getUrl());
            connection = (HttpURLConnection) url.openConnection();

            configureConnection(connection);
            sendRequestBody(connection);

            // With a non-200 status, the error body is reported and the method returns. The
            // finally block still runs onComplete and disconnect.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                handleErrorResponse(responseCode);
                return;
            }

            processEventStream(connection);

        } catch (Exception e) {
            listener.onError(e);
        } finally {
            listener.onComplete();
            disconnect();
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void configureConnection(HttpURLConnection conn) throws Exception {
        conn.setRequestMethod("POST");
        conn.setReadTimeout(config.getReadTimeout());
        conn.setConnectTimeout(config.getConnectTimeout());
        // These headers include the JSON Content-Type set by SSEConfig.endpoint.
        config.getHeaders().forEach(conn::setRequestProperty);

        // This is required before getOutputStream can be used to write the body.
        conn.setDoOutput(true);
    }

    private void sendRequestBody(HttpURLConnection conn) throws IOException {
        try (OutputStream os = conn.getOutputStream()) {
            // A null request body throws here. request catches it and reports it through onError.
            byte[] input = config.getRequestBody().getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }
    }

    private void processEventStream(HttpURLConnection conn) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

            StringBuilder eventBuffer = new StringBuilder();
            String line;
            int index = 0;
            // The stop flag is checked before each line is read, not while a read is blocked.
            while (isRunning() && (line = reader.readLine()) != null) {
                if (line.startsWith("data:")) {
                    // The "data:" prefix is dropped and the rest is trimmed. Several data lines
                    // are joined with no separator, so "data: a" and "data: b" followed by a blank
                    // line give "ab".
                    eventBuffer.append(line.substring(5).trim());
                } else if (line.isEmpty() && eventBuffer.length() > 0) {
                    listener.onEvent(eventBuffer.toString(), index);
                    eventBuffer.setLength(0);
                    index++;
                } else if (!line.isEmpty() && !line.startsWith(":") && !line.startsWith("event:")
                        && !line.startsWith("id:") && !line.startsWith("retry:")) {
                    listener.onError(new IOException("Server returned HTTP :" + line));
                }
            }
        }
    }

    private void handleErrorResponse(int statusCode) throws IOException {
        try (BufferedReader errorReader = new BufferedReader(
                new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder errorResponse = new StringBuilder();
            String line;
            // The error body's lines are joined without newlines.
            while ((line = errorReader.readLine()) != null) {
                errorResponse.append(line);
            }
            listener.onError(new IOException("Server returned HTTP " + statusCode + ": " + errorResponse));
        }
    }

    private boolean isRunning(){
        return !FlowUtils.isStopped(this.context.getChatSessionId());
    }

    /**
     * A fluent builder whose setters each return this, so calls can be chained.
     */
    public static class SSEConfig {
        private String url;
        private String requestBody;
        /**
         * 5 * 60 * 1000 = 300,000 ms, which is five minutes. The connect timeout below has the
         * same default.
         */
        private int readTimeout = 5 * 60 * 1000; // 5分钟
        private int connectTimeout = 5 * 60 * 1000; // 5分钟
        private Map<String, String> headers = new HashMap<>();

        /**
         * This also sets the JSON Content-Type header. A later header or headers call can replace
         * it.
         */
        public SSEConfig endpoint(String url) {
            this.url = url;
            this.headers.put(CONTENT_TYPE, CONTENT_TYPE_VALUE);
            return this;
        }

        public SSEConfig requestBody(String body) {
            this.requestBody = body;
            return this;
        }

        public SSEConfig header(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        public SSEConfig headers(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public SSEConfig setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public SSEConfig setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public String getUrl() {
            return this.url;
        }

        public String getRequestBody() {
            return this.requestBody;
        }

        public int getReadTimeout() {
            return this.readTimeout;
        }

        public int getConnectTimeout() {
            return this.connectTimeout;
        }

        /**
         * The live map is returned, so changes made by the caller affect the request.
         */
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String toString() {
            return "SSEConfig{" +
                    "url='" + url + '\'' +
                    ", requestBody='" + requestBody + '\'' +
                    ", readTimeout=" + readTimeout +
                    ", connectTimeout=" + connectTimeout +
                    ", headers=" + headers +
                    '}';
        }
    }

}
