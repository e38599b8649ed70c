/*
 * Supplies the vector dimension, per-account collection name and description the base DAO needs.
 * DouBaoMilvusDao and DouBaoLargeMilvusDao use the same model and name format, so for one account
 * all three address a single collection.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * KINGDEE_EMBEDDING_NEW 模型对应的Milvus向量集合
 */
public class KingdeeNewMilvusDao extends MilvusBaseDao<Chunk> {

    private static Log log = LogFactory.getLog(KingdeeNewMilvusDao.class);

    @Override
    public int getDimension() {
        // Not cached: EmbeddingServiceFactory is queried with the cosine metric on every call.
        return EmbeddingServiceFactory.getExecutor(LLM.KINGDEE_EMBEDDING_NEW, VectorMetricType.COSINE).getDimension();
    }

    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.KINGDEE_EMBEDDING_NEW.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk KINGDEE_NEW 384 dimension vector. ";
    }
}
