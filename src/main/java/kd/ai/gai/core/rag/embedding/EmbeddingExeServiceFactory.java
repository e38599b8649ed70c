/*
 * Maps each supported embedding model to a single shared service instance, which getService
 * returns. The map is filled by the static block of the nested Holder class, and the JVM runs that
 * block on the first use of Holder from getService or register. Each of the ten preset models gets
 * its own FTAndVectorAsyncFixedBatchService. register adds a model only when it has no entry, so a
 * preset mapping is never replaced.
 */
package kd.ai.gai.core.rag.embedding;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.bos.exception.KDBizException;

public class EmbeddingExeServiceFactory {

    private EmbeddingExeServiceFactory(){}

    /**
     * Holder waits to build the map until the first lookup or registration.
     */
    private static class Holder {
        private static final Map<EmbeddingModel, AbstractEmbeddingService> EMBEDDING_SERVICE_MAP = new EnumMap<>(EmbeddingModel.class);

        static {
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.AZURE_EMBEDDING_ADA_002_SINGLE, new FTAndVectorAsyncFixedBatchService(EmbeddingModel.AZURE_EMBEDDING_ADA_002_SINGLE));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.AZURE_EMBEDDING_ADA_002_NEW_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.AZURE_EMBEDDING_ADA_002_NEW_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.BAIDU_EMBEDDING_V1_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.BAIDU_EMBEDDING_V1_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.BAIDU_EMBEDDING_BGE_LARGE_ZH_BATCH, new FTAndVectorAsyncFixedBatchService(EmbeddingModel.BAIDU_EMBEDDING_BGE_LARGE_ZH_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.BAIDU_EMBEDDING_TAO_8K_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.BAIDU_EMBEDDING_TAO_8K_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.KINGDEE_EMBEDDING_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.KINGDEE_EMBEDDING_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.KINGDEE_NEW_EMBEDDING_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.KINGDEE_NEW_EMBEDDING_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.SHENGTENG_EMBEDDING_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.SHENGTENG_EMBEDDING_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.DOUBAO_EMBEDDING_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.DOUBAO_EMBEDDING_BATCH));
            EMBEDDING_SERVICE_MAP.put(EmbeddingModel.DOUBAO_EMBEDDING_LARGE_BATCH,new FTAndVectorAsyncFixedBatchService(EmbeddingModel.DOUBAO_EMBEDDING_LARGE_BATCH));
        }
    }

    /**
     * Callers asking for the same model share one service object; an unknown or null model finds
     * no entry and throws a KDBizException.
     */
    public static AbstractEmbeddingService getService(EmbeddingModel embedding){
        AbstractEmbeddingService service = Holder.EMBEDDING_SERVICE_MAP.get(embedding);
        if (service!= null){
            return service;
        }else{
            throw new KDBizException("不支持的分块的Embedding模型");
        }
    }
    /**
     * A second register call for a model that already has a service does nothing and reports
     * nothing.
     */
    public static void  register(EmbeddingModel embedding,AbstractEmbeddingService chunkService){
        AbstractEmbeddingService service = Holder.EMBEDDING_SERVICE_MAP.get(embedding);
        if (service == null){
            Holder.EMBEDDING_SERVICE_MAP.put(embedding,chunkService);
        }
    }


}
