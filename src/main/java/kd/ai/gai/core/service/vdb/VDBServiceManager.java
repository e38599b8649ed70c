/*
 * Hands out one shared VDBService per account, embedding model, vector dimension and metric.
 * getStore rejects any model whose type is not EMBEDDING, asks the embedding executor for the
 * vector dimension, and maps the metric to a bos-vdb similarity. It then builds or reuses the
 * cached service for that combination, and the returned service still creates its collection
 * lazily on first use.
 */
package kd.ai.gai.core.service.vdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.client.VDBClientWrapper;
import kd.ai.gai.core.service.vdb.service.VDBService;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * base on bos-vdb storeMap
 */
public class VDBServiceManager {
    private static Log logger = LogFactory.getLog(VDBServiceManager.class);
    /**
     * Keyed by the string built in getStore. computeIfAbsent on this concurrent map builds at most
     * one service per key, so later callers reuse the same wrapper and initialized flag.
     */
    private static final Map<String,VDBService> storeMap = new ConcurrentHashMap<>();



    /**
     *
     * @param llm 模型，必须为向量模型
     * @param metricType 计算类型
     * @return VDBService
     */
    public static VDBService getStore(LLM llm, VectorMetricType metricType){
        RequestContext requestContext = RequestContext.get();
        logger.info("gai vdb type bos-vdb");

        // 1. 入参校验
        LLM.ModelType modelType = llm.getModelType();
        if(modelType != LLM.ModelType.EMBEDDING){
            String message = ResManager.loadKDString("不支持的向量模型类型，请检查","VDBServiceManager_0","ai-gai-core",new Object[0]);
            logger.error(message +modelType);
            throw new RuntimeException(message);
        }
        int dimension = EmbeddingServiceFactory.getExecutor(llm, metricType).getDimension();
        String embeddingNumber = llm.getNumber();
        VectorSimilarity vectorSimilarity = convertMetricType(metricType);
        // Example: account A, model number N, dimension 768 and L2 give gai_A_N_768_ followed by
        // the toString() text of L2.
        String key = "gai_" + requestContext.getAccountId() + "_" + embeddingNumber + "_" + dimension + "_" + metricType.toString();
        return storeMap.computeIfAbsent(key, k -> new VDBService(vectorSimilarity,
                new VDBClientWrapper(VDBManager.getDefaultClient() ,dimension,embeddingNumber)));
    }

    /**
     * Only L2 and COSINE are mapped; any other metric is logged and thrown as a RuntimeException
     * before anything is cached.
     */
    private static VectorSimilarity convertMetricType(VectorMetricType metricType) {
        switch (metricType) {
            case L2:
                return VectorSimilarity.L2;
            case COSINE:
                return VectorSimilarity.COSINE;
            default:
                String msg = ResManager.loadKDString("向量数据库，不支持的计算类型:"+ metricType, "gai.core.vdb.store.0",
                        "ai-gai-core", new Object[0]);
                logger.error(msg);
                throw new RuntimeException(msg);
        }
    }
}
