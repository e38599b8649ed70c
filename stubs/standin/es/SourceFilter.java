// Stand-in of an Elasticsearch 7.10 server (outside this code): source filtering of hits ("_source": false, a field list,
// or {"includes": [...], "excludes": [...]}, with * wildcards).
package standin.es;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class SourceFilter {
    private SourceFilter() {
    }

    /** The source to return for a hit, or null when none is to be returned. */
    static JsonNode apply(ObjectNode source, JsonNode spec) {
        if (spec == null || spec.isNull() || spec.isBoolean() && spec.asBoolean()) {
            return source;
        }
        if (spec.isBoolean()) {
            return null;
        }
        List<String> includes = new ArrayList<>();
        List<String> excludes = new ArrayList<>();
        if (spec.isTextual()) {
            includes.add(spec.asText());
        } else if (spec.isArray()) {
            spec.forEach(x -> includes.add(x.asText()));
        } else {
            add(spec.has("includes") ? spec.get("includes") : spec.get("include"), includes);
            add(spec.has("excludes") ? spec.get("excludes") : spec.get("exclude"), excludes);
        }
        if (includes.isEmpty() && excludes.isEmpty()) {
            return source;
        }
        return filter(source, "", includes, excludes);
    }

    private static void add(JsonNode n, List<String> out) {
        if (n == null) {
            return;
        }
        if (n.isArray()) {
            n.forEach(x -> out.add(x.asText()));
        } else {
            out.add(n.asText());
        }
    }

    private static ObjectNode filter(ObjectNode src, String prefix, List<String> includes, List<String> excludes) {
        ObjectNode out = EsIndex.JSON.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = src.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String path = prefix + e.getKey();
            if (matches(excludes, path)) {
                continue;
            }
            boolean included = includes.isEmpty() || matches(includes, path);
            // Only plain objects are filtered further down, so an array of objects is kept whole
            // when its own path is included and dropped otherwise, whereas Elasticsearch filters
            // the objects inside arrays as well.
            if (e.getValue().isObject()) {
                ObjectNode sub = filter((ObjectNode) e.getValue(), path + ".", included ? new ArrayList<>() : includes, excludes);
                if (included || sub.size() > 0) {
                    out.set(e.getKey(), sub);
                }
            } else if (included) {
                out.set(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** A path matches a pattern when it equals it (wildcards allowed) or lies under it. */
    private static boolean matches(List<String> patterns, String path) {
        for (String p : patterns) {
            if (EsIndex.glob(p, path) || path.startsWith(p + ".")) {
                return true;
            }
        }
        return false;
    }
}
