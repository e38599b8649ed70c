/*
 * Runs tool calls through OpenAPIService and RestfulAPIService against an HttpServer on a free
 * local port, checking both the computed answer and how the server saw the call authenticated.
 * startServer registers the token endpoints and the /secure and /open API paths; the config
 * helpers build swagger or RESTful tool configurations pointing at that base URL; api
 * authenticates, computes and records lastAuth, and oauthToken records lastScope, which each test
 * reads after its call. The token sets and last* fields are shared statics, written on server
 * threads and read on the test thread, so reset clears lastAuth and lastScope before every test.
 */
package kd.ai.gai.core.agent.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.agent.RestfulAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import org.apache.commons.io.IOUtils;

/**
 * An OpenAPI (swagger) or RESTful tool call through each auth handler, reaching this test's own local HTTP server,
 * which answers only with the right credentials and computes its answer from the request.
 */
class ToolAuthTest {

    /**
     * Credentials the server accepts; the tool configs send these same constants, so changing one
     * side alone makes the calls fail.
     */
    private static final String API_KEY = "k-7f3a9c";
    private static final String CLIENT_ID = "tool-client";
    private static final String CLIENT_SECRET = "s3cr3t";
    private static final String APP_ID = "gai-app";
    private static final String APP_SECRET = "app-s3cr3t";
    private static final String ACCOUNT = "100001";
    private static final String USER = "admin";

    private static HttpServer server;
    private static String base;
    /** tokens the server issued, by kind */
    private static final Set<String> OAUTH_TOKENS = ConcurrentHashMap.newKeySet();
    /**
     * Filled by both hostToken and login, so a host token from either endpoint authenticates the
     * same way in api.
     */
    private static final Set<String> HOST_TOKENS = ConcurrentHashMap.newKeySet();
    /**
     * App tokens only open login.do; api never accepts them directly.
     */
    private static final Set<String> APP_TOKENS = ConcurrentHashMap.newKeySet();
    /** how the last API call was authenticated */
    private static volatile String lastAuth;
    /**
     * Volatile because the server's handler threads write these fields and the test thread reads
     * them.
     */
    private static volatile String lastScope;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound, so
        // the tool configs must be created after startup.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/token", ToolAuthTest::oauthToken);
        server.createContext("/ierp/kapi/oauth2/getToken", ToolAuthTest::hostToken);
        server.createContext("/ierp/api/getAppToken.do", ToolAuthTest::appToken);
        server.createContext("/ierp/api/login.do", ToolAuthTest::login);
        // HttpServer routes a request to the context with the longest matching path prefix, so
        // /secure/calc/... reaches the secure handler and /open/text the open one.
        server.createContext("/secure/", ex -> api(ex, true));
        server.createContext("/open/", ex -> api(ex, false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        // Cleared per test so an assertion on lastAuth or lastScope cannot pass on a value left by
        // an earlier test; e.g. the wrong-secret test expects null because the API is never
        // reached.
        lastAuth = null;
        lastScope = null;
    }

    // ---- the tool calls -------------------------------------------------------------------------------------------

    @Test
    void openApiToolWithApiKeyInHeader() {
        JSONObject config = openApiTool("service");
        config.put("serviceConfig", keyConfig("header", "X-API-KEY", API_KEY));
        // The call should reach /secure/calc/mul?a=6&b=7 with the key header, which the server
        // answers with result 42.
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("mul", 6, 7));
        assertEquals(42L, output(r).getLongValue("result"));
        assertEquals("header-key", lastAuth);
    }

