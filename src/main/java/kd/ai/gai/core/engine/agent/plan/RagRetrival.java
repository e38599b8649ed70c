/*
 * Retrieves knowledge text for a query in two ways. retrive calls the knowledge-management
 * retrieval service through the dispatch helper and returns the matched chunk texts. addChunkId
 * runs a vector search with the embedding service of the first repository and returns Chunk
 * objects, which chunkList2LLMList turns into items for the model. The methods share no state; the
 * constants name the remote service and its search modes.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class RagRetrival {
    private static final Log log = LogFactory.getLog(RagRetrival.class);

    /**
     * Cloud, app, service and method names used together to address the remote retrieval call.
     */
    public static final String AI_CLOUD_ID = "ai";
    public static final String KM_APP_ID = "aikm";
    public static final String KM_SERVICE_NAME = "AIKMService";
    public static final String KM_RETRIEVAL_METHOD_NAME = "retrieval";

    /**
     * Search mode values sent as searchMode: retrive tries QA_ONLY first and falls back to
     * TEXT_QA.
     */
    public static final String TEXT_QA = "TEXT_QA";
    public static final String Q = "Q_ONLY";
    public static final String QA = "QA_ONLY";

    public List<String> retrive(List<Long> repoIdList, String userInput, int useKnowledgeTopK) {
        List<String> results = new ArrayList<>(16);

        // Insertion order matters, because the values are sent as positional arguments: query,
        // ids, mode, topK, threshold, rerank and rerank number must stay in this order. Putting an
        // existing key again keeps its position.
        Map<String, Object> maps = new LinkedHashMap<>(16);
        maps.put("query", userInput);
        maps.put("knowledgeIds", repoIdList);
        maps.put("searchMode", QA);
        maps.put("topK", useKnowledgeTopK);
        maps.put("threshold", 0.75f);
        maps.put("rerank", false);
        maps.put("rerankNumber", null);

        //* 调用KM接口
        List<Object> vectorResult = (List<Object>) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID,
                KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, maps.values().toArray());
        //无结果时改用TEXT_QA并取消最低分限制重新检索
        if (vectorResult == null || vectorResult.size() == 0) {
            // When the first search finds nothing, the call is repeated in TEXT_QA mode with
            // threshold 0 so any match is kept. A null result from the retry becomes an empty
            // list.
            maps.put("searchMode", TEXT_QA);
            maps.put("threshold", 0f);
            vectorResult = (List<Object>) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, maps.values().toArray());
        }
        if (vectorResult == null) {
            vectorResult = new ArrayList<>();
        }

        log.info("<通用知识库>知识库检索调用微服务,vectorResult:[{}]", vectorResult.toString());
        try {
            // Each result is round-tripped through JSON so chunk.content can be read whatever its
            // runtime type. Results without a chunk are skipped, and any failure is logged with
            // the call parameters and rethrown as a business error.
            for (Object result : vectorResult) {
                JSONObject vector = JSON.parseObject(JSONObject.toJSONString(result));
                JSONObject chunk = vector.getJSONObject("chunk");
                if (chunk != null) {
                    results.add(chunk.getString("content"));
                }
            }
        } catch (Exception e) {
            log.error("<通用知识库>知识库检索调用微服务,KM服务返回结果处理异常,query:[{}],repoIdList:[{}],searchMode:[{}],topK:[{}],similarity:[{}]",
                    userInput, repoIdList, maps.get("searchMode"), maps.get("topK"), maps.get("threshold"), e);
            throw new KDBizException("KM服务返回结果处理异常");
        }

        return results;
    }

    /**
     * 进行向量搜索获取上下文信息，如果topK小于等于零则不对搜索到的结果在此处进行限制；否则取搜索结果的top k（最多20）
     *
     * @param repoIdList         提示中使用的知识库id清单
     * @param userInput          用户输入原文
     * @param useKnowledgeTopK   期望映收的上下文信息数量
     * @return List<Chunk> 含有chunkid的上下文
     */
    public List<Chunk> addChunkId(List<Long> repoIdList, String userInput, int useKnowledgeTopK) {
        List<Chunk> chunkList = new ArrayList<>();

        log.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        // Null or empty repo ids, or empty input, skip the search and return an empty list.
        if (repoIdList != null && !repoIdList.isEmpty() && !StringUtils.isEmpty(userInput)) {

            // All repositories are searched with the embedding model and metric type of the first
            // one.
            RepoVO repoInfo = RepoService.queryRepoMainInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
            if (useKnowledgeTopK <= 0) { // 非正数时，不对后台的检索结果进行top k限制。
                chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput);
            } else {
                // For example, topK 30 is capped to 20, topK 5 is used as is, and 0 or -1 calls
                // the search without a limit.
                if (useKnowledgeTopK > 20) {
                    chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, 20);
                } else {
                    chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repoIdList, userInput, useKnowledgeTopK);
                }
            }

            log.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));
        }
        return chunkList;
    }

    /**
     * 分段列表转提供LLM的分段列表
     *
     * @param chunkList 分段列表
     * @return 提供LLM的分段列表
     */
    public List<Chunks4LLMItem> chunkList2LLMList(List<Chunk> chunkList) {
        // Keeps the input order, taking each chunk's id and text; a null list throws
        // NullPointerException on size().
        List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());
        for (Chunk chunk : chunkList) {
            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(chunk.getId(), chunk.getChunk());
            resultList.add(chunks4LLMItem);
        }
        return resultList;
    }
}
