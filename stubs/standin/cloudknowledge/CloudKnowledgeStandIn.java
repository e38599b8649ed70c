// Stand-in of the cloud knowledge API (outside this code): an in-memory HTTP server on this machine with the identity calls
// (/api/user/identity2code, /api/user/refreshIdentity) and the knowledge calls (/openapi/cosmic/gpt/recommend, .../feedback)
// the VIP knowledge code makes. Every call must carry the x-acgw-* headers of a known app, signed with its secret; its apps,
// identities, products and question set come from cloud-knowledge.json beside this file. The stand-in host starts it from
// its settings (cloudknowledge.standin.port).
package standin.cloudknowledge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

public final class CloudKnowledgeStandIn {
    /** host setting: port of the stand-in server on 127.0.0.1 (0 = any free port); empty = no stand-in */
    public static final String PORT_SETTING = "cloudknowledge.standin.port";
    /** errcode of an expired identity (the caller refreshes it and asks again) */
    static final String IDENTITY_EXPIRED = "50061";
    static final String IDENTITY_UNKNOWN = "50060";
    static final String TARGET_UNKNOWN = "50062";
    private static final long SIGN_WINDOW_MS = 5 * 60 * 1000L;

    private static volatile CloudKnowledgeStandIn started;

    private final Map<String, String> appSecrets = new HashMap<>();
    private final String knowledgeTarget;
    private final long codeMillis;
    private final int recommendLimit;
    /** identity -> {uid, expired} */
    private final Map<String, JSONObject> identities = new HashMap<>();
    /** productId -> topic text */
    private final Map<String, String> products = new HashMap<>();
    private final JSONArray questions;
    /** code -> {uid, targetId, expiresAt} */
    private final Map<String, JSONObject> codes = new HashMap<>();
    private final Set<String> seenNonces = new HashSet<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private HttpServer server;

    private CloudKnowledgeStandIn(JSONObject data) {
        JSONObject apps = data.getJSONObject("apps");
        for (String app : apps.keySet()) {
            appSecrets.put(app, apps.getString(app));
        }
        knowledgeTarget = data.getString("knowledgeTarget");
        codeMillis = data.getLongValue("codeMinutes") * 60_000L;
        recommendLimit = data.getIntValue("recommendLimit");
        for (Object o : data.getJSONArray("identities")) {
            JSONObject i = (JSONObject) o;
            identities.put(i.getString("identity"), i);
        }
        JSONObject p = data.getJSONObject("products");
        for (String id : p.keySet()) {
            products.put(id, p.getString(id));
        }
        questions = data.getJSONArray("questions");
    }

