// Stand-in of an Elasticsearch 7.10 server (outside this code): an in-memory server on this machine speaking the REST calls
// the project's RestHighLevelClient makes (ping, index create/exists/get/delete, mapping get/put, bulk, single document
// index/get/update/delete, search, count, delete by query, refresh). The stand-in host starts it from its settings.
package standin.es;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

/**
 * Answers each HTTP exchange by splitting it into a Request (path segments, decoded query
 * parameters, raw body). It dispatches that request through route and turns either the returned
 * Response or a thrown EsError into a JSON reply. All indices and documents live only in the
 * indices map of this one JVM and are gone when it exits. A real Elasticsearch node stores them on
 * disk and can spread them over a cluster with replicas.
 */
public final class EsStandIn {
    /** the JVM system property through which the project finds its Elasticsearch (properties text: host=h:p, ...) */
    public static final String ADDRESS_PROPERTY = "elasticsearch.server.gaisearch";
    /** host setting: port of the stand-in server (0 = any free port); empty = no stand-in */
    public static final String PORT_SETTING = "elasticsearch.standin.port";

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static volatile EsStandIn started;

    private final Map<String, EsIndex> indices = new LinkedHashMap<>();
    private HttpServer server;

    /**
     * The stand-in host's start: when the project's Elasticsearch address is not a JVM system property, the setting of the
     * same name (host.properties) becomes that property; when neither is set and the port setting is, the in-memory server
     * starts on this machine and the property points at it. Reads only the given settings.
     */
    public static synchronized void startFromSettings(Properties settings) {
        if (notEmpty(System.getProperty(ADDRESS_PROPERTY))) {
            return;
        }
        String address = settings.getProperty(ADDRESS_PROPERTY);
        if (notEmpty(address)) {
            System.setProperty(ADDRESS_PROPERTY, address.trim());
            return;
        }
        String port = System.getProperty(PORT_SETTING, settings.getProperty(PORT_SETTING));
        if (!notEmpty(port)) {
            return;
        }
        try {
            int bound = start(Integer.parseInt(port.trim()));
            System.setProperty(ADDRESS_PROPERTY, "host=127.0.0.1:" + bound);
        } catch (RuntimeException e) {
            System.err.println("Elasticsearch stand-in not started (" + PORT_SETTING + "=" + port + "): " + e);
        }
    }

    /** Starts the server once per JVM on 127.0.0.1 (port 0 = any free port); returns the port it listens on. */
    public static synchronized int start(int port) {
        if (started == null) {
            EsStandIn s = new EsStandIn();
            s.listen(port);
            started = s;
        }
        return started.server.getAddress().getPort();
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    private void listen(int port) {
        final IOException[] failed = new IOException[1];
        // started from a daemon thread, so that the server's threads (which inherit it) never keep the JVM alive
        Thread t = new Thread(() -> {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                    Thread w = new Thread(r, "es-standin");
                    w.setDaemon(true);
                    return w;
                });
                server.setExecutor(pool);
                server.createContext("/", this::handle);
                server.start();
            } catch (IOException e) {
                failed[0] = e;
            }
        }, "es-standin-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null || server == null) {
            throw new IllegalStateException("Elasticsearch stand-in could not listen on port " + port, failed[0]);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        String method;
        List<String> path;
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body;

        String param(String k, String def) {
            String v = params.get(k);
            return v == null ? def : v;
        }

