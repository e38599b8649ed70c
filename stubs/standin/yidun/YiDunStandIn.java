// Stand-in of the third-party content-check API (YiDun text check v5, outside this code): an in-memory HTTP server on this
// machine answering POST /v5/text/check and /v5/text/batch-check, the form requests the trust layer's YiDunCheck sends.
// A request must name a known secretId and businessId and carry the SHA-256 signature of its other fields made with that
// id's secret key. Each text is judged against the stand-in's own word list: no listed word = pass (suggestion 0), else
// refused (suggestion 2) with the label of the first word found and the words found. Ids, keys and words come from
// yidun.json beside this file. The stand-in host starts it from its settings (yidun.standin.port).
package standin.yidun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

public final class YiDunStandIn {
    /** host setting: port of the stand-in server on 127.0.0.1 (0 = any free port); empty = no stand-in */
    public static final String PORT_SETTING = "yidun.standin.port";

    private static volatile YiDunStandIn started;

    private final JSONObject config;
    private HttpServer server;

    private YiDunStandIn(JSONObject config) {
        this.config = config;
    }

    /** Starts the server once per JVM on 127.0.0.1 (port 0 = any free port); returns the port it listens on. */
    public static synchronized int start(int port) {
        if (started == null) {
            try (InputStream in = YiDunStandIn.class.getResourceAsStream("yidun.json")) {
                YiDunStandIn s = new YiDunStandIn(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
                s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 20);
                s.server.createContext("/v5/text/", s::handle);
                s.server.start();
                started = s;
            } catch (IOException e) {
                throw new IllegalStateException("content-check stand-in could not start on port " + port, e);
            }
        }
        return started.server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        TreeMap<String, String> form = new TreeMap<>();
        for (String pair : IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject answer = new JSONObject(true);
        String path = ex.getRequestURI().getPath();
        String refusal = refusal(form);
        if (refusal != null) {
            answer.put("code", 401);
            answer.put("msg", refusal);
        } else if ("/v5/text/check".equals(path) && form.containsKey("content")) {
            answer.put("code", 200);
            answer.put("msg", "ok");
            answer.put("result", judged(form.get("dataId"), form.get("content")));
        } else if ("/v5/text/batch-check".equals(path) && form.containsKey("texts")) {
            JSONArray results = new JSONArray();
            for (Object o : JSON.parseArray(form.get("texts"))) {
                JSONObject text = (JSONObject) o;
                results.add(judged(text.getString("dataId"), text.getString("content")));
            }
            answer.put("code", 200);
            answer.put("msg", "ok");
            answer.put("result", results);
        } else {
            answer.put("code", 400);
            answer.put("msg", "no such API or no text: " + path);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Why the request is refused, or null: the secretId and businessId must be known, and the signature must be the
     * SHA-256 (hex) of every other field as key + value in key order, followed by the secret key.
     */
    private String refusal(TreeMap<String, String> form) {
        String key = config.getJSONObject("secrets").getString(String.valueOf(form.get("secretId")));
        if (key == null) {
            return "unknown secretId " + form.get("secretId");
        }
        if (!config.getJSONArray("businesses").contains(form.get("businessId"))) {
            return "unknown businessId " + form.get("businessId");
        }
        StringBuilder signed = new StringBuilder();
        form.forEach((k, v) -> signed.append("signature".equals(k) ? "" : k + v));
        String expected = Hashing.sha256().hashString(signed.append(key), StandardCharsets.UTF_8).toString();
        String given = String.valueOf(form.get("signature"));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            return "signature verification failed";
        }
        return null;
    }

    /** {"antispam": {...}}: pass, or refused with the label of the first listed word found and all the words found. */
    private JSONObject judged(String dataId, String content) {
        String text = content == null ? "" : content.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        int label = 0;
        for (Object o : config.getJSONArray("words")) {
            JSONObject w = (JSONObject) o;
            if (text.contains(w.getString("word").toLowerCase(Locale.ROOT))) {
                label = found.isEmpty() ? w.getIntValue("label") : label;
                found.add(w.getString("word"));
            }
        }
        JSONObject antispam = new JSONObject(true);
        antispam.put("taskId", UUID.randomUUID().toString().replace("-", ""));
        antispam.put("dataId", dataId);
        antispam.put("suggestion", found.isEmpty() ? 0 : 2);
        antispam.put("label", label);
        antispam.put("words", found);
        JSONObject result = new JSONObject(true);
        result.put("antispam", antispam);
        return result;
    }
}
