/*
 * Binds the base DAO to the SHENGTENG_EMBEDDING model: the vector dimension comes from that
 * model's embedding executor, requested with the COSINE metric, and the collection name is
 * M_<accountId>_<model number>, so each account gets its own collection. The name is rebuilt from
 * RequestContext and logged on each call.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ShengTengMilvusDao extends MilvusBaseDao<Chunk> {

    private static Log logger = LogFactory.getLog(ShengTengMilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.SHENGTENG_EMBEDDING, VectorMetricType.COSINE).getDimension();
    }
    @Override
    public String getCollectionName() {
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.SHENGTENG_EMBEDDING.getNumber());
        logger.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk SHENGTENG 1024 dimension vector. ";
    }

}
