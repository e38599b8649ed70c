// Stand-in of an Elasticsearch 7.10 server (outside this code): one index in memory (settings, mapping with dynamic
// additions, documents) and the query DSL evaluated on its documents with BM25 scores.
package standin.es;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class EsIndex {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<String> NUMERIC = new HashSet<>(Arrays.asList(
            "long", "integer", "short", "byte", "double", "float", "half_float", "scaled_float"));
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "text", "keyword", "boolean", "date", "object", "nested", "long", "integer", "short", "byte", "double", "float",
            "half_float", "scaled_float"));
    private static final double K1 = 1.2;
    private static final double B = 0.75;

    final String name;
    final long created = System.currentTimeMillis();
    /** settings by their full key ("index.number_of_shards", ...) */
    final Map<String, String> settings = new LinkedHashMap<>();
    /** the mapping's "properties" */
    final ObjectNode properties = JSON.createObjectNode();
    /** the mapping type named by a typed put-mapping (include_type_name), else "_doc" */
    String mappingType = "_doc";
    private final Map<String, FieldDef> fields = new LinkedHashMap<>();
    final LinkedHashMap<String, Doc> docs = new LinkedHashMap<>();
    private long seqNo = -1;

    /** A leaf field of the mapping; a sub-field ("content.keyword") reads the value of its parent. */
    static final class FieldDef {
        String path;
        String sourcePath;
        String type;
        String analyzer;
        String searchAnalyzer;

        boolean isText() {
            return "text".equals(type);
        }

        boolean isNumeric() {
            return NUMERIC.contains(type);
        }
    }

    static final class Doc {
        String id;
        String type;
        long version;
        long seqNo;
        ObjectNode source;
        final Map<String, Map<String, Integer>> tf = new HashMap<>();
        final Map<String, Integer> len = new HashMap<>();
        final Map<String, String> flat = new HashMap<>();
    }

    /** BM25 statistics of one text field over the index, gathered for one request. */
    static final class FieldStats {
        int docCount;
        double avgLen;
        final Map<String, Integer> df = new HashMap<>();
    }

    /** Per-request caches. */
    final class Ctx {
        final Map<String, FieldStats> stats = new HashMap<>();
    }

    EsIndex(String name, JsonNode settingsNode) {
        this.name = name;
        settings.put("index.number_of_shards", "1");
        settings.put("index.number_of_replicas", "1");
        if (settingsNode != null && settingsNode.isObject()) {
            flattenSettings("", settingsNode);
        }
    }

    private void flattenSettings(String prefix, JsonNode n) {
        for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String key = prefix + e.getKey();
            if (e.getValue().isObject()) {
                flattenSettings(key + ".", e.getValue());
            } else {
                settings.put(key.startsWith("index.") ? key : "index." + key, e.getValue().asText());
            }
        }
    }

    Ctx newCtx() {
        return new Ctx();
    }

    long nextSeqNo() {
        return ++seqNo;
    }

    // ---------------------------------------------------------------- mapping

    /** Merges a mapping body: {"properties":{...}} or, typed, {"<type>":{"properties":{...}}}. */
    void putMapping(JsonNode body, String pathType) {
        if (body == null || !body.isObject()) {
            throw new EsError(400, "parse_exception", "mapping source must be an object");
        }
        JsonNode mapping = body;
        if (!body.has("properties") && body.size() == 1) {
            String key = body.fieldNames().next();
            if (body.get(key).isObject() && !"dynamic".equals(key) && !"_source".equals(key)) {
                if (pathType != null && !pathType.equals(key)) {
                    throw new EsError(400, "illegal_argument_exception",
                            "Rejecting mapping update to [" + name + "] as the final mapping would have more than 1 type: [" + pathType + ", " + key + "]");
                }
                pathType = key;
                mapping = body.get(key);
            }
        }
        if (pathType != null) {
            if (!docs.isEmpty() && !pathType.equals(mappingType) && fields.size() > 0) {
                throw new EsError(400, "illegal_argument_exception",
                        "Rejecting mapping update to [" + name + "] as the final mapping would have more than 1 type: [" + mappingType + ", " + pathType + "]");
            }
            mappingType = pathType;
        }
        JsonNode props = mapping.get("properties");
        if (props != null) {
            if (!props.isObject()) {
                throw new EsError(400, "mapper_parsing_exception", "properties must be an object");
            }
            ObjectNode merged = properties.deepCopy();
            merge(merged, (ObjectNode) props, "");
            Map<String, FieldDef> flat = new LinkedHashMap<>();
            flatten(merged, "", flat);
            int limit = Integer.parseInt(settings.getOrDefault("index.mapping.total_fields.limit", "1000"));
            if (flat.size() > limit) {
                throw new EsError(400, "illegal_argument_exception", "Limit of total fields [" + limit + "] in index [" + name + "] has been exceeded");
            }
            properties.removeAll();
            properties.setAll(merged);
            fields.clear();
            fields.putAll(flat);
        }
    }

    private static void merge(ObjectNode into, ObjectNode add, String prefix) {
        for (Iterator<Map.Entry<String, JsonNode>> it = add.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String path = prefix + e.getKey();
            if (!e.getValue().isObject()) {
                throw new EsError(400, "mapper_parsing_exception", "Expected map for property [fields] on field [" + path + "]");
            }
            ObjectNode def = (ObjectNode) e.getValue();
            validate(path, def);
            JsonNode old = into.get(e.getKey());
            if (old == null) {
                into.set(e.getKey(), def.deepCopy());
                continue;
            }
            String oldType = typeOf(old);
            String newType = typeOf(def);
            if (!oldType.equals(newType)) {
                throw new EsError(400, "illegal_argument_exception",
                        "mapper [" + path + "] cannot be changed from type [" + oldType + "] to [" + newType + "]");
            }
            if (def.has("properties")) {
                ObjectNode oldProps = old.has("properties") ? (ObjectNode) old.get("properties") : ((ObjectNode) old).putObject("properties");
                merge(oldProps, (ObjectNode) def.get("properties"), path + ".");
            }
            if (def.has("fields")) {
                ObjectNode oldFields = old.has("fields") ? (ObjectNode) old.get("fields") : ((ObjectNode) old).putObject("fields");
                merge(oldFields, (ObjectNode) def.get("fields"), path + ".");
            }
        }
    }

    private static String typeOf(JsonNode def) {
        return def.has("type") ? def.get("type").asText() : "object";
    }

    private static void validate(String path, ObjectNode def) {
        String type = typeOf(def);
        if (!TYPES.contains(type)) {
            throw new EsError(400, "mapper_parsing_exception", "No handler for type [" + type + "] declared on field [" + path + "]");
        }
        for (String p : new String[]{"analyzer", "search_analyzer"}) {
            if (def.has(p)) {
                if (!"text".equals(type)) {
                    throw new EsError(400, "mapper_parsing_exception",
                            "unknown parameter [" + p + "] on mapper [" + path + "] of type [" + type + "]");
                }
                if (!EsAnalyzer.KNOWN.contains(def.get(p).asText())) {
                    throw new EsError(400, "mapper_parsing_exception", "analyzer [" + def.get(p).asText() + "] has not been configured in mappings");
                }
            }
        }
        if (def.has("properties") && !def.get("properties").isObject() || def.has("fields") && !def.get("fields").isObject()) {
            throw new EsError(400, "mapper_parsing_exception", "properties and fields of [" + path + "] must be objects");
        }
    }

    private static void flatten(ObjectNode props, String prefix, Map<String, FieldDef> out) {
        for (Iterator<Map.Entry<String, JsonNode>> it = props.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String path = prefix + e.getKey();
            JsonNode def = e.getValue();
            if (def.has("properties")) {
                flatten((ObjectNode) def.get("properties"), path + ".", out);
                continue;
            }
            out.put(path, fieldDef(path, path, def));
            if (def.has("fields")) {
                for (Iterator<Map.Entry<String, JsonNode>> sub = def.get("fields").fields(); sub.hasNext(); ) {
                    Map.Entry<String, JsonNode> s = sub.next();
                    out.put(path + "." + s.getKey(), fieldDef(path + "." + s.getKey(), path, s.getValue()));
                }
            }
        }
    }

    private static FieldDef fieldDef(String path, String sourcePath, JsonNode def) {
        FieldDef f = new FieldDef();
        f.path = path;
        f.sourcePath = sourcePath;
        f.type = typeOf(def);
        f.analyzer = def.has("analyzer") ? def.get("analyzer").asText() : "standard";
        f.searchAnalyzer = def.has("search_analyzer") ? def.get("search_analyzer").asText() : f.analyzer;
        return f;
    }

    FieldDef field(String path) {
        return fields.get(path);
    }

    Map<String, FieldDef> fields() {
        return fields;
    }

    ObjectNode mappingJson(boolean typed) {
        ObjectNode m = JSON.createObjectNode();
        if (typed) {
            m.putObject(mappingType).set("properties", properties.deepCopy());
        } else {
            m.set("properties", properties.deepCopy());
        }
        return m;
    }

    // ---------------------------------------------------------------- documents

    /** Stores a document (dynamic mapping for new fields, values checked against the mapping); true when created. */
    boolean put(String id, String type, ObjectNode source) {
        ObjectNode dynamic = JSON.createObjectNode();
        dynamicMapping(source, properties, dynamic);
        if (dynamic.size() > 0) {
            ObjectNode body = JSON.createObjectNode();
            body.set("properties", dynamic);
            putMapping(body, null);
        }
        check(id, source);
        Doc old = docs.get(id);
        Doc d = new Doc();
        d.id = id;
        d.type = type == null ? mappingType : type;
        d.version = old == null ? 1 : old.version + 1;
        d.seqNo = nextSeqNo();
        d.source = source;
        docs.remove(id);
        docs.put(id, d);
        return old == null;
    }

    private static void dynamicMapping(JsonNode src, JsonNode props, ObjectNode out) {
        for (Iterator<Map.Entry<String, JsonNode>> it = src.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode v = e.getValue();
            while (v.isArray() && v.size() > 0) {
                JsonNode first = null;
                for (JsonNode x : v) {
                    if (!x.isNull()) {
                        first = x;
                        break;
                    }
                }
                v = first == null ? v.get(0) : first;
            }
            if (v.isNull() || v.isArray()) {
                continue;
            }
            JsonNode known = props == null ? null : props.get(e.getKey());
            if (v.isObject()) {
                ObjectNode sub = JSON.createObjectNode();
                dynamicMapping(v, known == null ? null : known.get("properties"), sub);
                if (sub.size() > 0) {
                    out.putObject(e.getKey()).set("properties", sub);
                }
                continue;
            }
            if (known != null) {
                continue;
            }
            ObjectNode def = out.putObject(e.getKey());
            if (v.isIntegralNumber()) {
                def.put("type", "long");
            } else if (v.isNumber()) {
                def.put("type", "float");
            } else if (v.isBoolean()) {
                def.put("type", "boolean");
            } else {
                def.put("type", "text");
                def.putObject("fields").putObject("keyword").put("type", "keyword").put("ignore_above", 256);
            }
        }
    }

    private void check(String id, ObjectNode source) {
        for (FieldDef f : fields.values()) {
            if (!f.path.equals(f.sourcePath)) {
                continue;
            }
            for (JsonNode v : values(source, f.sourcePath)) {
                boolean ok = true;
                if (f.isNumeric()) {
                    ok = number(v) != null;
                } else if ("boolean".equals(f.type)) {
                    ok = v.isBoolean() || "true".equals(v.asText()) || "false".equals(v.asText());
                } else if (v.isObject()) {
                    ok = false;
                }
                if (!ok) {
                    throw new EsError(400, "mapper_parsing_exception",
                            "failed to parse field [" + f.path + "] of type [" + f.type + "] in document with id '" + id + "'");
                }
            }
        }
    }

    /** The values at a dotted path of a source, arrays flattened. */
    static List<JsonNode> values(JsonNode source, String path) {
        List<JsonNode> cur = new ArrayList<>();
        cur.add(source);
        for (String part : path.split("\\.")) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode n : cur) {
                JsonNode c = n.get(part);
                if (c != null) {
                    addFlat(c, next);
                }
            }
            cur = next;
        }
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode n : cur) {
            if (!n.isNull()) {
                out.add(n);
            }
        }
        return out;
    }

    private static void addFlat(JsonNode n, List<JsonNode> out) {
        if (n.isArray()) {
            for (JsonNode x : n) {
                addFlat(x, out);
            }
        } else {
            out.add(n);
        }
    }

    static BigDecimal number(JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isNumber()) {
            return v.decimalValue();
        }
        try {
            return new BigDecimal(v.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<String, Integer> tf(Doc d, FieldDef f) {
        Map<String, Integer> m = d.tf.get(f.path);
        if (m == null) {
            m = new HashMap<>();
            int n = 0;
            StringBuilder flat = new StringBuilder();
            for (JsonNode v : values(d.source, f.sourcePath)) {
                for (String t : EsAnalyzer.analyze(f.analyzer, v.asText())) {
                    m.merge(t, 1, Integer::sum);
                    n++;
                }
                flat.append(normalize(v.asText())).append('\u0000');
            }
            d.tf.put(f.path, m);
            d.len.put(f.path, n);
            d.flat.put(f.path, flat.toString());
        }
        return m;
    }

    private FieldStats stats(Ctx c, FieldDef f) {
        FieldStats s = c.stats.get(f.path);
        if (s == null) {
            s = new FieldStats();
            long total = 0;
            for (Doc d : docs.values()) {
                tf(d, f);
                int n = d.len.get(f.path);
                if (n > 0) {
                    s.docCount++;
                    total += n;
                }
            }
            s.avgLen = s.docCount == 0 ? 1 : (double) total / s.docCount;
            c.stats.put(f.path, s);
        }
        return s;
    }

    private double bm25(Ctx c, FieldDef f, Doc d, String term) {
        Integer tf = tf(d, f).get(term);
        if (tf == null) {
            return 0;
        }
        FieldStats s = stats(c, f);
        Integer df = s.df.get(term);
        if (df == null) {
            int n = 0;
            for (Doc x : docs.values()) {
                if (tf(x, f).containsKey(term)) {
                    n++;
                }
            }
            df = n;
            s.df.put(term, df);
        }
        double idf = Math.log(1 + (s.docCount - df + 0.5) / (df + 0.5));
        double norm = K1 * (1 - B + B * d.len.get(f.path) / s.avgLen);
        return idf * tf / (tf + norm);
    }

    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder();
        String lower = s.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); ) {
            int cp = lower.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp)) {
                sb.appendCodePoint(cp);
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- queries

    /** The score of a document under a query, or null when it does not match. */
    Double eval(JsonNode q, Doc d, Ctx c) {
        if (q == null || q.isNull()) {
            return 1.0;
        }
        if (!q.isObject() || q.size() != 1) {
            throw new EsError(400, "parsing_exception", "a query must be an object with one query type: " + q);
        }
        String kind = q.fieldNames().next();
        JsonNode body = q.get(kind);
        switch (kind) {
            case "match_all":
                return boost(body);
            case "match_none":
                return null;
            case "bool":
                return bool(body, d, c);
            case "constant_score":
                return eval(body.get("filter"), d, c) == null ? null : boost(body);
            case "match":
                return match(body, d, c, false);
            case "match_phrase":
                return match(body, d, c, true);
            case "multi_match":
                return multiMatch(body, d, c);
            case "term":
            case "prefix":
                return term(kind, body, d);
            case "terms":
                return terms(body, d);
            case "range":
                return range(body, d);
            case "ids":
                for (JsonNode v : body.path("values")) {
                    if (d.id.equals(v.asText())) {
                        return boost(body);
                    }
                }
                return null;
            case "type":
                return d.type.equals(body.path("value").asText()) ? boost(body) : null;
            case "exists":
                FieldDef ef = field(body.path("field").asText());
                return ef != null && !values(d.source, ef.sourcePath).isEmpty() ? boost(body) : null;
            default:
                throw new EsError(400, "parsing_exception", "unknown query [" + kind + "]");
        }
    }

    private static double boost(JsonNode body) {
        return body != null && body.has("boost") ? body.get("boost").asDouble() : 1.0;
    }

    private static List<JsonNode> clauses(JsonNode n) {
        List<JsonNode> out = new ArrayList<>();
        if (n == null || n.isNull()) {
            return out;
        }
        if (n.isArray()) {
            n.forEach(out::add);
        } else {
            out.add(n);
        }
        return out;
    }

    private Double bool(JsonNode body, Doc d, Ctx c) {
        List<JsonNode> must = clauses(body.get("must"));
        List<JsonNode> filter = clauses(body.get("filter"));
        List<JsonNode> should = clauses(body.get("should"));
        List<JsonNode> mustNot = clauses(body.get("must_not"));
        double score = 0;
        for (JsonNode m : must) {
            Double s = eval(m, d, c);
            if (s == null) {
                return null;
            }
            score += s;
        }
        for (JsonNode f : filter) {
            if (eval(f, d, c) == null) {
                return null;
            }
        }
        for (JsonNode n : mustNot) {
            if (eval(n, d, c) != null) {
                return null;
            }
        }
        int min = must.isEmpty() && filter.isEmpty() && !should.isEmpty() ? 1 : 0;
        if (body.has("minimum_should_match")) {
            min = minimumShouldMatch(body.get("minimum_should_match").asText(), should.size());
        }
        int matched = 0;
        for (JsonNode s : should) {
            Double r = eval(s, d, c);
            if (r != null) {
                matched++;
                score += r;
            }
        }
        if (matched < min) {
            return null;
        }
        if (must.isEmpty() && filter.isEmpty() && should.isEmpty() && mustNot.isEmpty()) {
            score = 1.0;
        }
        return score * boost(body);
    }

    private static int minimumShouldMatch(String spec, int n) {
        String s = spec.trim();
        int v;
        if (s.endsWith("%")) {
            int pct = Integer.parseInt(s.substring(0, s.length() - 1).trim());
            v = (int) Math.floor(Math.abs(pct) * n / 100.0);
            v = pct < 0 ? n - v : v;
        } else {
            v = Integer.parseInt(s);
            v = v < 0 ? n + v : v;
        }
        return Math.max(0, Math.min(v, n));
    }

    /** {field: "text"} or {field: {query, operator, minimum_should_match, boost}}. */
    private Double match(JsonNode body, Doc d, Ctx c, boolean phrase) {
        Map.Entry<String, JsonNode> e = fieldEntry(body);
        JsonNode spec = e.getValue();
        JsonNode query = spec.isObject() ? spec.get("query") : spec;
        if (query == null) {
            throw new EsError(400, "parsing_exception", "[match] requires query value");
        }
        Double s = matchField(e.getKey(), query.asText(), spec.isObject() ? spec : null, d, c, phrase);
        return s == null ? null : s * (spec.isObject() ? boost(spec) : 1.0);
    }

    private Double matchField(String fieldName, String query, JsonNode opts, Doc d, Ctx c, boolean phrase) {
        FieldDef f = field(fieldName);
        if (f == null) {
            return null;
        }
        if (!f.isText()) {
            for (JsonNode v : values(d.source, f.sourcePath)) {
                if (equal(f, v, query)) {
                    return 1.0;
                }
            }
            return null;
        }
        String analyzer = opts != null && opts.has("analyzer") ? opts.get("analyzer").asText() : f.searchAnalyzer;
        List<String> terms = new ArrayList<>(new LinkedHashSet<>(EsAnalyzer.analyze(analyzer, query)));
        if (terms.isEmpty()) {
            return null;
        }
        Map<String, Integer> tf = tf(d, f);
        int present = 0;
        double score = 0;
        for (String t : terms) {
            if (tf.containsKey(t)) {
                present++;
                score += bm25(c, f, d, t);
            }
        }
        if (phrase) {
            String needle = normalize(query);
            return present == terms.size() && d.flat.get(f.path).contains(needle) ? score : null;
        }
        boolean and = opts != null && "and".equalsIgnoreCase(opts.path("operator").asText("or"));
        int min = and ? terms.size() : 1;
        if (!and && opts != null && opts.has("minimum_should_match")) {
            min = Math.max(1, minimumShouldMatch(opts.get("minimum_should_match").asText(), terms.size()));
        }
        return present >= min ? score : null;
    }

    private Double multiMatch(JsonNode body, Doc d, Ctx c) {
        String query = body.path("query").asText(null);
        if (query == null) {
            throw new EsError(400, "parsing_exception", "[multi_match] requires query value");
        }
        List<String[]> targets = new ArrayList<>();
        JsonNode fs = body.get("fields");
        List<String> patterns = new ArrayList<>();
        if (fs == null || fs.size() == 0) {
            patterns.add("*");
        } else {
            fs.forEach(x -> patterns.add(x.asText()));
        }
        for (String p : patterns) {
            String[] pb = p.split("\\^");
            for (FieldDef f : fields.values()) {
                if (glob(pb[0], f.path) && (f.isText() || !pb[0].contains("*"))) {
                    targets.add(new String[]{f.path, pb.length > 1 ? pb[1] : "1"});
                }
            }
        }
        String type = body.path("type").asText("best_fields");
        boolean phrase = type.startsWith("phrase");
        double best = 0;
        double sum = 0;
        boolean any = false;
        for (String[] t : targets) {
            Double s = matchField(t[0], query, body, d, c, phrase);
            if (s != null) {
                s *= Double.parseDouble(t[1]);
                any = true;
                best = Math.max(best, s);
                sum += s;
            }
        }
        if (!any) {
            return null;
        }
        double tie = body.path("tie_breaker").asDouble(0);
        double score = "most_fields".equals(type) || "cross_fields".equals(type) ? sum : best + tie * (sum - best);
        return score * boost(body);
    }

    private static Map.Entry<String, JsonNode> fieldEntry(JsonNode body) {
        for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!"boost".equals(e.getKey()) && !"_name".equals(e.getKey())) {
                return e;
            }
        }
        throw new EsError(400, "parsing_exception", "query has no field: " + body);
    }

    private Double term(String kind, JsonNode body, Doc d) {
        Map.Entry<String, JsonNode> e = fieldEntry(body);
        JsonNode spec = e.getValue();
        JsonNode value = spec.isObject() ? spec.get("value") : spec;
        double b = spec.isObject() ? boost(spec) : 1.0;
        boolean prefix = "prefix".equals(kind);
        return matchesValue(e.getKey(), value, d, prefix) ? b : null;
    }

    private Double terms(JsonNode body, Doc d) {
        Map.Entry<String, JsonNode> e = fieldEntry(body);
        for (JsonNode v : clauses(e.getValue())) {
            if (matchesValue(e.getKey(), v, d, false)) {
                return boost(body);
            }
        }
        return null;
    }

    private boolean matchesValue(String fieldName, JsonNode value, Doc d, boolean prefix) {
        if (value == null) {
            return false;
        }
        if ("_id".equals(fieldName)) {
            return prefix ? d.id.startsWith(value.asText()) : d.id.equals(value.asText());
        }
        FieldDef f = field(fieldName);
        if (f == null) {
            return false;
        }
        if (f.isText()) {
            for (String t : tf(d, f).keySet()) {
                if (prefix ? t.startsWith(value.asText()) : t.equals(value.asText())) {
                    return true;
                }
            }
            return false;
        }
        for (JsonNode v : values(d.source, f.sourcePath)) {
            if (prefix ? v.asText().startsWith(value.asText()) : equal(f, v, value.asText())) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(FieldDef f, JsonNode stored, String query) {
        if (f.isNumeric()) {
            BigDecimal a = number(stored);
            BigDecimal b = number(EsIndex.JSON.getNodeFactory().textNode(query));
            return a != null && b != null && a.compareTo(b) == 0;
        }
        if ("boolean".equals(f.type)) {
            return stored.asText().equalsIgnoreCase(query);
        }
        return stored.asText().equals(query);
    }

    private Double range(JsonNode body, Doc d) {
        Map.Entry<String, JsonNode> e = fieldEntry(body);
        FieldDef f = field(e.getKey());
        if (f == null) {
            return null;
        }
        JsonNode r = e.getValue();
        JsonNode lo = r.has("gte") ? r.get("gte") : r.has("gt") ? r.get("gt") : r.get("from");
        JsonNode hi = r.has("lte") ? r.get("lte") : r.has("lt") ? r.get("lt") : r.get("to");
        boolean loIncl = r.has("gte") || !r.has("gt") && r.path("include_lower").asBoolean(true);
        boolean hiIncl = r.has("lte") || !r.has("lt") && r.path("include_upper").asBoolean(true);
        for (JsonNode v : values(d.source, f.sourcePath)) {
            if ((lo == null || lo.isNull() || cmp(f, v, lo) > 0 || loIncl && cmp(f, v, lo) == 0)
                    && (hi == null || hi.isNull() || cmp(f, v, hi) < 0 || hiIncl && cmp(f, v, hi) == 0)) {
                return boost(r);
            }
        }
        return null;
    }

    private static int cmp(FieldDef f, JsonNode a, JsonNode b) {
        if (f.isNumeric()) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x == null || y == null) {
                throw new EsError(400, "number_format_exception", "For input string: \"" + (x == null ? a : b).asText() + "\"");
            }
            return x.compareTo(y);
        }
        return a.asText().compareTo(b.asText());
    }

    static boolean glob(String pattern, String s) {
        if (!pattern.contains("*")) {
            return pattern.equals(s);
        }
        StringBuilder re = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append(".*");
            }
            re.append(Pattern.quote(parts[i]));
        }
        return s.matches(re.toString());
    }

    // ---------------------------------------------------------------- sort values

    /** The value a document sorts by on a field (min for ascending, max for descending), or null when it has none. */
    Object sortValue(Doc d, String fieldName, boolean asc, String unmappedType) {
        FieldDef f = field(fieldName);
        if (f == null) {
            if (unmappedType == null) {
                throw new EsError(400, "query_shard_exception", "No mapping found for [" + fieldName + "] in order to sort on", name);
            }
            return null;
        }
        if (f.isText()) {
            throw new EsError(400, "illegal_argument_exception", "Text fields are not optimised for operations that require "
                    + "per-document field data like aggregations and sorting, so these operations are disabled by default. "
                    + "Please use a keyword field instead. Alternatively, set fielddata=true on [" + fieldName + "]");
        }
        Object best = null;
        for (JsonNode v : values(d.source, f.sourcePath)) {
            Object x = f.isNumeric() ? number(v) : v.asText();
            if (x == null) {
                continue;
            }
            if (best == null || compare(x, best) * (asc ? 1 : -1) < 0) {
                best = x;
            }
        }
        return best;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }
}
