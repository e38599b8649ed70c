/*
 * Reranks text chunks against a query by sending them to a TEI-protocol model through the "aicc"
 * syncService, then maps the scored results back to the caller's chunk ids. syncRerank first
 * validates the input with checkParam. It then builds a body of the query plus the chunk texts in
 * input order, and a map from each text to a queue of its chunk ids. After the call, getResult
 * accepts the reply only if resultValidate finds a JSON array. It turns each index/score entry
 * back into a chunk, taking the next id from that text's queue. A positive topN trims the ranked
 * list, while 0 keeps every chunk.
 */
package kd.ai.gai.core.service.rerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * TEI协议的Rerank模型服务
 */
public class TEIRerankerService extends RerankService {

    private static final Log logger = LogFactory.getLog(TEIRerankerService.class);

    /**
     * checkParam rejects any query whose String.length() is above 1600.
     */
    private final int queryLimit = 1600;

    /**
     * Upper bound on how many chunks one request may carry.
     */
    private final int chunkListLimit = 200;

    /**
     * Upper bound on the length of each single chunk text.
     */
    private final int chunkLimit = 4096;

    @Override
    public ResultRerank syncRerank(RerankMessage rerankMessage) {
        JSONObject modelBody = new JSONObject();
        List<RerankChunk> rerankChunks = rerankMessage.getChunkList();
        String query = rerankMessage.getInputQuery();
        int topN = rerankMessage.getTop_n();

        // 1. 参数校验
        ErrorCode errorCode = checkParam(rerankChunks, query, topN);
        // Any code other than "0" stops the request before the model is called, and that code and
        // message become the result.
        if (!Objects.equals(errorCode.getCode(), "0")) {
            return new ResultRerank(errorCode.getCode(), errorCode.getMessage());
        }

        // documentList keeps input order, because the model's "index" values point back into it.
        // chunkMap is keyed by text, so equal texts share one queue: chunks A(id 1) and A(id 2)
        // give texts ["A","A"] and the map A→[1,2].
        List<String> documentList = new ArrayList<>(rerankChunks.size());
        Map<String, List<String>> chunkMap = new HashMap<>(rerankChunks.size());
        for (RerankChunk rerank : rerankChunks) {
            // 将chunk集合做转换
            // 相同chunk文本可能对应多个chunkId，按出现顺序存入队列，回填时每次取出一个，避免同一chunkId重复返回
            String documentText = rerank.getChunk();
            String chunkId = String.valueOf(rerank.getChunkId());
            documentList.add(documentText);
            chunkMap.computeIfAbsent(documentText, k -> new LinkedList<>()).add(chunkId);
        }

        modelBody.put("query", query);
        modelBody.put("texts", documentList);
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        String userName = RequestContext.get().getUserName();
        logger.info("用户({})开始调用Rerank模型服务（TEI接口）,参数：{}", userName, modelBody);
        //开始调用模型
        long start = System.currentTimeMillis();
        // Arguments are the context map, the service number and the JSON body; the returned map is
        // read for "result", "errorCode", "message" and "id".
        @SuppressWarnings("unchecked")
        Map<String, String> serviceResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "syncService",
                new Object[]{contextMap, rerankMessage.getServiceNumber(), modelBody.toJSONString()});
        long usedTime = System.currentTimeMillis() - start;
        logger.info("调用Rerank模型（TEI接口）同步服务执行结果 {} ，耗时 {}", JSON.toJSON(serviceResult), usedTime);

