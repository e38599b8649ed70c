/*
 * Runs a knowledge-base search for an agent request. An optional license check comes first, and
 * whether it applies is decided from the chat session's cached context. Each listed repository is
 * then embedded and searched on its own, and the hits are joined in repository order. The list is
 * cut to the requested top count and returned as a JSON array under "chunkList". A failed license
 * check returns a failure result instead of throwing, while exceptions raised by a repository
 * search are not caught here and reach the caller.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RetrievalService {
    private static final Log logger = LogFactory.getLog(RetrievalService.class);

    public static BaseResult retrieval(Retrieval retrieval, String chatSessionId) {
        logger.info(String.format("知识库检索Request:%s", JSONObject.toJSONString(retrieval)));
        List<Long> repoIdList = retrieval.getRepoIdList();
        // The context is looked up by session id only to decide whether the license check applies
        // to this call.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (Context.needCheckLicense(context)) {
            try {
                 GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            }catch (KDBizException e){
                logger.error(e.getMessage(), e);
                // A license failure ends the call early with the error code's message, before any
                // repository is searched.
                return BaseResult.fail(e.getErrorCode().getMessage());
            }
        }
        final String text = retrieval.getText();
        final int top = retrieval.getTop();
        List<Chunk> chunks = new ArrayList<>();
        // A null or empty id list skips searching entirely and yields an empty "chunkList" array.
        if (repoIdList != null && !repoIdList.isEmpty()) {
            repoIdList.stream().forEach(new Consumer<Long>() {
                @Override
                public void accept(Long repoId) {
                    // Repositories whose info lookup returns null are skipped without a log line.
                    // Each found repository is searched with its own embedding model and vector
                    // metric, so repositories built with different models can be mixed in one
                    // request.
                    RepoVO repoInfo = RepoService.getRepoInfo(repoId);
                    if (repoInfo != null) {
                        LLM embeddingModel = repoInfo.getLlm();
                        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
                        List<Long> repos = Collections.singletonList(repoId);
                        List<Chunk> list = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).search(repos, text);
                        logger.info(String.format("从知识库{%s}中共检索到{%s}个文本块", repoId, list.size()));
                        // Hits are appended per repository and never re-ranked across
                        // repositories, so the later cut favours repositories that come earlier in
                        // the id list.
                        chunks.addAll(list);
                    }
                }
            });
        }
        List<Chunk> resChunks;
        // Example: with top 5 and two repositories returning 4 and 3 chunks, the result is all 4
        // from the first and the first chunk from the second. subList returns a view over chunks,
        // not a copy.
        if (chunks.size() <= top) {
            resChunks = chunks;
        } else {
            resChunks = chunks.subList(0, top);
        }
        logger.info(String.format("知识库检索Response:%s", JSONObject.toJSONString(resChunks)));
        JSONObject dataJo = new JSONObject();
        dataJo.put("chunkList", handlerResult(resChunks));
        return new BaseResult(dataJo);
    }

    /**
     * Copies only the id, repository, file, page, order and text fields of each chunk into a JSON
     * object. A null or empty list gives an empty array.
     */
    private static JSONArray handlerResult(List<Chunk> resChunks) {
        JSONArray res = new JSONArray();
        if (resChunks != null && !resChunks.isEmpty()) {
            for (Chunk chunk : resChunks) {
                JSONObject ck = new JSONObject();
                ck.put("id", chunk.getId());
                ck.put("repositoryId", chunk.getRepositoryId());
                ck.put("fileId", chunk.getFileId());
                ck.put("page", chunk.getPage());
                ck.put("order", chunk.getOrder());
                ck.put("chunk", chunk.getChunk());
                res.add(ck);
            }
        }
        return res;
    }
}
