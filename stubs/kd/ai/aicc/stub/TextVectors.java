// Stand-in of the model gateway service (ai/aicc AiccService, outside this code): embeddings and rerank scores computed from the words of the texts.
package kd.ai.aicc.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Text features: latin words and numbers (lower-cased), and for runs of Chinese (or other non-latin
 * letters) each character and each pair of neighbouring characters. Texts that share words share
 * features, so their vectors are near and their rerank scores high.
 */
final class TextVectors {

    private TextVectors() {
    }

    /** Feature counts of a text, in order of first appearance. */
    static Map<String, Integer> features(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (text == null) {
            return counts;
        }
        StringBuilder word = new StringBuilder();
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            boolean latin = cp < 0x2E80 && Character.isLetterOrDigit(cp);
            boolean wide = cp >= 0x2E80 && Character.isLetterOrDigit(cp);
            if (latin) {
                flushRun(run, counts);
                word.appendCodePoint(Character.toLowerCase(cp));
            } else if (wide) {
                flushWord(word, counts);
                run.appendCodePoint(cp);
            } else {
                flushWord(word, counts);
                flushRun(run, counts);
            }
        }
        flushWord(word, counts);
        flushRun(run, counts);
        return counts;
    }

    private static void flushWord(StringBuilder word, Map<String, Integer> counts) {
        if (word.length() > 0) {
            counts.merge(word.toString(), 1, Integer::sum);
            word.setLength(0);
        }
    }

    private static void flushRun(StringBuilder run, Map<String, Integer> counts) {
        if (run.length() == 0) {
            return;
        }
        int[] cps = run.codePoints().toArray();
        for (int k = 0; k < cps.length; k++) {
            counts.merge(new String(cps, k, 1), 1, Integer::sum);
            if (k + 1 < cps.length) {
                counts.merge(new String(cps, k, 2), 1, Integer::sum);
            }
        }
        run.setLength(0);
    }

    /** Tokens a text counts for in usage: latin words plus single wide characters. */
    static int tokenCount(String text) {
        int n = 0;
        for (Map.Entry<String, Integer> e : features(text).entrySet()) {
            if (e.getKey().codePointCount(0, e.getKey().length()) != 2 || e.getKey().codePointAt(0) < 0x2E80) {
                n += e.getValue();
            }
        }
        return n;
    }

    /** The features hashed into dimension buckets (square-root damped counts), scaled to length 1. */
    static float[] embed(String text, int dimension) {
        // The vector here is built from hashed word and character counts, so only texts that share
        // words come out near in this stub, unlike a real embedding model, which also places texts
        // of like meaning but different words near each other.
        double[] v = new double[dimension];
        Map<String, Integer> counts = features(text);
        if (counts.isEmpty()) {
            counts.put(text == null ? "" : text, 1);
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            v[bucket(e.getKey(), dimension)] += Math.sqrt(e.getValue());
        }
        double norm = 0;
        for (double x : v) {
            norm += x * x;
        }
        norm = Math.sqrt(norm);
        float[] out = new float[dimension];
        for (int k = 0; k < dimension; k++) {
            out[k] = (float) (Math.round(v[k] / norm * 1e6) / 1e6);
        }
        return out;
    }

    /** FNV-1a of the UTF-8 bytes, folded into [0, dimension). */
    private static int bucket(String feature, int dimension) {
        int h = 0x811C9DC5;
        for (byte b : feature.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xFF);
            h *= 0x01000193;
        }
        return (int) ((h & 0xFFFFFFFFL) % dimension);
    }

    /** Cosine of the two texts' feature counts: 0 when they share nothing, 1 for the same words. */
    static float score(String query, String document) {
        // The score is bag-of-words cosine, so in this stub a document with no word in common with
        // the query always scores 0, unlike a real rerank model, which can still rate such a
        // document as relevant by meaning.
        Map<String, Integer> q = features(query);
        Map<String, Integer> d = features(document);
        double dot = 0;
        for (Map.Entry<String, Integer> e : q.entrySet()) {
            Integer c = d.get(e.getKey());
            if (c != null) {
                dot += e.getValue() * (double) c;
            }
        }
        if (dot == 0) {
            return 0f;
        }
        return (float) (Math.round(dot / (norm(q) * norm(d)) * 1e6) / 1e6);
    }

    private static double norm(Map<String, Integer> counts) {
        double s = 0;
        for (int c : counts.values()) {
            s += (double) c * c;
        }
        return Math.sqrt(s);
    }

    // ---- reply shapes ----

    /** Embedding reply: TEI body {"inputs":[...]} gets a bare [[...],...]; {"input":[...]} the OpenAI-like list with usage. */
    static String embeddingReply(JSONObject body, String model, int dimension) {
        boolean tei = body.containsKey("inputs");
        List<String> texts = texts(tei ? body.get("inputs") : body.get("input"));
        if (tei) {
            JSONArray out = new JSONArray();
            for (String t : texts) {
                out.add(embed(t, dimension));
            }
            return out.toJSONString();
        }
        JSONArray data = new JSONArray();
        int tokens = 0;
        for (int i = 0; i < texts.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.put("object", "embedding");
            item.put("index", i);
            item.put("embedding", embed(texts.get(i), dimension));
            data.add(item);
            tokens += tokenCount(texts.get(i));
        }
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        JSONObject reply = new JSONObject(true);
        reply.put("object", "list");
        reply.put("model", model);
        reply.put("data", data);
        reply.put("usage", usage);
        return reply.toJSONString();
    }

    private static List<String> texts(Object input) {
        List<String> texts = new ArrayList<>();
        if (input instanceof JSONArray) {
            for (Object o : (JSONArray) input) {
                texts.add(o == null ? "" : String.valueOf(o));
            }
        } else if (input != null) {
            texts.add(String.valueOf(input));
        }
        return texts;
    }

    /**
     * Rerank reply by body shape: {"query","documents",top_n?} -> {"results":[{index,document,relevance_score}]} best first;
     * {"datas":[{query,content}]} -> {"data":{"scores":[...]}} in input order; {"query","texts"} (TEI) -> [{index,score}] best first.
     */
    static String rerankReply(JSONObject body, String taskId) {
        if (body.containsKey("datas")) {
            JSONArray scores = new JSONArray();
            for (Object o : body.getJSONArray("datas")) {
                JSONObject pair = (JSONObject) o;
                scores.add(score(pair.getString("query"), pair.getString("content")));
            }
            JSONObject data = new JSONObject(true);
            data.put("scores", scores);
            JSONObject reply = new JSONObject(true);
            reply.put("data", data);
            reply.put("request_id", taskId);
            return reply.toJSONString();
        }
        String query = body.getString("query");
        boolean tei = body.containsKey("texts");
        List<String> docs = texts(tei ? body.get("texts") : body.get("documents"));
        List<JSONObject> ranked = new ArrayList<>(docs.size());
        for (int i = 0; i < docs.size(); i++) {
            JSONObject r = new JSONObject(true);
            r.put("index", i);
            if (tei) {
                r.put("score", score(query, docs.get(i)));
            } else {
                r.put("document", docs.get(i));
                r.put("relevance_score", score(query, docs.get(i)));
            }
            ranked.add(r);
        }
        String key = tei ? "score" : "relevance_score";
        ranked.sort(Comparator.comparing((JSONObject r) -> r.getFloat(key)).reversed()
                .thenComparing(r -> r.getInteger("index")));
        if (tei) {
            return new JSONArray(new ArrayList<>(ranked)).toJSONString();
        }
        Integer topN = body.getInteger("top_n");
        if (topN != null && topN > 0 && topN < ranked.size()) {
            ranked = ranked.subList(0, topN);
        }
        int tokens = tokenCount(query);
        for (String d : docs) {
            tokens += tokenCount(d);
        }
        JSONObject usage = new JSONObject(true);
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        JSONObject reply = new JSONObject(true);
        reply.put("id", taskId);
        reply.put("object", "reranker.list");
        reply.put("results", new JSONArray(new ArrayList<>(ranked)));
        reply.put("usage", usage);
        return reply.toJSONString();
    }
}
