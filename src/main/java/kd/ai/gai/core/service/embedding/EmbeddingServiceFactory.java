/*
 * Maps a model and a vector metric type to a shared, pre-built EmbeddingService instance. The
 * instances sit in two enum-keyed maps, one for L2 distance and one for cosine similarity, held in
 * a nested class. That class is initialized only when getExecutor first reads it. Every model in
 * the L2 map is also in the cosine map with the same service class and dimension, so the pairs
 * differ only in metric type.
 */
package kd.ai.gai.core.service.embedding;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 统一处理入口，
 * 所有类型的Embedding操作都走这
 *
 */
public class EmbeddingServiceFactory {
    private final static Log logger = LogFactory.getLog(EmbeddingServiceFactory.class);

    /**
     * Only L2 and COSINE are looked up. Any other metric type, or a model missing from the chosen
     * map, ends in the "unsupported model" exception, e.g. (KINGDEE_EMBEDDING, COSINE) returns the
     * 768-dimension instance. The same instance is returned on every call.
     */
    public static EmbeddingService getExecutor(LLM llm, VectorMetricType metricType){

        if(metricType == VectorMetricType.L2){
            EmbeddingService executor = Holder.L2_map.get(llm);
            if(executor != null){
                return executor;
            }
        }
        else if(metricType == VectorMetricType.COSINE){
            EmbeddingService executor = Holder.cosine_map.get(llm);
            if(executor != null){
                return executor;
            }
        }
        throw new KDBizException("不支持的Embedding模型");
    }

    /**
     * The JVM runs this class's static initializer once, on first access from getExecutor, so both
     * maps are complete before any lookup.
     */
    private static class Holder{
        private static final Map<LLM, EmbeddingService> L2_map = new EnumMap<>(LLM.class);

        /**
         * Assigned only inside the static block below, which final requires to happen exactly
         * once.
         */
        private static final Map<LLM, EmbeddingService> cosine_map;
        static {

            //欧式距离
            L2_map.put(LLM.AZURE_EMBEDDING_ADA_002,new AzureEmbeddingAda002Service(LLM.AZURE_EMBEDDING_ADA_002, 1536, VectorMetricType.L2));//dimen 1536
            L2_map.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH,new AzureEmbeddingAda002NewService(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1536, VectorMetricType.L2));//dimen 1536
            L2_map.put(LLM.KINGDEE_EMBEDDING,new KingdeeEmbeddingService(LLM.KINGDEE_EMBEDDING, 768, VectorMetricType.L2));//dimen 768
            L2_map.put(LLM.BAIDU_EMBEDDING_V1,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_V1, 384, VectorMetricType.L2));//dimen 384
            L2_map.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1024, VectorMetricType.L2));//dimen 1024
            L2_map.put(LLM.BAIDU_EMBEDDING_TAO_8K,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_TAO_8K, 1024, VectorMetricType.L2));//dimen 1024
            L2_map.put(LLM.KINGDEE_EMBEDDING_NEW, new KingdeeEmbeddingNewService(LLM.KINGDEE_EMBEDDING_NEW, 1024, VectorMetricType.L2));//dimen 1024
            L2_map.put(LLM.DOUBAO_EMBEDDING, new DouBaoEmbeddingService(LLM.DOUBAO_EMBEDDING, 2560, VectorMetricType.L2));//dimen 2560
            L2_map.put(LLM.DOUBAO_EMBEDDING_LARGE, new DouBaoEmbeddingLargeService(LLM.DOUBAO_EMBEDDING_LARGE, 2048, VectorMetricType.L2));//dimen 2048
            L2_map.put(LLM.SHENGTENG_EMBEDDING, new TEIEmbeddingService(LLM.SHENGTENG_EMBEDDING, 1024, VectorMetricType.L2));//dimen 1024

            //余弦相似度
            cosine_map = new EnumMap<>(LLM.class);
            cosine_map.put(LLM.AZURE_EMBEDDING_ADA_002,new AzureEmbeddingAda002Service(LLM.AZURE_EMBEDDING_ADA_002, 1536, VectorMetricType.COSINE));//dimen 1536
            cosine_map.put(LLM.AZURE_EMBEDDING_ADA_002_BATCH,new AzureEmbeddingAda002NewService(LLM.AZURE_EMBEDDING_ADA_002_BATCH, 1536, VectorMetricType.COSINE));//dimen 1536
            cosine_map.put(LLM.KINGDEE_EMBEDDING,new KingdeeEmbeddingService(LLM.KINGDEE_EMBEDDING, 768, VectorMetricType.COSINE));//dimen 768
            cosine_map.put(LLM.BAIDU_EMBEDDING_V1,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_V1, 384, VectorMetricType.COSINE));//dimen 384
            cosine_map.put(LLM.DOUBAO_EMBEDDING,new DouBaoEmbeddingService(LLM.DOUBAO_EMBEDDING, 2560, VectorMetricType.COSINE));//dimen 2560
            cosine_map.put(LLM.DOUBAO_EMBEDDING_LARGE,new DouBaoEmbeddingLargeService(LLM.DOUBAO_EMBEDDING_LARGE, 2048, VectorMetricType.COSINE));//dimen 2048
            cosine_map.put(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_BGE_LARGE_ZH, 1024, VectorMetricType.COSINE));//dimen 1024
            cosine_map.put(LLM.BAIDU_EMBEDDING_TAO_8K,new BaiduEmbeddingService(LLM.BAIDU_EMBEDDING_TAO_8K, 1024, VectorMetricType.COSINE));//dimen 1024
            cosine_map.put(LLM.KINGDEE_EMBEDDING_NEW,new KingdeeEmbeddingNewService(LLM.KINGDEE_EMBEDDING_NEW, 1024, VectorMetricType.COSINE));//dimen 1024
            cosine_map.put(LLM.SHENGTENG_EMBEDDING,new TEIEmbeddingService(LLM.SHENGTENG_EMBEDDING, 1024, VectorMetricType.COSINE));//dimen 1024
        }
    }





}
