/*
 * Hands out one shared MilvusNewStore for each combination of account, embedding model number,
 * vector dimension and metric type, and keeps these stores in a static concurrent map. The first
 * request for a key builds the config from tenant system properties, creates the store and runs
 * its init. So collection creation, indexing and loading happen once per key per process, and
 * later requests reuse the cached store.
 */
package kd.ai.gai.core.service.milvus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusBaseDao;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MilvusStore 管理类
 * 根据账套、向量模型、维度、向量计算类型，对不同的数据，使用不同的 store
 */
public class MilvusStoreManager {
    private static final Log logger = LogFactory.getLog(MilvusStoreManager.class);

    /**
     * Keyed by accountId_number_dimension_metric; entries are never removed in this class.
     */
    private static final Map<String, MilvusNewStore> serviceMap = new ConcurrentHashMap<>();


    /**
     * 获取 存储客户端
     *
     * @param llm         向量大模型
     * @param metricType  向量计算类型
     */
    public static MilvusBaseDao getStore(LLM llm, VectorMetricType metricType) {
        RequestContext requestContext = RequestContext.get();

        // 只有向量 LLM 才能获取到
        LLM.ModelType modelType = llm.getModelType();
        if (modelType != LLM.ModelType.EMBEDDING) {
            String message = ResManager.loadKDString("不支持的向量模型类型，请检查", "MilvusStoreManager_0", "ai-gai-core");
            logger.error(message + modelType);
            throw new RuntimeException(message);
        }

        // 使用维度
        int dimension = EmbeddingServiceFactory.getExecutor(llm, metricType).getDimension();
        // 向量模型编码
        String embeddingNumber = llm.getNumber();

        // 唯一键
        String key = requestContext.getAccountId() + "_" + embeddingNumber + "_" + dimension + "_" + metricType.toString();
        // key 能过滤不同的账套
        return serviceMap.computeIfAbsent(key, k-> {
            // The mapping function runs at most once per key, and ConcurrentHashMap may block
            // other updates to that key while init talks to Milvus. If init throws, nothing is
            // cached and the next call retries.
            MilvusConfig.Builder configBuilder = MilvusConfig.fromSystemProperties(requestContext.getTenantId());
            MilvusConfig config = configBuilder.dimension(dimension)
                    .embeddingNumber(embeddingNumber)
                    .collectionName(buildCollectionName(embeddingNumber, metricType))
                    .build();
            MilvusNewStore milvusNewStore = new MilvusNewStore(config);
            milvusNewStore.init();
            return milvusNewStore;
        });
    }

    /**
     * 根据账套、向量模型编码、向量计算类型获得 collectionName
     */
    private static String buildCollectionName(String embeddingNumber, VectorMetricType metricType) {
        // A COSINE store gets the metric appended, as M_<account>_<model>_<metric>, while any
        // other metric uses M_<account>_<model>. The dimension is not part of the name.
        String collection;
        RequestContext rc = RequestContext.get();
        if (metricType == VectorMetricType.COSINE) {
            collection = String.format("M_%s_%s_%s", rc.getAccountId(), embeddingNumber, metricType);
        } else {
            collection = String.format("M_%s_%s", rc.getAccountId(), embeddingNumber);
        }
        logger.info("milvus new collectionName：{}", collection);
        return collection;
    }

}