    @Test
    void openApiToolWithAPathParameterSharedByItsOperations() {
        JSONObject config = openApiTool("service");
        JSONObject swagger = JSON.parseObject(config.getString("swaggerSchema"));
        JSONObject calcPath = swagger.getJSONObject("paths").getJSONObject("/secure/calc/{op}");
        JSONArray shared = new JSONArray();
        // Moves the op path parameter from the GET operation up to the path item; the assertion
        // expects path-level parameters to be applied to the operation, and 9 - 4 = 5 shows op
        // still reached the URL.
        shared.add(calcPath.getJSONObject("get").getJSONArray("parameters").remove(0));
        calcPath.put("parameters", shared);
        config.put("swaggerSchema", swagger.toJSONString());
        config.put("serviceConfig", keyConfig("header", "X-API-KEY", API_KEY));
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("sub", 9, 4));
        assertEquals(5L, output(r).getLongValue("result"));
    }

    @Test
    void openApiToolWithApiKeyInQuery() {
        JSONObject config = openApiTool("service");
        // The key goes in the query string as api_key; the server checks the header first, so
        // lastAuth query-key shows no valid header was sent.
        config.put("serviceConfig", keyConfig("query", "api_key", API_KEY));
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("add", 2, 3));
        assertEquals(5L, output(r).getLongValue("result"));
        assertEquals("query-key", lastAuth);
    }

    @Test
    void openApiToolWithWrongApiKeyIsRefused() {
        JSONObject config = openApiTool("service");
        config.put("serviceConfig", keyConfig("header", "X-API-KEY", "wrong"));
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("add", 2, 3));
        // A 401 should make the call fail with an empty output and the status code in the error
        // message, and api records refused before answering.
        assertFalse(r.getStatus());
        assertEquals("", r.getDataAsJSONObject().getString("output"));
        assertTrue(r.getErrMsg().contains("401"), r.getErrMsg());
        assertEquals("refused", lastAuth);
    }

    @Test
    void openApiToolWithOAuthClientCredentials() {
        JSONObject config = openApiTool("oauth");
        JSONObject oauth = new JSONObject();
        oauth.put("tokenUrl", base + "/oauth/token");
        oauth.put("clientId", CLIENT_ID);
        oauth.put("clientSecret", CLIENT_SECRET);
        oauth.put("scope", "calc");
        config.put("oauthConfig", oauth);
        // lastAuth oauth shows the token arrived as the access_token query parameter, and
        // lastScope shows scope calc was sent to the token endpoint.
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("sub", 10, 4));
        assertEquals(6L, output(r).getLongValue("result"));
        assertEquals("oauth", lastAuth);
        assertEquals("calc", lastScope);
    }

    @Test
    void openApiToolWithOAuthWrongSecretFailsAtTheToken() {
        JSONObject config = openApiTool("oauth");
        JSONObject oauth = new JSONObject();
        oauth.put("tokenUrl", base + "/oauth/token");
        oauth.put("clientId", CLIENT_ID);
        oauth.put("clientSecret", "nope");
        config.put("oauthConfig", oauth);
        // The token endpoint answers status 200 with an invalid_client error body, so the failure
        // has to come from the body; lastAuth stays null because the API is never called.
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("add", 1, 1));
        assertFalse(r.getStatus());
        assertTrue(r.getErrMsg().contains("invalid_client"), r.getErrMsg());
        assertEquals(null, lastAuth);
    }

    @Test
    void openApiToolWithoutAuth() {
        JSONObject config = openApiTool("no_auth");
        JSONObject params = new JSONObject();
        // echoText lives under /open and needs no credentials; its body is passed as a JSON string
        // with its content type, and the server should answer HELLO TOOLS and 2 words.
        params.put("operationId", "echoText");
        JSONObject body = new JSONObject();
        body.put("contentType", "application/json");
        body.put("body", "{\"text\":\"hello tools\"}");
        params.put("requestBody", body);
        params.put("parameters", new JSONArray());
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), params);
        JSONObject out = output(r);
        assertEquals("HELLO TOOLS", out.getString("upper"));
        assertEquals(2, out.getIntValue("words"));
        assertEquals("none", lastAuth);
    }

    @Test
    void openApiToolWithHostAccessToken() {
        JSONObject config = openApiTool("cosmic_access_token");
        // getToken only issues a token for the matching app id, secret, account and user plus a
        // nonce and timestamp, and api reads that token from the accesstoken header.
        config.put("cosmicAccessTokenConfig", hostConfig(base + "/ierp/kapi/oauth2/getToken"));
        // The server wraps host-token answers in errorCode, message and data, so finding result 42
        // at the top of the output means the service unwrapped data.
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("add", 20, 22));
        assertEquals(BaseResult.SUCCESS, r.getErrCode());
        // for tools other than RESTful ones the answer's data is the output
        assertEquals(42L, output(r).getLongValue("result"));
        assertEquals("host-token", lastAuth);
    }

    @Test
    void openApiToolWithHostAppTokenLogin() {
        JSONObject config = openApiTool("cosmic_access_token");
        // Pointing tokenUrl at login.do makes the two-step flow run: login only accepts an app
        // token that getAppToken.do issued, so success shows both calls were made.
        config.put("cosmicAccessTokenConfig", hostConfig(base + "/ierp/api/login.do"));
        BaseResult r = OpenAPIService.getService().callOpenAPITool(config.toJSONString(), calc("mul", 3, 5));
        assertEquals(15L, output(r).getLongValue("result"));
        assertEquals("host-token", lastAuth);
    }

    @Test
    void restfulToolWithApiKeyInHeader() {
        JSONObject config = restfulTool("service");
        config.put("serviceConfig", keyConfig("header", "X-API-KEY", API_KEY));
        // The RESTful tool takes the same name/value parameters as the OpenAPI tool; 40 + 2 should
        // come back as result 42 with op add.
        BaseResult r = RestfulAPIService.getService().callOpenAPITool(config.toJSONString(), calc("add", 40, 2));
        assertEquals(BaseResult.SUCCESS, r.getErrCode(), r.getErrMsg());
        // the RESTful output is shaped by the declared output params
        JSONObject data = (JSONObject) r.getData();
        assertEquals(42L, data.getLongValue("result"));
        assertEquals("add", data.getString("op"));
        assertEquals("header-key", lastAuth);
    }

    // ---- tool configurations --------------------------------------------------------------------------------------

    private JSONObject openApiTool(String authType) {
        // Swagger with two operations: calc, a GET on /secure/calc/{op} with op in the path and a,
        // b in the query, and echoText, a POST on /open/text whose JSON body schema is reached
        // through a $ref; servers points at the local base URL.
        JSONObject swagger = JSON.parseObject("{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"calc\",\"version\":\"1\"},"
                + "\"servers\":[{\"url\":\"" + base + "\"}],\"paths\":{"
                + "\"/secure/calc/{op}\":{\"get\":{\"operationId\":\"calc\",\"summary\":\"computes a op b\",\"parameters\":["
                + "{\"name\":\"op\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}},"
                + "{\"name\":\"a\",\"in\":\"query\",\"schema\":{\"type\":\"integer\"}},"
                + "{\"name\":\"b\",\"in\":\"query\",\"schema\":{\"type\":\"integer\"}}],"
                + "\"responses\":{\"200\":{\"description\":\"ok\"}},\"security\":[{\"key\":[]}]}},"
                + "\"/open/text\":{\"post\":{\"operationId\":\"echoText\",\"requestBody\":{\"content\":{\"application/json\":"
                + "{\"schema\":{\"$ref\":\"#/components/schemas/Text\"}}}},\"responses\":{\"200\":{\"description\":\"ok\"}}}}},"
                + "\"components\":{\"schemas\":{\"Text\":{\"type\":\"object\",\"properties\":{\"text\":{\"type\":\"string\"}}}},"
                + "\"securitySchemes\":{\"key\":{\"type\":\"apiKey\",\"name\":\"X-API-KEY\",\"in\":\"header\"}}}}");
        JSONObject config = new JSONObject();
        // authtype selects the auth handler, and each kind reads its own config key:
        // serviceConfig, oauthConfig or cosmicAccessTokenConfig, none for no_auth.
        config.put("authtype", authType);
        config.put("timeout", 10);
        config.put("swaggerSchema", swagger.toJSONString());
        return config;
    }

    private JSONObject restfulTool(String authType) {
        // inputParams mark op as a path parameter while a and b carry no paramWay; outputParams
        // declare op and result, which the RESTful test reads straight from the result data.
        JSONObject config = JSON.parseObject("{\"url\":\"" + base + "\",\"apiList\":[{\"operationId\":\"calc\",\"name\":\"calc\","
                + "\"location\":\"/secure/calc/{op}\",\"method\":\"GET\",\"contentType\":\"application/json\","
                + "\"description\":\"computes a op b\",\"inputParams\":{"
                + "\"op\":{\"type\":\"string\",\"paramWay\":\"path\",\"desc\":\"add, sub or mul\"},"
                + "\"a\":{\"type\":\"integer\",\"desc\":\"left\"},\"b\":{\"type\":\"integer\",\"desc\":\"right\"}},"
                + "\"outputParams\":{\"op\":{\"type\":\"string\"},\"result\":{\"type\":\"integer\"}}}]}");
        config.put("authtype", authType);
        config.put("timeout", 10);
        return config;
    }

    /**
     * serviceConfig for API-key auth: where the key goes (header or query), its name and its
     * value.
     */
    private static JSONObject keyConfig(String location, String name, String value) {
        JSONObject c = new JSONObject();
        c.put("location", location);
        c.put("paramName", name);
        c.put("paramValue", value);
        return c;
    }

    private static JSONObject hostConfig(String tokenUrl) {
        JSONObject c = new JSONObject();
        c.put("client_id", APP_ID);
        c.put("client_secret", APP_SECRET);
        c.put("accountId", ACCOUNT);
        c.put("username", USER);
        c.put("tokenUrl", tokenUrl);
        return c;
    }

    /**
     * Name/value pairs under the calc operation id; e.g. calc("add", 2, 3) should become a request
     * to /secure/calc/add?a=2&b=3.
     */
    private static JSONObject calc(String op, long a, long b) {
        JSONObject params = new JSONObject();
        params.put("operationId", "calc");
        JSONArray list = new JSONArray();
        list.add(nameValue("op", op));
        list.add(nameValue("a", a));
        list.add(nameValue("b", b));
        params.put("parameters", list);
        return params;
    }

    private static JSONObject nameValue(String name, Object value) {
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("value", value);
        return p;
    }

    private static JSONObject output(BaseResult r) {
        // Fails with the error message as its text when the call did not succeed, then parses the
        // output string from the result data as JSON.
        assertEquals(BaseResult.SUCCESS, r.getErrCode(), r.getErrMsg());
        return JSON.parseObject(r.getDataAsJSONObject().getString("output"));
    }

    // ---- the local server -----------------------------------------------------------------------------------------

    private static void oauthToken(HttpExchange ex) throws IOException {
        Map<String, String> form = form(read(ex));
        // Only the client_credentials grant with the exact client id and secret gets a token; bad
        // credentials still get status 200 with an OAuth error body.
        if (!"client_credentials".equals(form.get("grant_type")) || !CLIENT_ID.equals(form.get("client_id"))
                || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            send(ex, 200, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client or secret\"}");
            return;
        }
        // Tokens are random and remembered, so api accepts only tokens this server actually
        // issued.
        String token = "oa-" + UUID.randomUUID();
        OAUTH_TOKENS.add(token);
        lastScope = form.get("scope");
        send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }

    private static void hostToken(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(read(ex));
        // All four identity fields must match, and nonce and timestamp must be present, though
        // their values are not checked.
        boolean ok = APP_ID.equals(req.getString("client_id")) && APP_SECRET.equals(req.getString("client_secret"))
                && ACCOUNT.equals(req.getString("accountId")) && USER.equals(req.getString("username"))
                && req.getString("nonce") != null && req.getString("timestamp") != null;
        if (!ok) {
            send(ex, 200, "{\"errorCode\":\"401\",\"message\":\"bad app\"}");
            return;
        }
        String token = "ht-" + UUID.randomUUID();
        HOST_TOKENS.add(token);
        send(ex, 200, "{\"errorCode\":\"0\",\"data\":{\"access_token\":\"" + token + "\"}}");
    }

    private static void appToken(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(read(ex));
        // An app token is issued only for a matching app id and secret, and it is good only for
        // login.do.
        if (!APP_ID.equals(req.getString("appId")) || !APP_SECRET.equals(req.getString("appSecret"))) {
            send(ex, 200, "{\"state\":\"error\",\"errorMsg\":\"bad app\"}");
            return;
        }
        String token = "at-" + UUID.randomUUID();
        APP_TOKENS.add(token);
        send(ex, 200, "{\"state\":\"success\",\"data\":{\"app_token\":\"" + token + "\"}}");
    }

    private static void login(HttpExchange ex) throws IOException {
        JSONObject req = JSON.parseObject(read(ex));
        // login needs an app token issued by appToken together with the expected user, and puts
        // its token into the same set that getToken fills.
        if (!APP_TOKENS.contains(req.getString("apptoken")) || !USER.equals(req.getString("user"))) {
            send(ex, 200, "{\"state\":\"error\",\"errorMsg\":\"bad app token\"}");
            return;
        }
        String token = "ht-" + UUID.randomUUID();
        HOST_TOKENS.add(token);
        send(ex, 200, "{\"state\":\"success\",\"data\":{\"access_token\":\"" + token + "\"}}");
    }

    /** /secure/calc/{op}?a&b and /open/calc/{op}?a&b compute; /open/text upper-cases and counts words. */
    private static void api(HttpExchange ex, boolean secure) throws IOException {
        String body = read(ex);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        // Open paths skip every credential check and report none.
        String auth = "none";
        if (secure) {
            String hostToken = ex.getRequestHeaders().getFirst("accesstoken");
            // Credentials are tried in a fixed order (header key, query key, OAuth token in the
            // query, host token in the accesstoken header), so a request carrying several is
            // reported as the first that matches.
            if (API_KEY.equals(ex.getRequestHeaders().getFirst("X-API-KEY"))) {
                auth = "header-key";
            } else if (API_KEY.equals(query.get("api_key"))) {
                auth = "query-key";
            } else if (query.get("access_token") != null && OAUTH_TOKENS.contains(query.get("access_token"))) {
                auth = "oauth";
            } else if (hostToken != null && HOST_TOKENS.contains(hostToken)) {
                auth = "host-token";
            } else {
                // Records refused before the 401, so a test can tell a rejected call from one that
                // never arrived (lastAuth null).
                lastAuth = "refused";
                send(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
        }
        lastAuth = auth;
        String path = ex.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        // E.g. body {"text":"hello tools"} gives upper HELLO TOOLS and words 2; trimming first
        // keeps leading spaces from adding an empty word.
        if (path.endsWith("/text")) {
            String text = JSON.parseObject(body).getString("text");
            answer.put("upper", text.toUpperCase());
            answer.put("words", text.trim().split("\\s+").length);
            send(ex, 200, answer.toJSONString());
            return;
        }
        // The op is the last path segment; add and sub are recognized and any other op multiplies,
        // e.g. /secure/calc/mul?a=3&b=5 gives 15.
        String op = path.substring(path.lastIndexOf('/') + 1);
        long a = Long.parseLong(query.get("a"));
        long b = Long.parseLong(query.get("b"));
        long result = "add".equals(op) ? a + b : "sub".equals(op) ? a - b : a * b;
        answer.put("op", op);
        answer.put("result", result);
        // Only host-token calls get the errorCode 0 wrapper, so only the host-token tests depend
        // on the service unwrapping data.
        if ("host-token".equals(auth)) {
            // the host's OpenAPI wraps its answers
            JSONObject wrapped = new JSONObject();
            wrapped.put("errorCode", "0");
            wrapped.put("message", "ok");
            wrapped.put("data", answer);
            answer = wrapped;
        }
        send(ex, 200, answer.toJSONString());
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            // Reads the whole body as UTF-8; the try closes the request stream.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Parses a=2&b=3 style text into {a=2, b=3}, URL-decoding keys and values; a pair without =
     * maps to an empty value, a repeated key keeps its last value, and null or empty text gives an
     * empty map.
     */
    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return m;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The length is taken from the UTF-8 bytes rather than the string, since it becomes the
        // Content-Length, and the headers must be sent before the body.
        ex.sendResponseHeaders(status, out.length);
        // Closing the response body ends the exchange.
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }
}
