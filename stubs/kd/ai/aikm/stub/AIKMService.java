// Stand-in of the knowledge management service (ai/aikm AIKMService, another application of the product, outside this
// code): retrieval over its own small knowledge set (stubs/aikm/knowledge.json: question-answer pairs and text chunks of a
// few knowledge bases) by the share of the query's words a chunk holds; no vectors, no rerank model.
package kd.ai.aikm.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.webapi.DocText;

/**
 * Search modes: Q_ONLY and Q_CONTENT_ONLY match the questions of question-answer chunks, QA_ONLY their questions and
 * answers, TEXT_QA (or none) every chunk. A hit's score is the share of the query's words found in the chunk; hits below
 * the threshold are left out, the best topK (all when topK <= 0) come back best first.
 */
public class AIKMService {
    private static volatile JSONArray chunks;

    /** Raw hits: {chunkId, knowledgeId, group, score, order, chunk: {type, content, Q, A}}. */
    public List<Map<String, Object>> retrieval(String query, List<Object> knowledgeIds, String searchMode, int topK,
                                               float threshold, boolean rerank, String rerankNumber) {
        Map<Long, Collection<?>> scope = new HashMap<>();
        if (knowledgeIds != null) {
            for (Object id : knowledgeIds) {
                scope.put(Long.valueOf(String.valueOf(id)), null);
            }
        }
        // rerank and rerankNumber are never read in this stub, so asking for a rerank changes
        // neither the scores nor the order of the hits, unlike the knowledge management service,
        // which reorders its hits with a rerank model when asked.
        return search(query, scope, searchMode, topK, threshold);
    }

    /** As retrieval over repos [{k: knowledge id, g: group numbers (optional)}]. */
    public List<Map<String, Object>> retrievalWithGroups(String query, List<Map<String, Object>> repoList, String searchMode,
                                                         int topK, float threshold, boolean rerank, String rerankNumber) {
        Map<Long, Collection<?>> scope = new HashMap<>();
        if (repoList != null) {
            for (Map<String, Object> repo : repoList) {
                Object g = repo.get("g");
                Collection<?> groups = g instanceof Object[] ? java.util.Arrays.asList((Object[]) g)
                        : g instanceof Collection ? (Collection<?>) g : null;
                scope.put(Long.valueOf(String.valueOf(repo.get("k"))), groups);
            }
        }
        return search(query, scope, searchMode, topK, threshold);
    }

    /** {results: [{chunkId, knowledgeId, order, score, chunk}]}: chunk is the text, or a question-answer pair as JSON {Q, A}. */
    public Map<String, Object> convertToKMSearchResults(List<Object> vectorResults, String searchMode) {
        List<Map<String, Object>> results = new ArrayList<>();
        if (vectorResults != null) {
            for (Object o : vectorResults) {
                JSONObject hit = JSON.parseObject(JSON.toJSONString(o));
                JSONObject chunk = hit.getJSONObject("chunk");
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("chunkId", hit.getLong("chunkId"));
                r.put("knowledgeId", hit.getLong("knowledgeId"));
                r.put("order", hit.getInteger("order"));
                r.put("score", hit.getFloat("score"));
                if (chunk != null && "QA".equals(chunk.getString("type"))) {
                    JSONObject qa = new JSONObject(true);
                    qa.put("Q", chunk.getString("Q"));
                    qa.put("A", chunk.getString("A"));
                    r.put("chunk", qa.toJSONString());
                } else {
                    r.put("chunk", chunk == null ? null : chunk.getString("content"));
                }
                results.add(r);
            }
        }
        Map<String, Object> res = new HashMap<>();
        res.put("results", results);
        return res;
    }

    private static List<Map<String, Object>> search(String query, Map<Long, Collection<?>> scope, String searchMode,
                                                    int topK, float threshold) {
        Set<String> q = DocText.words(query);
        String mode = searchMode == null ? "TEXT_QA" : searchMode;
        List<Map<String, Object>> hits = new ArrayList<>();
        if (q.isEmpty()) {
            return hits;
        }
        for (Object o : chunks()) {
            JSONObject c = (JSONObject) o;
            Long kid = c.getLong("knowledgeId");
            if (!scope.containsKey(kid) || (scope.get(kid) != null && !scope.get(kid).contains(c.getString("group")))) {
                continue;
            }
            boolean qa = "QA".equals(c.getString("type"));
            String text;
            if ("Q_ONLY".equals(mode) || "Q_CONTENT_ONLY".equals(mode)) {
                text = qa ? c.getString("Q") : null;
            } else if ("QA_ONLY".equals(mode)) {
                text = qa ? c.getString("Q") + "\n" + c.getString("A") : null;
            } else {
                text = qa ? c.getString("Q") + "\n" + c.getString("A") : c.getString("content");
            }
            if (text == null) {
                continue;
            }
            Set<String> words = DocText.words(text);
            int shared = 0;
            for (String w : q) {
                shared += words.contains(w) ? 1 : 0;
            }
            float score = (float) shared / q.size();
            if (shared == 0 || score < threshold) {
                continue;
            }
            Map<String, Object> chunk = new LinkedHashMap<>();
            chunk.put("type", c.getString("type"));
            chunk.put("content", qa ? c.getString("Q") + "\n" + c.getString("A") : c.getString("content"));
            if (qa) {
                chunk.put("Q", c.getString("Q"));
                chunk.put("A", c.getString("A"));
            }
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("chunkId", c.getLong("chunkId"));
            hit.put("knowledgeId", kid);
            hit.put("group", c.getString("group"));
            hit.put("score", score);
            hit.put("chunk", chunk);
            hits.add(hit);
        }
        hits.sort((a, b) -> Float.compare((Float) b.get("score"), (Float) a.get("score")));
        if (topK > 0 && hits.size() > topK) {
            hits = new ArrayList<>(hits.subList(0, topK));
        }
        for (int i = 0; i < hits.size(); i++) {
            hits.get(i).put("order", i + 1);
        }
        return hits;
    }

    private static JSONArray chunks() {
        if (chunks == null) {
            try (InputStream in = AIKMService.class.getClassLoader().getResourceAsStream("aikm/knowledge.json")) {
                if (in == null) {
                    throw new IllegalStateException("aikm/knowledge.json is not on the classpath");
                }
                chunks = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("aikm/knowledge.json cannot be read: " + e, e);
            }
        }
        return chunks;
    }
}
