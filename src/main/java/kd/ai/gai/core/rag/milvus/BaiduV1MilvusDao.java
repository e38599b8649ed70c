/*
 * Ties the Milvus base DAO to LLM.BAIDU_EMBEDDING_V1. The vector dimension is read from that
 * model's cosine executor in EmbeddingServiceFactory, and the collection is named per tenant
 * account and model.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaiduV1MilvusDao extends MilvusBaseDao<Chunk> {

    private static Log log = LogFactory.getLog(BaiduV1MilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.BAIDU_EMBEDDING_V1, VectorMetricType.COSINE).getDimension();
    }

    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        // For account 1001 the name is M_1001_ followed by the model number; it is rebuilt and
        // logged on every call.
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.BAIDU_EMBEDDING_V1.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk baidu 384 dimension vector. ";
    }
}
