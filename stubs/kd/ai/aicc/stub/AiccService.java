// Stand-in of the model gateway service (ai/aicc AiccService, another application of the product, outside this code): model catalogue, chat, embeddings and rerank answered locally, async answers called back through the dispatcher.
package kd.ai.aicc.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The gateway's calls as the code makes them:
 * <ul>
 * <li>syncService(ctx, serviceNo, bodyJson) / asyncService(...) -> {id, errorCode ("0" = OK), message, result}; sync carries the
 * vendor reply in result, async answers at once with the task id and later calls the notify target of ctx
 * (notify_ms_cloudid/appid/service_name/method_name) with one message per stream chunk (see {@link #notify});</li>
 * <li>stopStream(taskId); queryInstance(null, null, null) -> [{service.number, ...}]; getLlmList(), getRerankList() ->
 * [{number, name, llm, active, limit, ...}]; getService(no) -> {number, name, llm, type, ...} (empty when unknown).</li>
 * </ul>
 * The services are the records of the classpath resource aicc-services.json (number, name, llm, type llm|embedding|rerank,
 * dimension of embeddings, active). Settings (host.properties): aicc.stub.callback.delay.ms (first callback, default 300),
 * aicc.stub.chunk.delay.ms (between stream chunks, default 20).
 */
public class AiccService {

    private static final Log LOG = LogFactory.getLog(AiccService.class);
    private static final String OK = "0";
    private static final String CATALOGUE = "aicc-services.json";
    private static final AtomicLong TASK_IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final Map<Long, AtomicBoolean> RUNNING = new ConcurrentHashMap<>();
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("aicc-stand-in", 2, 16);
    private static volatile List<JSONObject> services;

    // ---- model calls ----

    public Map<String, String> syncService(Map<String, String> ctx, String serviceNo, String bodyJson) {
        String id = String.valueOf(TASK_IDS.incrementAndGet());
        try {
            JSONObject service = requireService(serviceNo);
            JSONObject body = parseBody(bodyJson);
            return reply(id, OK, "success", compute(service, body, id));
        } catch (GatewayError e) {
            return reply(id, e.code, e.getMessage(), null);
        }
    }

    public Map<String, String> asyncService(Map<String, String> ctx, String serviceNo, String bodyJson) {
        long taskId = TASK_IDS.incrementAndGet();
        String id = String.valueOf(taskId);
        JSONObject service;
        JSONObject body;
        try {
            service = requireService(serviceNo);
            body = parseBody(bodyJson);
        } catch (GatewayError e) {
            return reply(id, e.code, e.getMessage(), null);
        }
        Map<String, String> context = ctx == null ? Collections.<String, String>emptyMap() : new HashMap<>(ctx);
        boolean stream = "true".equalsIgnoreCase(context.get("stream")) && "llm".equals(service.getString("type"));
        AtomicBoolean running = new AtomicBoolean(true);
        RUNNING.put(taskId, running);
        POOL.execute(() -> runTask(taskId, context, service, body, stream, running));
        return reply(id, OK, "success", "");
    }

    /** The number of async tasks whose callbacks are not all sent yet. */
    public static int runningTasks() {
        return RUNNING.size();
    }

    /** Stops a running async task: its next callback has status "stopped" and ends the stream. */
    public void stopStream(Long taskId) {
        AtomicBoolean running = taskId == null ? null : RUNNING.get(taskId);
        if (running != null) {
            running.set(false);
        }
    }

    // ---- model catalogue ----

    /** One entry per service with an instance (active record): service.number, service.name, service.llm. */
    public List<Map<String, Object>> queryInstance(String cloudId, String appId, String serviceNumber) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JSONObject s : services()) {
            if (s.getBooleanValue("active") && (serviceNumber == null || serviceNumber.equals(s.getString("number")))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("service.number", s.getString("number"));
                m.put("service.name", s.getString("name"));
                m.put("service.llm", s.getString("llm"));
                list.add(m);
            }
        }
        return list;
    }

    public List<Map<String, Object>> getLlmList() {
        return listOf("llm");
    }

    public List<Map<String, Object>> getRerankList() {
        return listOf("rerank");
    }

    public Map<String, Object> getService(String serviceNumber) {
        JSONObject s = find(serviceNumber);
        return s == null ? new HashMap<>() : record(s);
    }

    private List<Map<String, Object>> listOf(String type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JSONObject s : services()) {
            if (type.equals(s.getString("type"))) {
                list.add(record(s));
            }
        }
        return list;
    }

    private static Map<String, Object> record(JSONObject s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("number", s.getString("number"));
        m.put("name", s.getString("name"));
        m.put("llm", s.getString("llm"));
        m.put("type", s.getString("type"));
        m.put("active", s.getBooleanValue("active"));
        m.put("limit", s.getBooleanValue("limit"));
        m.put("processIdsTag", s.getString("processIdsTag") == null ? "" : s.getString("processIdsTag"));
        m.put("promptIdsTag", s.getString("promptIdsTag") == null ? "" : s.getString("promptIdsTag"));
        m.put("agentIdsTag", s.getString("agentIdsTag") == null ? "" : s.getString("agentIdsTag"));
        if (s.containsKey("dimension")) {
            m.put("dimension", s.getIntValue("dimension"));
        }
        return m;
    }

    private static List<JSONObject> services() {
        List<JSONObject> list = services;
        if (list == null) {
            synchronized (AiccService.class) {
                if (services == null) {
                    List<JSONObject> loaded = new ArrayList<>();
                    try (InputStream in = AiccService.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
                        if (in == null) {
                            throw new IllegalStateException("Missing classpath resource " + CATALOGUE);
                        }
                        JSONArray arr = JSON.parseArray(readAll(in));
                        for (int i = 0; i < arr.size(); i++) {
                            loaded.add(arr.getJSONObject(i));
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot read " + CATALOGUE + ": " + e.getMessage(), e);
                    }
                    services = Collections.unmodifiableList(loaded);
                }
                list = services;
            }
        }
        return list;
    }

    private static String readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject find(String serviceNumber) {
        for (JSONObject s : services()) {
            if (s.getString("number").equals(serviceNumber)) {
                return s;
            }
        }
        return null;
    }

    // ---- answering ----

    private static final class GatewayError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        GatewayError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JSONObject requireService(String serviceNo) throws GatewayError {
        JSONObject s = find(serviceNo);
        if (s == null) {
            throw new GatewayError("aicc.service.notFound", "No model service " + serviceNo);
        }
        if (!s.getBooleanValue("active")) {
            throw new GatewayError("aicc.instance.notConfigured", "Model service " + serviceNo + " has no instance");
        }
        return s;
    }

    private static JSONObject parseBody(String bodyJson) throws GatewayError {
        try {
            JSONObject body = JSON.parseObject(bodyJson);
            if (body == null) {
                throw new GatewayError("aicc.body.invalid", "Empty request body");
            }
            return body;
        } catch (RuntimeException e) {
            throw new GatewayError("aicc.body.invalid", "Request body is no JSON object: " + e.getMessage());
        }
    }

    /** The whole vendor reply of a service to a body. */
    private static String compute(JSONObject service, JSONObject body, String id) {
        String type = service.getString("type");
        String llm = service.getString("llm");
        if ("embedding".equals(type)) {
            return TextVectors.embeddingReply(body, llm, service.getIntValue("dimension"));
        }
        if ("rerank".equals(type)) {
            return TextVectors.rerankReply(body, id);
        }
        ChatReplies.Answer a = ChatReplies.answer(body, "call_" + id);
        return ChatReplies.whole(ChatReplies.shapeOf(llm, body), llm, id, body, a);
    }

    private static Map<String, String> reply(String id, String code, String message, String result) {
        Map<String, String> r = new HashMap<>();
        r.put("id", id);
        r.put("errorCode", code);
        r.put("message", message);
        r.put("result", result);
        return r;
    }

    private static void runTask(long taskId, Map<String, String> ctx, JSONObject service, JSONObject body, boolean stream, AtomicBoolean running) {
        String id = String.valueOf(taskId);
        try {
            sleep(setting("aicc.stub.callback.delay.ms", 300));
            List<String> lines;
            try {
                if (stream) {
                    String llm = service.getString("llm");
                    lines = ChatReplies.stream(ChatReplies.shapeOf(llm, body), llm, id, body, ChatReplies.answer(body, "call_" + id));
                } else {
                    lines = Collections.singletonList(compute(service, body, id));
                }
            } catch (RuntimeException e) {
                LOG.error("aicc stand-in: task " + id + " failed", e);
                notify(ctx, taskId, "failed", new ArrayList<>(), "aicc.model.error", String.valueOf(e.getMessage()), stream, 0);
                return;
            }
            if (!stream) {
                notify(ctx, taskId, running.get() ? "success" : "stopped", lines, OK, "success", false, 0);
                return;
            }
            int seq = 0;
            for (String line : lines) {
                if (!running.get()) {
                    break;
                }
                notify(ctx, taskId, "running", Collections.singletonList(line), OK, "success", true, seq++);
                sleep(setting("aicc.stub.chunk.delay.ms", 20));
            }
            notify(ctx, taskId, running.get() ? "success" : "stopped", Collections.singletonList("data: [DONE]"), OK, "success", true, seq);
        } finally {
            RUNNING.remove(taskId);
        }
    }

    /**
     * Calls the notify target of ctx with one message: a Map {id (Long), status ("running", "success" on the last message,
     * "stopped" after stopStream, "failed"), result (List&lt;String&gt; raw reply lines: one stream chunk, or the whole reply),
     * errCode ("0" = OK), errMsg, stream (Boolean), streamSeqNO (Integer, from 0)}.
     */
    private static void notify(Map<String, String> ctx, long taskId, String status, List<String> result, String errCode, String errMsg,
                               boolean stream, int seq) {
        String cloud = ctx.get("notify_ms_cloudid");
        String app = ctx.get("notify_ms_appid");
        String serviceName = ctx.get("notify_ms_service_name");
        String method = ctx.get("notify_ms_method_name");
        if (cloud == null || app == null || serviceName == null || method == null) {
            LOG.warn("aicc stand-in: task " + taskId + " has no notify target; answer dropped");
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", taskId);
        message.put("status", status);
        message.put("result", new ArrayList<>(result));
        message.put("errCode", errCode);
        message.put("errMsg", errMsg);
        message.put("stream", stream);
        message.put("streamSeqNO", seq);
        try {
            DispatchServiceHelper.invokeBizService(cloud, app, serviceName, method, message);
        } catch (RuntimeException e) {
            LOG.error("aicc stand-in: callback " + cloud + "/" + app + "/" + serviceName + "." + method + " of task " + taskId + " failed", e);
        }
    }

    private static long setting(String key, long defaultValue) {
        try {
            return Long.parseLong(SystemPropertyUtils.getProperty(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static void sleep(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
