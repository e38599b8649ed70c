/*
 * Ties the Milvus base DAO to LLM.AZURE_EMBEDDING_ADA_002. The vector dimension comes from that
 * model's cosine executor in EmbeddingServiceFactory, and the collection name is built per tenant
 * account.
 */
package kd.ai.gai.core.rag.milvus;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AzureMilvusDao extends MilvusBaseDao<Chunk> {

    private static Log log = LogFactory.getLog(AzureMilvusDao.class);

    @Override
    public int getDimension() {
        return EmbeddingServiceFactory.getExecutor(LLM.AZURE_EMBEDDING_ADA_002, VectorMetricType.COSINE).getDimension();
    }

    @Override
    public String getCollectionName() {
        // Read from the current request on every call. For account 1001 the name is M_1001_
        // followed by the model number.
        RequestContext rc = RequestContext.get();
        String collection = String.format("M_%s_%s", rc.getAccountId(), LLM.AZURE_EMBEDDING_ADA_002.getNumber());
        log.info("milvus collectionName：{}", collection);
        return collection;
    }

    @Override
    public String getCollectionDescription() {
        return "repo file chunk aure 1536 dimension vector. ";
    }
}