    /** Starts the server once per JVM on 127.0.0.1 (port 0 = any free port); returns the port it listens on. */
    public static synchronized int start(int port) {
        if (started == null) {
            CloudKnowledgeStandIn s;
            try (InputStream in = CloudKnowledgeStandIn.class.getResourceAsStream("cloud-knowledge.json")) {
                if (in == null) {
                    throw new IllegalStateException("cloud-knowledge.json not found beside " + CloudKnowledgeStandIn.class.getName());
                }
                s = new CloudKnowledgeStandIn(JSON.parseObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            s.listen(port);
            started = s;
        }
        return started.server.getAddress().getPort();
    }

    /** The feedback received so far (copies), oldest first. */
    public static synchronized List<JSONObject> feedback() {
        List<JSONObject> copy = new ArrayList<>();
        if (started != null) {
            synchronized (started) {
                for (JSONObject f : started.feedback) {
                    copy.add(f.clone());
                }
            }
        }
        return copy;
    }

    private void listen(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
        } catch (IOException e) {
            throw new IllegalStateException("cloud knowledge stand-in could not listen on port " + port, e);
        }
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread w = new Thread(r, "cloudknowledge-standin");
            w.setDaemon(true);
            return w;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- HTTP

    /** A refusal: HTTP status and the errcode/description body. */
    private static final class Refused extends RuntimeException {
        final int status;
        final String errcode;

        Refused(int status, String errcode, String description) {
            super(description);
            this.status = status;
            this.errcode = errcode;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            TreeMap<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            synchronized (this) {
                String app = checkSignature(ex, query);
                answer = route(method, path, query, body, app);
            }
        } catch (Refused r) {
            status = r.status;
            JSONObject err = new JSONObject(true);
            err.put("errcode", r.errcode);
            err.put("description", r.getMessage());
            err.put("success", false);
            answer = err;
        } catch (RuntimeException e) {
            status = 500;
            JSONObject err = new JSONObject(true);
            err.put("errcode", "500");
            err.put("description", String.valueOf(e));
            err.put("success", false);
            answer = err;
        }
        byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private Object route(String method, String path, TreeMap<String, String> query, byte[] body, String app) {
        if ("POST".equals(method) && "/api/user/identity2code".equals(path)) {
            return identity2code(json(body));
        }
        if ("POST".equals(method) && "/api/user/refreshIdentity".equals(path)) {
            return refreshIdentity(json(body));
        }
        if ("GET".equals(method) && "/openapi/cosmic/gpt/recommend".equals(path)) {
            checkCode(query.get("auth_code"));
            return recommend(query.get("productId"));
        }
        if ("POST".equals(method) && "/openapi/cosmic/gpt/feedback".equals(path)) {
            JSONObject code = checkCode(query.get("auth_code"));
            return feedback(json(body), code, app);
        }
        throw new Refused(404, "404", "no such API: " + method + " " + path);
    }

    // ---------------------------------------------------------------- gateway signature

    /**
     * The x-acgw-* headers: a known app id, a timestamp within five minutes, a nonce not used before, and the Base64
     * HMAC-SHA256 (keyed with the app's secret) of timestamp + nonce + the non-empty query values in key order, each cut
     * to its first 100 UTF-8 bytes. Returns the app id.
     */
    private String checkSignature(HttpExchange ex, TreeMap<String, String> query) {
        String app = ex.getRequestHeaders().getFirst("x-acgw-appid");
        String timestamp = ex.getRequestHeaders().getFirst("x-acgw-timestamp");
        String nonce = ex.getRequestHeaders().getFirst("x-acgw-nonce");
        String sign = ex.getRequestHeaders().getFirst("x-acgw-sign");
        if (isBlank(app) || isBlank(timestamp) || isBlank(nonce) || isBlank(sign)) {
            throw new Refused(401, "40101", "missing x-acgw-appid, x-acgw-timestamp, x-acgw-nonce or x-acgw-sign");
        }
        String secret = appSecrets.get(app);
        if (secret == null) {
            throw new Refused(401, "40102", "unknown app " + app);
        }
        long ts;
        try {
            ts = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            throw new Refused(401, "40103", "bad timestamp " + timestamp);
        }
        if (Math.abs(System.currentTimeMillis() - ts) > SIGN_WINDOW_MS) {
            throw new Refused(401, "40103", "timestamp outside the five-minute window");
        }
        StringBuilder text = new StringBuilder(timestamp).append(nonce);
        for (String v : query.values()) {
            if (!v.isEmpty()) {
                byte[] b = v.getBytes(StandardCharsets.UTF_8);
                text.append(new String(b, 0, Math.min(b.length, 100), StandardCharsets.UTF_8));
            }
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            expected = mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] given;
        try {
            given = Base64.getDecoder().decode(sign);
        } catch (IllegalArgumentException e) {
            given = new byte[0];
        }
        if (!MessageDigest.isEqual(expected, given)) {
            throw new Refused(401, "40104", "signature does not match");
        }
        if (!seenNonces.add(app + ":" + nonce)) {
            throw new Refused(401, "40105", "nonce already used");
        }
        return app;
    }

    // ---------------------------------------------------------------- identity

    private JSONObject identity2code(JSONObject body) {
        JSONObject identity = knownIdentity(body.getString("identity"));
        if (identity.getBooleanValue("expired")) {
            return failure(IDENTITY_EXPIRED, "identity expired, refresh it");
        }
        String target = body.getString("targetId");
        if (!knowledgeTarget.equals(target)) {
            return failure(TARGET_UNKNOWN, "unknown target " + target);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JSONObject c = new JSONObject();
        c.put("uid", identity.getString("uid"));
        c.put("targetId", target);
        c.put("expiresAt", System.currentTimeMillis() + codeMillis);
        codes.put(code, c);
        JSONObject data = new JSONObject(true);
        data.put("code", code);
        data.put("expiresIn", codeMillis / 1000);
        return success(data);
    }

    /** A known identity (expired or not) is replaced by a new one; the old one stops working. */
    private JSONObject refreshIdentity(JSONObject body) {
        String old = body.getString("identity");
        JSONObject identity = knownIdentity(old);
        String fresh = "idt-" + UUID.randomUUID().toString().replace("-", "");
        JSONObject renewed = new JSONObject();
        renewed.put("identity", fresh);
        renewed.put("uid", identity.getString("uid"));
        renewed.put("expired", false);
        identities.remove(old);
        identities.put(fresh, renewed);
        JSONObject data = new JSONObject(true);
        data.put("refreshIdentity", fresh);
        return success(data);
    }

    private JSONObject knownIdentity(String identity) {
        JSONObject i = identity == null ? null : identities.get(identity);
        if (i == null) {
            throw new Refused(200, IDENTITY_UNKNOWN, "unknown identity");
        }
        return i;
    }

    private JSONObject checkCode(String code) {
        JSONObject c = isBlank(code) ? null : codes.get(code);
        if (c == null) {
            throw new Refused(401, "40111", "unknown auth_code");
        }
        if (c.getLongValue("expiresAt") < System.currentTimeMillis()) {
            codes.remove(code);
            throw new Refused(401, "40112", "auth_code expired");
        }
        if (!knowledgeTarget.equals(c.getString("targetId"))) {
            throw new Refused(403, "40311", "auth_code is not for the knowledge service");
        }
        return c;
    }

    // ---------------------------------------------------------------- knowledge

    /**
     * The questions sharing the most terms with the product's topic (ties in the order of the question set), at most
     * recommendLimit of them, as a JSON array of texts; an unknown product has none.
     */
    private JSONArray recommend(String productId) {
        JSONArray out = new JSONArray();
        String topic = productId == null ? null : products.get(productId);
        if (topic == null) {
            return out;
        }
        Set<String> topicTerms = terms(topic);
        // {shared terms, position in the question set}
        List<int[]> scored = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            Set<String> t = terms(questions.getJSONObject(i).getString("text"));
            t.retainAll(topicTerms);
            if (!t.isEmpty()) {
                scored.add(new int[]{t.size(), i});
            }
        }
        scored.sort((a, b) -> a[0] != b[0] ? b[0] - a[0] : a[1] - b[1]);
        for (int i = 0; i < scored.size() && i < recommendLimit; i++) {
            out.add(questions.getJSONObject(scored.get(i)[1]).getString("text"));
        }
        return out;
    }

    /** Stores a feedback on an answer; questionId and a feedback of 0 (dislike) or 1 (like) are required. */
    private JSONObject feedback(JSONObject body, JSONObject code, String app) {
        JSONObject answer = new JSONObject(true);
        String questionId = body.getString("questionId");
        Integer kind = body.getInteger("feedback");
        if (isBlank(questionId) || kind == null || (kind != 0 && kind != 1)) {
            answer.put("success", false);
            answer.put("message", "questionId and feedback (0 or 1) are required");
            return answer;
        }
        JSONObject stored = new JSONObject(true);
        stored.put("id", "fb-" + (feedback.size() + 1));
        stored.put("uid", code.getString("uid"));
        stored.put("app", app);
        stored.put("questionId", questionId);
        stored.put("feedback", kind);
        stored.put("value", body.getBooleanValue("value"));
        stored.put("feedbackType", body.getString("feedbackType"));
        stored.put("feedbackRemark", body.getString("feedbackRemark"));
        stored.put("time", System.currentTimeMillis());
        feedback.add(stored);
        answer.put("success", true);
        answer.put("data", stored.getString("id"));
        return answer;
    }

    /** Lower-case ASCII words, and the character pairs of each run of other letters (a single letter alone). */
    static Set<String> terms(String text) {
        Set<String> out = new LinkedHashSet<>();
        StringBuilder word = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            boolean ascii = c < 128 && Character.isLetterOrDigit(c);
            boolean other = c >= 128 && Character.isLetterOrDigit(c);
            if (!ascii && word.length() > 0) {
                out.add(word.toString().toLowerCase());
                word.setLength(0);
            }
            if (!other && run.length() > 0) {
                if (run.length() == 1) {
                    out.add(run.toString());
                }
                for (int j = 0; j + 1 < run.length(); j++) {
                    out.add(run.substring(j, j + 2));
                }
                run.setLength(0);
            }
            if (ascii) {
                word.append(c);
            } else if (other) {
                run.append(c);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject success(JSONObject data) {
        JSONObject r = new JSONObject(true);
        r.put("errcode", "0");
        r.put("description", "success");
        r.put("data", data);
        return r;
    }

    private static JSONObject failure(String errcode, String description) {
        JSONObject r = new JSONObject(true);
        r.put("errcode", errcode);
        r.put("description", description);
        return r;
    }

    private static JSONObject json(byte[] body) {
        try {
            JSONObject o = body.length == 0 ? null : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            if (o == null) {
                throw new Refused(400, "400", "a JSON object body is required");
            }
            return o;
        } catch (com.alibaba.fastjson.JSONException e) {
            throw new Refused(400, "400", "body is not JSON: " + e.getMessage());
        }
    }

    private static TreeMap<String, String> parseQuery(String raw) {
        TreeMap<String, String> q = new TreeMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) {
                    continue;
                }
                int eq = kv.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return q;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
