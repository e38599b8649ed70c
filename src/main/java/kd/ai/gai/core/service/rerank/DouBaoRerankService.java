/*
 * Reranks chunks against a query through a remote model service whose request is a list of
 * query/content pairs and whose reply is a bare list of scores. syncRerank validates the input
 * with checkParam and then builds one pair per chunk. In the same pass it fills an ordered
 * document list and a text-to-chunkId map, and then it calls the aicc syncService without
 * streaming. getResult pairs each score with the document at the same index, so it relies on
 * documentList following the request order and on the chunkMap from the same call to recover ids.
 */
package kd.ai.gai.core.service.rerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Validation limits are counted with String.length(), so they measure Java chars rather than bytes
 * or tokens.
 */
public class DouBaoRerankService extends RerankService {

    private Log logger = LogFactory.getLog(DouBaoRerankService.class);

    // query的最大长度，在ai层做一个拦截
    private int queryLimit = 1600;

    // chunk的最大数量，在ai层做一个拦截
    private int chunkListLimit = 200;

    // 每一个chunk的最大长度，在ai层做一个拦截
    private int chunklimit = 4096;

    /**
     * The result holds the validation error's code and message when a check fails. Otherwise it
     * holds the remote errorCode, message and id, plus the parsed chunks, which may be null.
     */
    @Override
    public ResultRerank syncRerank(RerankMessage rerankMessage) {
        List<RerankChunk> rerankChunks = rerankMessage.getChunkList();
        String query = rerankMessage.getInputQuery();

        // topN为0时不传top_n
        int topN = rerankMessage.getTop_n();

        // 参数校验
        ErrorCode errorCode = checkParam(rerankChunks, query, topN);
        // Any code other than "0" counts as a failed check, so invalid input is never sent to the
        // model.
        if (!"0".equals(errorCode.getCode())) {
            return new ResultRerank(errorCode.getCode(), errorCode.getMessage());
        }

        // documentList is filled in the same loop and order as dataList, which is what lets
        // getResult map score i back to chunk i.
        List<String> documentList = new ArrayList<>(rerankChunks.size());
        Map<String, List<String>> chunkMap = new HashMap<>(rerankChunks.size());
        // 拼接rerank请求的body
        List<Map<String, String>> dataList = Lists.newArrayListWithExpectedSize(rerankChunks.size());
        for (RerankChunk rerank : rerankChunks) {
            // Each pair repeats the full query, so the body grows with the query length times the
            // chunk count.
            Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(3);
            // content
            String documentText = rerank.getChunk();
            dataMap.put("query", query);
            dataMap.put("content", documentText);
            dataList.add(dataMap);

            // 拼接rerank的query入参参数
            documentList.add(documentText);
            // 拼接chunkId与chunk的map，Rerank返回只有document，需要查出返回值的chunkId
            // 防止出现chunk的相同，获取其chunkId列表，进行remove
            String chunkId = String.valueOf(rerank.getChunkId());
            // Chunks with the same text share one id list, and getResult consumes it in input
            // order.
            chunkMap.computeIfAbsent(documentText, k -> new ArrayList<>()).add(chunkId);
        }

        JSONObject modelBody = new JSONObject();
        // The pairs go under "datas", and no separate query field is sent because each pair
        // already carries it.
        modelBody.put("datas", dataList);
        // Zero means no limit was asked for, so top_n is left out of the body.
        if (topN != 0) {
            modelBody.put("top_n", topN);
        }

        // 以非流式方式调用
        String userName = RequestContext.get().getUserName();
        Map<String, String> contextMap = new HashMap<>();
        // Requests a single non-streaming reply, so the dispatched result can be read as one map.
        contextMap.put("stream", "false");
        // 远程同步调用serv服务
        logger.info("用户({})开始调用Rerank模型,参数：{}", userName, modelBody);
        long start = System.currentTimeMillis();
        // The dispatched call blocks; its untyped return is cast to a string map from which
        // result, errorCode, message and id are read.
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "syncService",
                new Object[] {contextMap, rerankMessage.getServiceNumber(), modelBody.toJSONString()});
        // The timer starts just before the dispatch, so the logged time covers only the remote
        // call.
        logger.info("调用Rerank模型同步服务执行结果 {} ，耗时 {}", JSON.toJSON(result), System.currentTimeMillis() - start);
        // Only "result" is parsed; the remote errorCode and message are passed through even when
        // parsing yields null.
        List<RerankChunk> data = getResult(documentList, chunkMap, result.get("result"));
        return new ResultRerank(result.get("errorCode"), result.get("message"), data, result.get("id"));
    }

    /**
     * 参数合法性校验
     */
    public ErrorCode checkParam(List<RerankChunk> rerankChunks, String inputQuery, int topN) {
        // Applies the same checks in the same order as the Baidu service: null list, empty query,
        // empty list, query over 1600 chars, topN over the chunk count, more than 200 chunks, then
        // each chunk empty or over 4096 chars. The first failure is logged and returned.
        if (rerankChunks == null) {
            String errorMsg = "百度Reanker模型-请求chunk列表不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (StringUtils.isEmpty(inputQuery)) {
            String errorMsg = "百度Reanker模型-请求inputQuery参数不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int chunkListSize = rerankChunks.size();
        if (chunkListSize == 0) {
            String errorMsg = "百度Reanker模型-请求chunk列表不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int queryLength = inputQuery.length();
        if (queryLength > queryLimit) {
            String errorMsg = "Reanker模型-query参数长度超出模型本身限制";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        // With 5 chunks, topN 5 passes and 6 fails; topN 0 always passes here.
        if (topN > chunkListSize) {
            String errorMsg = "Reanker模型-topK值不能超过chunk块数量：[" + chunkListSize + "]";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (chunkListSize > chunkListLimit) {
            String errorMsg = "Reanker模型-chunk块数量超出模型本身限制块数量：[" + chunkListLimit + "]";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }

        // The loop stops at the first chunk that is empty or longer than chunklimit.
        for (RerankChunk rerankChunk : rerankChunks) {
            String chunkStr = rerankChunk.getChunk();
            if (StringUtils.isEmpty(chunkStr)) {
                String errorMsg = "Reanker模型-每个chunk块都不能为null或者空字符串";
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
            int chunkLength = chunkStr.length();
            if (chunkLength > chunklimit) {
                String errorMsg = "Reanker模型-存在chunk块长度超出模型本身限制";
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
        }
        return Errors.OK;
    }

    /**
     * 处理Rerank的返回结果
     *
     * @param documentList 文档列表
     * @param chunkMap     块映射
     * @param modelResult  模型结果
     * @return 处理后的结果列表
     */
    @Override
    public List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap,
        String modelResult) {
        List<RerankChunk> resultChunk = new ArrayList<>();
        // The method returns null when the result string is missing or empty, when there is no
        // data object, or when there is no scores array.
        if (StringUtils.isNotEmpty(modelResult)) {
            JSONObject resultJson = JSON.parseObject(modelResult);
            JSONObject dataJson = resultJson.getJSONObject("data");
            JSONArray resultArray = dataJson == null ? null : dataJson.getJSONArray("scores");
            if (resultArray == null) {
                return null;
            }
            // Scores are matched by position, not by text: for documents [A, B] and scores [0.9,
            // 0.2], A gets 0.9 and B gets 0.2. The output keeps the input order and is not sorted
            // by score.
            for (int i = 0; i < resultArray.size(); i++) {
                Float relevanceScore = resultArray.getFloat(i);
                // The index must stay below the request's document count, so the reply is expected
                // to hold one score per pair sent.
                String document = documentList.get(i);
                List<String> chunkIds = chunkMap.get(document);
                // With duplicate texts, the n-th occurrence in input order receives the n-th id
                // stored for that text, because ids are taken from the front of the list.
                if (chunkIds.size() != 0) {
                    RerankChunk rerankChunk = new RerankChunk();
                    rerankChunk.setChunkId(chunkIds.get(0));
                    rerankChunk.setChunk(document);
                    rerankChunk.setRelevanceScore(relevanceScore);
                    resultChunk.add(rerankChunk);
                    // Dropping the used id makes the next occurrence of the same text pick up the
                    // following id.
                    chunkIds.remove(0);
                }
            }
        } else {
            return null;
        }
        return resultChunk;
    }
}