        JsonNode json() {
            if (body == null || body.length == 0) {
                return null;
            }
            try {
                return EsIndex.JSON.readTree(body);
            } catch (IOException e) {
                throw new EsError(400, "parse_exception", "request body is not JSON: " + e.getMessage());
            }
        }
    }

    private static final class Response {
        final int status;
        final JsonNode body;

        Response(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        Request req = new Request();
        try {
            req.method = ex.getRequestMethod().toUpperCase();
            req.path = new ArrayList<>();
            for (String p : ex.getRequestURI().getPath().split("/")) {
                if (!p.isEmpty()) {
                    req.path.add(p);
                }
            }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int eq = kv.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "true" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                    req.params.put(k, v);
                }
            }
            req.body = IOUtils.toByteArray(ex.getRequestBody());
            // Every request runs under this one lock, so writes, searches and deletes happen
            // strictly one after another, whereas a real Elasticsearch node serves them
            // concurrently.
            synchronized (this) {
                r = route(req);
            }
        } catch (EsError e) {
            r = error(e);
        } catch (RuntimeException e) {
            r = error(new EsError(500, "exception", String.valueOf(e)));
        }
        byte[] out = r.body == null || "HEAD".equals(req.method) ? new byte[0] : EsIndex.JSON.writeValueAsBytes(r.body);
        ex.getResponseHeaders().set("content-type", "application/json; charset=UTF-8");
        if ("HEAD".equals(req.method)) {
            ex.getResponseHeaders().set("content-length", "0");
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static Response error(EsError e) {
        ObjectNode cause = NODES.objectNode();
        cause.put("type", e.type);
        cause.put("reason", e.getMessage());
        if (e.index != null) {
            cause.put("index", e.index);
            cause.put("resource.type", "index_or_alias");
            cause.put("resource.id", e.index);
        }
        ObjectNode err = cause.deepCopy();
        err.putArray("root_cause").add(cause);
        ObjectNode body = NODES.objectNode();
        body.set("error", err);
        body.put("status", e.status);
        return new Response(e.status, body);
    }

    private static ObjectNode ack() {
        ObjectNode o = NODES.objectNode();
        o.put("acknowledged", true);
        return o;
    }

    private static ObjectNode shards() {
        ObjectNode s = NODES.objectNode();
        s.put("total", 1);
        s.put("successful", 1);
        s.put("skipped", 0);
        s.put("failed", 0);
        return s;
    }

    private Response route(Request r) {
        List<String> p = r.path;
        String m = r.method;
        if (p.isEmpty()) {
            return root(m);
        }
        String first = p.get(0);
        String last = p.get(p.size() - 1);
        if (p.size() == 1 && first.equals("_bulk") && isWrite(m)) {
            return bulk(r, null, null);
        }
        if (p.size() == 1 && (first.equals("_search") || first.equals("_count") || first.equals("_refresh"))) {
            return indexOp(r, "_all", first);
        }
        if (first.startsWith("_")) {
            throw noHandler(r);
        }
        if (p.size() == 1) {
            switch (m) {
                case "HEAD":
                    return new Response(resolve(first, r, true).isEmpty() ? 404 : 200, null);
                case "PUT":
                    return createIndex(first, r.json());
                case "DELETE":
                    return deleteIndex(first, r);
                case "GET":
                    return getIndex(first, r);
                default:
                    throw noHandler(r);
            }
        }
        String second = p.get(1);
        if (second.equals("_mapping") || p.size() == 3 && last.equals("_mapping")) {
            if ("GET".equals(m)) {
                return getMapping(first, r);
            }
            String type = second.equals("_mapping") ? (p.size() > 2 ? p.get(2) : null) : second;
            return putMapping(first, type, r);
        }
        if (last.equals("_search") || last.equals("_count") || last.equals("_refresh") || last.equals("_delete_by_query")) {
            if (p.size() > 3) {
                throw noHandler(r);
            }
            return indexOp(r, first, last);
        }
        if (last.equals("_bulk") && isWrite(m)) {
            return bulk(r, first, p.size() == 3 ? second : null);
        }
        // documents: /{index}/_doc[/{id}], /{index}/_create/{id}, /{index}/_update/{id}, /{index}/{type}/{id}[/_update]
        if (second.startsWith("_") && !second.equals("_doc") && !second.equals("_create") && !second.equals("_update")) {
            throw noHandler(r);
        }
        if (p.size() == 2 && "POST".equals(m)) {
            return docWrite(r, first, second, "index", null);
        }
        if (p.size() == 3 && second.equals("_update") || p.size() == 4 && last.equals("_update")) {
            return docWrite(r, first, p.size() == 4 ? second : "_doc", "update", p.get(2).equals("_update") ? null : p.get(2));
        }
        if (p.size() == 3) {
            String id = p.get(2);
            switch (m) {
                case "PUT":
                case "POST":
                    return docWrite(r, first, second.equals("_create") ? "_doc" : second,
                            second.equals("_create") || "create".equals(r.params.get("op_type")) ? "create" : "index", id);
                case "GET":
                case "HEAD":
                    return getDoc(first, second, id);
                case "DELETE":
                    return docWrite(r, first, second, "delete", id);
                default:
                    throw noHandler(r);
            }
        }
        throw noHandler(r);
    }

    private static boolean isWrite(String m) {
        return "POST".equals(m) || "PUT".equals(m);
    }

    private static EsError noHandler(Request r) {
        return new EsError(400, "illegal_argument_exception",
                "no handler found for uri [/" + String.join("/", r.path) + "] and method [" + r.method + "]");
    }

    private static Response root(String m) {
        ObjectNode o = NODES.objectNode();
        // The info response is fixed, so the name, cluster UUID and build fields never change,
        // unlike a real node, which reports its own.
        o.put("name", "es-standin");
        o.put("cluster_name", "elasticsearch");
        o.put("cluster_uuid", "es-standin");
        ObjectNode v = o.putObject("version");
        v.put("number", "7.10.2");
        v.put("build_flavor", "default");
        v.put("build_type", "tar");
        v.put("build_hash", "unknown");
        v.put("build_date", "2021-01-13T00:42:12.435326Z");
        v.put("build_snapshot", false);
        v.put("lucene_version", "8.7.0");
        v.put("minimum_wire_compatibility_version", "6.8.0");
        v.put("minimum_index_compatibility_version", "6.0.0-beta1");
        o.put("tagline", "You Know, for Search");
        return new Response(200, "HEAD".equals(m) || "GET".equals(m) ? o : null);
    }

    // ---------------------------------------------------------------- indices

    private static void checkIndexName(String name) {
        // Unlike Elasticsearch, this check does not reject the names "." and "..", nor names
        // longer than 255 bytes.
        String bad = null;
        if (!name.equals(name.toLowerCase())) {
            bad = "must be lowercase";
        } else if (name.startsWith("_") || name.startsWith("-") || name.startsWith("+")) {
            bad = "must not start with '_', '-', or '+'";
        } else if (name.matches(".*[\\\\/*?\"<>| ,#:].*")) {
            bad = "must not contain the following characters [ , \", *, \\, <, |, ,, >, /, ?]";
        }
        if (bad != null) {
            throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], " + bad, name);
        }
    }

    /** The indices an expression names (comma list, wildcards, _all); missing concrete names throw unless ignored. */
    private List<EsIndex> resolve(String expr, Request r, boolean lenient) {
        boolean ignoreUnavailable = lenient || Boolean.parseBoolean(r.param("ignore_unavailable", "false"));
        List<EsIndex> out = new ArrayList<>();
        for (String part : expr.split(",")) {
            if (part.equals("_all") || part.contains("*")) {
                String pat = part.equals("_all") ? "*" : part;
                for (EsIndex i : indices.values()) {
                    if (EsIndex.glob(pat, i.name) && !out.contains(i)) {
                        out.add(i);
                    }
                }
            } else {
                EsIndex i = indices.get(part);
                if (i == null) {
                    if (!ignoreUnavailable) {
                        throw EsError.noIndex(part);
                    }
                } else if (!out.contains(i)) {
                    out.add(i);
                }
            }
        }
        if (out.isEmpty() && !lenient && !Boolean.parseBoolean(r.param("allow_no_indices", "true"))) {
            throw EsError.noIndex(expr);
        }
        return out;
    }

    private EsIndex create(String name, JsonNode settings) {
        checkIndexName(name);
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "/es-standin] already exists", name);
        }
        EsIndex i = new EsIndex(name, settings);
        indices.put(name, i);
        return i;
    }

    private Response createIndex(String name, JsonNode body) {
        EsIndex i = create(name, body == null ? null : body.get("settings"));
        JsonNode mappings = body == null ? null : body.get("mappings");
        if (mappings != null && mappings.size() > 0) {
            try {
                i.putMapping(mappings, null);
            } catch (EsError e) {
                indices.remove(name);
                throw e;
            }
        }
        ObjectNode o = ack();
        o.put("shards_acknowledged", true);
        o.put("index", name);
        return new Response(200, o);
    }

    private Response deleteIndex(String expr, Request r) {
        for (EsIndex i : resolve(expr, r, false)) {
            indices.remove(i.name);
        }
        return new Response(200, ack());
    }

    private Response getIndex(String expr, Request r) {
        ObjectNode o = NODES.objectNode();
        for (EsIndex i : resolve(expr, r, false)) {
            ObjectNode x = o.putObject(i.name);
            x.putObject("aliases");
            x.set("mappings", i.mappingJson(Boolean.parseBoolean(r.param("include_type_name", "false"))));
            ObjectNode s = x.putObject("settings").putObject("index");
            for (Map.Entry<String, String> e : i.settings.entrySet()) {
                s.put(e.getKey().substring("index.".length()), e.getValue());
            }
            s.put("creation_date", String.valueOf(i.created));
            s.put("provided_name", i.name);
        }
        return new Response(200, o);
    }

    private Response getMapping(String expr, Request r) {
        ObjectNode o = NODES.objectNode();
        for (EsIndex i : resolve(expr, r, false)) {
            o.putObject(i.name).set("mappings", i.mappingJson(Boolean.parseBoolean(r.param("include_type_name", "false"))));
        }
        return new Response(200, o);
    }

    private Response putMapping(String expr, String type, Request r) {
        JsonNode body = r.json();
        for (EsIndex i : resolve(expr, r, false)) {
            i.putMapping(body, type);
        }
        return new Response(200, ack());
    }

    // ---------------------------------------------------------------- documents

    private EsIndex writeTarget(String name) {
        EsIndex i = indices.get(name);
        return i != null ? i : create(name, null);
    }

    private ObjectNode writeResult(EsIndex i, String type, String id, String result, long version, long seqNo, int status) {
        ObjectNode o = NODES.objectNode();
        o.put("_index", i.name);
        o.put("_type", type);
        o.put("_id", id);
        o.put("_version", version);
        o.put("result", result);
        ObjectNode s = o.putObject("_shards");
        s.put("total", 1);
        s.put("successful", "noop".equals(result) ? 0 : 1);
        s.put("failed", 0);
        o.put("_seq_no", seqNo);
        // The primary term is always 1 and the shard total always 1 because each index has a
        // single copy here, whereas a real cluster reports its own terms and replica counts.
        o.put("_primary_term", 1);
        o.put("status", status);
        return o;
    }

    /** One write (index, create, update, delete); answers the item of a bulk response (with its status). */
    private ObjectNode write(String indexName, String type, String op, String id, JsonNode source) {
        EsIndex i = "delete".equals(op) ? indices.get(indexName) : writeTarget(indexName);
        if (i == null) {
            throw EsError.noIndex(indexName);
        }
        String t = type == null ? "_doc" : type;
        switch (op) {
            case "index":
            case "create": {
                if (source == null || !source.isObject()) {
                    throw new EsError(400, "mapper_parsing_exception", "failed to parse, document is empty");
                }
                // A missing id becomes the first 20 hex characters of a random UUID, while
                // Elasticsearch generates 20-character URL-safe base64 ids that are partly
                // time-based.
                String docId = id == null ? UUID.randomUUID().toString().replace("-", "").substring(0, 20) : id;
                if ("create".equals(op) && i.docs.containsKey(docId)) {
                    throw new EsError(409, "version_conflict_engine_exception",
                            "[" + docId + "]: version conflict, document already exists (current version [" + i.docs.get(docId).version + "])", i.name);
                }
                boolean created = i.put(docId, t, (ObjectNode) source);
                EsIndex.Doc d = i.docs.get(docId);
                return writeResult(i, t, docId, created ? "created" : "updated", d.version, d.seqNo, created ? 201 : 200);
            }
            case "update": {
                EsIndex.Doc d = i.docs.get(id);
                JsonNode doc = source == null ? null : source.get("doc");
                if (d == null) {
                    JsonNode upsert = source == null ? null : source.get("upsert");
                    if (source != null && source.path("doc_as_upsert").asBoolean(false) && doc != null) {
                        upsert = doc;
                    }
                    if (upsert == null) {
                        throw new EsError(404, "document_missing_exception", "[" + t + "][" + id + "]: document missing", i.name);
                    }
                    i.put(id, t, (ObjectNode) upsert.deepCopy());
                    EsIndex.Doc n = i.docs.get(id);
                    return writeResult(i, t, id, "created", n.version, n.seqNo, 201);
                }
                // Only partial-document updates are handled: a body with a script but no doc lands
                // here and is rejected as missing, whereas Elasticsearch runs update scripts.
                if (doc == null || !doc.isObject()) {
                    throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: script or doc is missing;");
                }
                ObjectNode merged = d.source.deepCopy();
                deepMerge(merged, (ObjectNode) doc);
                if (merged.equals(d.source)) {
                    return writeResult(i, t, id, "noop", d.version, d.seqNo, 200);
                }
                i.put(id, t, merged);
                EsIndex.Doc n = i.docs.get(id);
                return writeResult(i, t, id, "updated", n.version, n.seqNo, 200);
            }
            case "delete": {
                EsIndex.Doc d = i.docs.remove(id);
                long seq = i.nextSeqNo();
                return writeResult(i, t, id, d == null ? "not_found" : "deleted", d == null ? 1 : d.version + 1, seq, d == null ? 404 : 200);
            }
            default:
                throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line, expected one of [create, delete, index, update] but found [" + op + "]");
        }
    }

    private static void deepMerge(ObjectNode into, ObjectNode add) {
        for (Iterator<Map.Entry<String, JsonNode>> it = add.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode old = into.get(e.getKey());
            if (old != null && old.isObject() && e.getValue().isObject()) {
                deepMerge((ObjectNode) old, (ObjectNode) e.getValue());
            } else {
                into.set(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    private Response docWrite(Request r, String index, String type, String op, String id) {
        if (!"index".equals(op) && id == null) {
            throw noHandler(r);
        }
        ObjectNode o = write(index, "_create".equals(type) ? "_doc" : type, op, id, "delete".equals(op) ? null : r.json());
        int status = o.remove("status").asInt();
        return new Response(status, o);
    }

    private Response getDoc(String index, String type, String id) {
        EsIndex i = indices.get(index);
        if (i == null) {
            throw EsError.noIndex(index);
        }
        EsIndex.Doc d = i.docs.get(id);
        ObjectNode o = NODES.objectNode();
        o.put("_index", index);
        o.put("_type", "_doc".equals(type) ? (d == null ? "_doc" : d.type) : type);
        o.put("_id", id);
        if (d == null) {
            o.put("found", false);
            return new Response(404, o);
        }
        o.put("_version", d.version);
        o.put("_seq_no", d.seqNo);
        o.put("_primary_term", 1);
        o.put("found", true);
        o.set("_source", d.source);
        return new Response(200, o);
    }

    /** NDJSON: an action line ({"index"|"create"|"update"|"delete": {_index, _type, _id}}), then a source line but for delete. */
    private Response bulk(Request r, String pathIndex, String pathType) {
        long start = System.currentTimeMillis();
        String text = r.body == null ? "" : new String(r.body, StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        // Blank lines are dropped, and a body whose last line lacks the closing newline is still
        // accepted, unlike Elasticsearch, which rejects it. Here the newline error is raised only
        // when a source line is missing.
        for (String l : text.split("\n")) {
            if (!l.trim().isEmpty()) {
                lines.add(l);
            }
        }
        if (lines.isEmpty()) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: no requests added;");
        }
        ArrayNode items = NODES.arrayNode();
        boolean errors = false;
        for (int k = 0; k < lines.size(); k++) {
            JsonNode action = parse(lines.get(k));
            if (!action.isObject() || action.size() != 1) {
                throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + (k + 1) + "]");
            }
            String op = action.fieldNames().next();
            JsonNode meta = action.get(op);
            JsonNode source = null;
            if (!"delete".equals(op)) {
                if (++k >= lines.size()) {
                    throw new EsError(400, "illegal_argument_exception", "The bulk request must be terminated by a newline [\\n]");
                }
                source = parse(lines.get(k));
            }
            String index = meta.has("_index") ? meta.get("_index").asText() : pathIndex;
            String type = meta.has("_type") ? meta.get("_type").asText() : pathType;
            String id = meta.has("_id") ? meta.get("_id").asText() : null;
            ObjectNode item;
            try {
                if (index == null) {
                    throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: index is missing;");
                }
                if (("update".equals(op) || "delete".equals(op)) && id == null) {
                    throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: id is missing;");
                }
                item = write(index, type, op, id, source);
            } catch (EsError e) {
                errors = true;
                item = NODES.objectNode();
                item.put("_index", index);
                item.put("_type", type == null ? "_doc" : type);
                item.put("_id", id);
                item.put("status", e.status);
                ObjectNode err = item.putObject("error");
                err.put("type", e.type);
                err.put("reason", e.getMessage());
                if (e.index != null) {
                    err.put("index", e.index);
                }
            }
            items.addObject().set(op, item);
        }
        ObjectNode o = NODES.objectNode();
        o.put("took", System.currentTimeMillis() - start);
        o.put("errors", errors);
        o.set("items", items);
        return new Response(200, o);
    }

    private static JsonNode parse(String line) {
        try {
            return EsIndex.JSON.readTree(line);
        } catch (IOException e) {
            throw new EsError(400, "json_parse_exception", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- search, count, delete by query, refresh

    private static final class Hit {
        EsIndex index;
        EsIndex.Doc doc;
        double score;
        Object[] sortValues;
    }

    private Response indexOp(Request r, String expr, String op) {
        long start = System.currentTimeMillis();
        switch (op) {
            // Refresh only checks that the indices exist, because every write is already visible
            // to search here. Elasticsearch shows new writes only after a refresh, which by
            // default happens about once a second.
            case "_refresh": {
                resolve(expr, r, false);
                ObjectNode o = NODES.objectNode();
                o.set("_shards", shards());
                return new Response(200, o);
            }
            case "_count": {
                JsonNode body = r.json();
                JsonNode q = body == null ? null : body.get("query");
                long n = matching(resolve(expr, r, false), q).size();
                ObjectNode o = NODES.objectNode();
                o.put("count", n);
                o.set("_shards", shards());
                return new Response(200, o);
            }
            case "_delete_by_query": {
                JsonNode body = r.json();
                if (body == null || !body.has("query")) {
                    throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: query is missing;");
                }
                List<Hit> hits = matching(resolve(expr, r, false), body.get("query"));
                for (Hit h : hits) {
                    h.index.docs.remove(h.doc.id);
                }
                ObjectNode o = NODES.objectNode();
                o.put("took", System.currentTimeMillis() - start);
                o.put("timed_out", false);
                o.put("total", hits.size());
                o.put("deleted", hits.size());
                // Matches are removed directly in one pass, so batches is at most 1, and
                // conflicts, retries and throttling are always zero. Elasticsearch works through
                // scrolled batches and can report version conflicts.
                o.put("batches", hits.isEmpty() ? 0 : 1);
                o.put("version_conflicts", 0);
                o.put("noops", 0);
                ObjectNode retries = o.putObject("retries");
                retries.put("bulk", 0);
                retries.put("search", 0);
                o.put("throttled_millis", 0);
                o.put("requests_per_second", -1.0);
                o.put("throttled_until_millis", 0);
                o.putArray("failures");
                return new Response(200, o);
            }
            default:
                return search(r, resolve(expr, r, false), start);
        }
    }

    private static List<Hit> matching(List<EsIndex> targets, JsonNode query) {
        List<Hit> hits = new ArrayList<>();
        for (EsIndex i : targets) {
            EsIndex.Ctx c = i.newCtx();
            for (EsIndex.Doc d : new ArrayList<>(i.docs.values())) {
                Double s = i.eval(query, d, c);
                if (s != null) {
                    Hit h = new Hit();
                    h.index = i;
                    h.doc = d;
                    h.score = s;
                    hits.add(h);
                }
            }
        }
        return hits;
    }

    private static final List<String> SEARCH_KEYS = java.util.Arrays.asList("query", "from", "size", "sort", "_source",
            "track_total_hits", "track_scores", "timeout", "min_score", "version", "seq_no_primary_term", "explain");

    private Response search(Request r, List<EsIndex> targets, long start) {
        JsonNode body = r.json();
        if (body == null) {
            body = NODES.objectNode();
        }
        for (Iterator<String> it = body.fieldNames(); it.hasNext(); ) {
            String k = it.next();
            // Keys outside SEARCH_KEYS, such as aggs, highlight or search_after, are rejected here
            // where Elasticsearch would run them. Explain and timeout are accepted but have no
            // effect, so no explanation is ever returned.
            if (!SEARCH_KEYS.contains(k)) {
                throw new EsError(400, "parsing_exception", "[" + k + "] is not supported by this Elasticsearch stand-in");
            }
        }
        int from = body.has("from") ? body.get("from").asInt() : Integer.parseInt(r.param("from", "0"));
        int size = body.has("size") ? body.get("size").asInt() : Integer.parseInt(r.param("size", "10"));
        if (from < 0 || size < 0) {
            throw new EsError(400, "illegal_argument_exception", "[from] and [size] must not be negative");
        }
        if (from + size > 10000) {
            throw new EsError(400, "illegal_argument_exception", "Result window is too large, from + size must be less than or equal to: [10000] but was ["
                    + (from + size) + "].");
        }
        List<Hit> hits = matching(targets, body.get("query"));
        if (body.has("min_score")) {
            double min = body.get("min_score").asDouble();
            hits.removeIf(h -> h.score < min);
        }
        // sort: [{"field": {"order": "asc"}} | "field" | "_score" | "_doc"], by default the score
        List<String[]> sorts = new ArrayList<>();
        JsonNode sortNode = body.get("sort");
        if (sortNode != null) {
            for (JsonNode s : sortNode.isArray() ? sortNode : NODES.arrayNode().add(sortNode)) {
                if (s.isTextual()) {
                    sorts.add(new String[]{s.asText(), "_score".equals(s.asText()) ? "desc" : "asc", null});
                } else {
                    String f = s.fieldNames().next();
                    JsonNode spec = s.get(f);
                    String order = spec.isTextual() ? spec.asText() : spec.path("order").asText("_score".equals(f) ? "desc" : "asc");
                    sorts.add(new String[]{f, order.toLowerCase(), spec.path("unmapped_type").asText(null)});
                }
            }
        }
        boolean scoreSorted = sorts.isEmpty();
        for (String[] s : sorts) {
            scoreSorted |= "_score".equals(s[0]);
        }
        for (Hit h : hits) {
            h.sortValues = new Object[sorts.size()];
            for (int k = 0; k < sorts.size(); k++) {
                String[] s = sorts.get(k);
                h.sortValues[k] = "_score".equals(s[0]) ? (Object) h.score
                        : "_doc".equals(s[0]) ? (Object) h.doc.seqNo : h.index.sortValue(h.doc, s[0], "asc".equals(s[1]), s[2]);
            }
        }
        hits.sort((a, b) -> {
            if (sorts.isEmpty()) {
                return Double.compare(b.score, a.score);
            }
            for (int k = 0; k < sorts.size(); k++) {
                Object x = a.sortValues[k];
                Object y = b.sortValues[k];
                int c = x == null ? (y == null ? 0 : 1) : y == null ? -1 : EsIndex.compare(x, y) * ("desc".equals(sorts.get(k)[1]) ? -1 : 1);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        boolean trackScores = scoreSorted || body.path("track_scores").asBoolean(false);
        ObjectNode o = NODES.objectNode();
        o.put("took", System.currentTimeMillis() - start);
        o.put("timed_out", false);
        ObjectNode sh = shards();
        sh.put("total", targets.size());
        sh.put("successful", targets.size());
        o.set("_shards", sh);
        ObjectNode hn = o.putObject("hits");
        ObjectNode total = hn.putObject("total");
        // The total is always the exact match count with relation "eq", and track_total_hits is
        // ignored. Elasticsearch by default counts exactly only up to 10000 and then reports
        // "gte".
        total.put("value", hits.size());
        total.put("relation", "eq");
        double max = Double.NaN;
        for (Hit h : hits) {
            max = Double.isNaN(max) ? h.score : Math.max(max, h.score);
        }
        if (trackScores && !Double.isNaN(max)) {
            hn.put("max_score", (float) max);
        } else {
            hn.putNull("max_score");
        }
        ArrayNode arr = hn.putArray("hits");
        for (int k = from; k < hits.size() && k < from + size; k++) {
            Hit h = hits.get(k);
            ObjectNode x = arr.addObject();
            x.put("_index", h.index.name);
            x.put("_type", h.doc.type);
            x.put("_id", h.doc.id);
            if (body.path("version").asBoolean(false)) {
                x.put("_version", h.doc.version);
            }
            if (body.path("seq_no_primary_term").asBoolean(false)) {
                x.put("_seq_no", h.doc.seqNo);
                x.put("_primary_term", 1);
            }
            if (trackScores) {
                x.put("_score", (float) h.score);
            } else {
                x.putNull("_score");
            }
            JsonNode src = SourceFilter.apply(h.doc.source, body.get("_source"));
            if (src != null) {
                x.set("_source", src);
            }
            if (!sorts.isEmpty()) {
                ArrayNode sv = x.putArray("sort");
                for (Object v : h.sortValues) {
                    if (v == null) {
                        sv.addNull();
                    } else if (v instanceof Double) {
                        sv.add((float) (double) (Double) v);
                    } else if (v instanceof Long) {
                        sv.add((Long) v);
                    } else if (v instanceof java.math.BigDecimal) {
                        java.math.BigDecimal bd = (java.math.BigDecimal) v;
                        if (bd.scale() <= 0 || bd.stripTrailingZeros().scale() <= 0) {
                            sv.add(bd.longValue());
                        } else {
                            sv.add(bd.doubleValue());
                        }
                    } else {
                        sv.add(v.toString());
                    }
                }
            }
        }
        return new Response(200, o);
    }
}