        // 2. 结果转换
        List<RerankChunk> rerankerResult = getResult(documentList, chunkMap, serviceResult.get("result"));
        // checkParam has already limited topN to 0..chunk count, and 0 here means no trimming.
        if (topN > 0 && rerankerResult != null) {
            rerankerResult = rerankerResult.subList(0, topN);
        }
        // The error code, message and id are passed through from the service map even when
        // rerankerResult is null.
        return new ResultRerank(serviceResult.get("errorCode"), serviceResult.get("message"), rerankerResult, serviceResult.get("id"));
    }

    @Override
    public List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkIdMap, String modelResult) {
        List<RerankChunk> resultChunks = new ArrayList<>();
        if (resultValidate(modelResult)) {
            JSONArray jsonArray = JSON.parseArray(modelResult);
            if (jsonArray == null) {
                logger.error("Rerank模型服务（TEI接口）返回值解析结果为null。返回值：{}", modelResult);
                return null;
            }
            //遍历返回结果，将数据更新回chunk集合中
            for (Object item : jsonArray) {
                // 获取返回结果中chunk的index，从原chunk集合中回填该chunk
                JSONObject jsonObject = (JSONObject) item;
                // Ids follow the order of the reply, not the index. With texts ["A","A"], ids
                // [1,2] and a reply [{index:1},{index:0}], the first entry takes id 1 and the
                // second takes id 2.
                int index = jsonObject.getInteger("index");
                String document = documentList.get(index);
                Float relevanceScore = jsonObject.getFloat("score");
                List<String> chunkIds = chunkIdMap.get(document);
                //拆分结果回填，添加到返回列表中
                if (chunkIds.size() != 0) {
                    RerankChunk rerankChunk = new RerankChunk();
                    rerankChunk.setChunkId(chunkIds.get(0));
                    rerankChunk.setChunk(document);
                    rerankChunk.setRelevanceScore(relevanceScore);
                    resultChunks.add(rerankChunk);
                    // remove used chunkId
                    chunkIds.remove(0);
                }
            }
            return resultChunks;
        }
        return null;
    }

    /**
     * 校验返回结果
     */
    private boolean resultValidate(String modelResult) {
        if (StringUtils.isBlank(modelResult)) {
            logger.error("Rerank模型服务（TEI接口）调用返回值为空");
            return false;
        }
        // 返回值可能是正确结果，也可能是模型接口调用错误返回结果
        // 检查是不是JSON数组
        JSONValidator validator = JSONValidator.from(modelResult);
        if (validator.validate()) {
            // A JSON array is the only shape accepted as a successful rerank result.
            if (validator.getType() == JSONValidator.Type.Array) {
                return true;
            } else {
                if (validator.getType() == JSONValidator.Type.Object) {
                    // An object reply is read as a model error, and its "error" and "error_type"
                    // fields are logged.
                    JSONObject jsonObject = JSON.parseObject(modelResult);
                    String error = jsonObject.getString("error");
                    String errorType = jsonObject.getString("error_type");
                    logger.error("Rerank模型服务（TEI接口）调用发生错误，错误信息：" + error + "，错误类型：" + errorType);
                } else {
                    logger.error("Rerank模型服务（TEI接口）调用返回值异常，返回值：" + modelResult);
                }
                return false;
            }
        } else {
            logger.error("Rerank模型服务（TEI接口）调用返回值不是合法的JSON，返回值：" + modelResult);
            return false;
        }
    }

    /**
     * 校验参数
     */
    protected ErrorCode checkParam(List<RerankChunk> rerankChunks, String inputQuery, int topN) {
        // Checks run in order and the first failure is returned. The null list is tested before
        // size() is called, and the size tests come before the per-chunk loop.
        if (rerankChunks == null) {
            String errorMsg = "Reanker模型-请求chunk列表不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (StringUtils.isBlank(inputQuery)) {
            String errorMsg = "Reanker模型-请求inputQuery参数不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int chunkListSize = rerankChunks.size();
        if (chunkListSize == 0) {
            String errorMsg = "Reanker模型-请求chunk列表不能为空";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        int queryLength = inputQuery.length();
        if (queryLength > queryLimit) {
            String errorMsg = "Reanker模型-query参数长度超出模型本身限制";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        if (topN < 0) {
            String errorMsg = "Reanker模型-topK值不能小于0";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        // topN must lie between 0 and the chunk count; for example, 5 chunks with topN 6 is
        // rejected.
        if (topN > chunkListSize) {
            String errorMsg = "Reanker模型-topK值不能超过chunk块数量：[" + chunkListSize + "]";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        //校验块列表
        if (chunkListSize > chunkListLimit) {
            String errorMsg = "Reanker模型-chunk块数量超出模型本身限制块数量：[" + chunkListLimit + "]";
            logger.error(errorMsg);
            return Errors.rerankParamError(errorMsg);
        }
        // A single blank chunk, or one longer than chunkLimit, fails the whole request.
        for (RerankChunk rerankChunk : rerankChunks) {
            String chunkStr = rerankChunk.getChunk();
            if (StringUtils.isBlank(chunkStr)) {
                String errorMsg = "Reanker模型-每个chunk块都不能为null或者空字符串";
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
            int chunkLength = chunkStr.length();
            if (chunkLength > chunkLimit) {
                String errorMsg = "Reanker模型-存在chunk块长度超出模型本身限制";
                logger.error(errorMsg);
                return Errors.rerankParamError(errorMsg);
            }
        }
        return Errors.OK;
    }

}
