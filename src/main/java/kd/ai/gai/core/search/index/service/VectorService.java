/*
 * Defines the vector-store operations: collection create, drop and existence check, index creation
 * from a VectorIndexSchema, batched add and delete, similarity search and count.
 * VectorServiceHelper returns the MilvusVectorServiceImpl behind this interface.
 */
package kd.ai.gai.core.search.index.service;

import java.util.List;

import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.VectorIndexSchema;

public interface VectorService {

    /**
     * 创建集合
     */
    boolean createCollection(VectorCollectionCreateParam createParam);


    /**
     * 删除集合
     */
    boolean dropCollection(VectorCollectionDropParam dropParam);

    /**
     * 集合是否存在
     */
    boolean collectionExist(VectorCollectionNameParam nameParam);


    /**
     * 创建索引
     */
    boolean createIndex(VectorIndexSchema schema);


    /**
     * 批量新增数据
     */
    boolean batchAddData(VectorDataAddParam addParam);

    /**
     * 批量删除
     */
    boolean batchDelData(VectorDataDelParam delParam);

    /**
     * 向量搜索
     */
    List<StructuredSearchResultData> search(VectorDataSearchParam searchParam);


    /**
     * Returns the number of entries in the collection that the parameter names.
     */
    long queryCountByCollectionName(VectorDataCountParam countParam);

}
