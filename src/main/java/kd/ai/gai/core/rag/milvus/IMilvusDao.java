/*
 * Declares the contract for a data-access object over one Milvus vector collection. The collection
 * is identified by its name, description and vector dimension. The contract covers setting up and
 * loading that collection and its index, writing and deleting chunk vectors, and searching by a
 * query vector restricted to a set of file ids.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.SearchResults;
import io.milvus.param.collection.FieldType;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;

public interface IMilvusDao {
    MilvusServiceClient getClient();

    void init();

    int getDimension();

    String getCollectionName();

    String getCollectionDescription();

    void doCreateIndex(CreateIndexParam indexParam);

    public boolean doCreateCollection(List<FieldType> fieldTypes);

    public void doLoadCollection();

    void delCollection();

    void deleteIndex(DeleteParam deleteParam);

    boolean insert(Chunk chunk);

    void bachInsert(List<Chunk> chunks);

    SearchResults search(List<Float> vetcor, List<Long> fileIds, int expr);

    boolean delByIdList(List<Long> IdList);
}
