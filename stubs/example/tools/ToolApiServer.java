// Local web API of the tool examples and tests (outside this code, plays a tool provider's API): a small HTTP server
// on 127.0.0.1 that computes from its requests. GET /calc/{op}?a=&b= (op add, sub or mul) answers {"op","a","b","result"}
// and needs the API key in header X-API-KEY (or query api_key), or a token this server issued: an OAuth token in query
// access_token, or a host access token in header accesstoken (then the answer is wrapped as the host's OpenAPI wraps
// it: {"errorCode":"0","message","data"}). POST /text {"text"} answers {"upper","words"} without a key. A wrong or
// missing key gets 401. Tokens: POST /oauth/token (form: grant_type client_credentials, client_id, client_secret),
// POST /kapi/oauth2/getToken (JSON: client_id, client_secret, accountId, username), POST /api/getAppToken.do (JSON:
// appId, appSecret, accountId) and then POST /api/login.do (JSON: apptoken, user); each checks the client id and
// secret (or the app token it issued) and answers an error in that API's own shape otherwise.
package example.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.session.SystemPropertyUtils;
import org.apache.commons.io.IOUtils;

/**
 * Start: {@code main(port)} (argument, else the setting {@value #PORT_SETTING}, else 8766; blocks) or
 * {@link #start(int, String)} in-process (0 = any free port). The key is the setting {@value #KEY_SETTING}
 * (default {@value #DEFAULT_KEY}); the client id and secret of the token requests are the settings
 * {@value #CLIENT_SETTING} and {@value #SECRET_SETTING} (defaults {@value #DEFAULT_CLIENT}, {@value #DEFAULT_SECRET}).
 */
public final class ToolApiServer implements AutoCloseable {
    public static final String PORT_SETTING = "tool.example.port";
    public static final String KEY_SETTING = "tool.example.apikey";
    public static final String DEFAULT_KEY = "example-key-42";
    public static final String CLIENT_SETTING = "tool.example.clientid";
    public static final String SECRET_SETTING = "tool.example.secret";
    public static final String DEFAULT_CLIENT = "example-client";
    public static final String DEFAULT_SECRET = "example-secret-7";

    private final HttpServer server;
    private final String apiKey;
    private final String clientId = SystemPropertyUtils.getProperty(CLIENT_SETTING, DEFAULT_CLIENT);
    private final String secret = SystemPropertyUtils.getProperty(SECRET_SETTING, DEFAULT_SECRET);
    /** the tokens issued: token -> kind (oauth, host, app) */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ToolApiServer(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : SystemPropertyUtils.getProperty(PORT_SETTING, "8766"));
        ToolApiServer s = start(port, SystemPropertyUtils.getProperty(KEY_SETTING, DEFAULT_KEY));
        System.out.println("tool API example server: " + s.getUrl());
    }

    public static ToolApiServer start(int port, String apiKey) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ToolApiServer s = new ToolApiServer(http, apiKey);
        http.createContext("/calc/", s::calc);
        http.createContext("/text", s::text);
        for (String tokenApi : new String[]{"/oauth/token", "/kapi/oauth2/getToken", "/api/getAppToken.do", "/api/login.do"}) {
            http.createContext(tokenApi, s::token);
        }
        http.start();
        return s;
    }

    /** The base URL, e.g. http://127.0.0.1:8766 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void calc(HttpExchange ex) throws IOException {
        read(ex);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        boolean hostToken = "host".equals(tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("accesstoken"))));
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-API-KEY")) && !apiKey.equals(query.get("api_key"))
                && !"oauth".equals(tokens.get(String.valueOf(query.get("access_token")))) && !hostToken) {
            send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        long a;
        long b;
        try {
            a = Long.parseLong(query.get("a"));
            b = Long.parseLong(query.get("b"));
        } catch (NumberFormatException e) {
            send(ex, 400, "{\"error\":\"a and b must be integers\"}");
            return;
        }
        JSONObject answer = new JSONObject(true);
        answer.put("op", op);
        answer.put("a", a);
        answer.put("b", b);
        answer.put("result", "add".equals(op) ? a + b : "sub".equals(op) ? a - b : a * b);
        if (hostToken) {
            JSONObject wrapped = new JSONObject(true);
            wrapped.put("errorCode", "0");
            wrapped.put("message", "ok");
            wrapped.put("data", answer);
            answer = wrapped;
        }
        send(ex, 200, answer.toJSONString());
    }

    /** The four token APIs: a new token in the API's success shape, or its error, by the credentials sent. */
    private void token(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = read(ex);
        if (path.endsWith("/oauth/token")) {
            Map<String, String> form = query(body);
            reply(ex, "client_credentials".equals(form.get("grant_type")) && known(form.get("client_id"), form.get("client_secret")),
                    "oauth", "{\"access_token\":\"%s\",\"token_type\":\"bearer\",\"expires_in\":3600}",
                    "{\"error\":\"invalid_client\",\"error_description\":\"unknown client or wrong secret\"}");
            return;
        }
        JSONObject req = JSON.parseObject(body);
        if (path.endsWith("/getToken")) {
            reply(ex, known(req.getString("client_id"), req.getString("client_secret")), "host",
                    "{\"errorCode\":\"0\",\"data\":{\"access_token\":\"%s\"}}", "{\"errorCode\":\"401\",\"message\":\"unknown client or wrong secret\"}");
        } else if (path.endsWith("/getAppToken.do")) {
            reply(ex, known(req.getString("appId"), req.getString("appSecret")), "app",
                    "{\"state\":\"success\",\"data\":{\"app_token\":\"%s\"}}", "{\"state\":\"error\",\"errorMsg\":\"unknown app or wrong secret\"}");
        } else {
            reply(ex, "app".equals(tokens.get(String.valueOf(req.getString("apptoken")))) && req.getString("user") != null, "host",
                    "{\"state\":\"success\",\"data\":{\"access_token\":\"%s\"}}", "{\"state\":\"error\",\"errorMsg\":\"unknown app token\"}");
        }
    }

    private boolean known(String client, String clientSecret) {
        return clientId.equals(client) && secret.equals(clientSecret);
    }

    private void reply(HttpExchange ex, boolean ok, String kind, String success, String error) throws IOException {
        send(ex, 200, ok ? String.format(success, issue(kind)) : error);
    }

    private String issue(String kind) {
        String token = kind + "-" + UUID.randomUUID();
        tokens.put(token, kind);
        return token;
    }

    private void text(HttpExchange ex) throws IOException {
        String text = JSON.parseObject(read(ex)).getString("text");
        JSONObject answer = new JSONObject(true);
        answer.put("upper", text.toUpperCase());
        answer.put("words", text.trim().isEmpty() ? 0 : text.trim().split("\\s+").length);
        send(ex, 200, answer.toJSONString());
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }
}
