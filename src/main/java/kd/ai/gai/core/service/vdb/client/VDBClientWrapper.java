package kd.ai.gai.core.service.vdb.client;

import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBClientConfig;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;

/**
 * Delegates to VDBClient, adding dimension checks before inserts and vector searches. Deletes,
 * queries and collection operations pass through unchecked.
 */
public  class VDBClientWrapper{
    private VDBClient vdbClient;
    private int dimension;
    private String embeddingNum;

    public VDBClientWrapper(VDBClient vdbClient, int dimension,String embeddingNum) {
        this.vdbClient = vdbClient;
        this.dimension = dimension;
        this.embeddingNum = embeddingNum;
    }

    public void init(VDBClientConfig config) {
        vdbClient.init(config);
    }

    public void close(boolean b) {

    }
    /**
     * 插入向量数据
     * @param collectionName 集合名称
     * @param fields 字段名称
     * @param collectionData 数据行，每一行为对应fields的一行一行的记录，*/
    public void insert(String collectionName, String[] fields, Object[][] collectionData) {
        // Validation runs before the client call, so a batch with one bad vector is rejected whole
        // and nothing from it reaches the store.
        validateVectorDimension(collectionData);
        vdbClient.insert(collectionName, fields, collectionData);
    }
    /** 插入向量数据 */
    public void insert(CollectionData collectionData) {
        // Same check as the array overload, applied to the rows held by the CollectionData.
        validateVectorDimension(collectionData.getData());
        vdbClient.insert(collectionData);
    }

    /**
     * 根据id删除向量数据
     * @param collectionName 集合名称
     * @param ids id，数组，也就是插入的代表id的字段
     */
    public void delete(String collectionName, Object[] ids) {
        vdbClient.delete(collectionName, ids);
    }

    /**
     * 根据过滤条件进行删除
     * @param collectionName 集合名称
     * @param filter 过滤条件
     * @return 删除个数
     */
    public long delete(String collectionName, Filter filter) {
        return vdbClient.delete(collectionName, filter);
    }

    /**
     * 创建集合后，全部删除，删除所有行数据
     * @param collectionName 集合名称
     * @return 删除个数
     */
    public long deleteAll(String collectionName) {
        return vdbClient.deleteAll(collectionName);
    }

    /**
     * 向量相似度搜索
     * @param collectionName 集合名称
     * @param destVectorFieldName 目标向量字段名称
     * @param destVector 目标向量值
     * @param topk 需要搜索的行个数
     * @param selectFields 需要返回的字段值名称，避免返回太多不需要的信息
     * @return 搜索到的记录行
     */
    public CollectionData search(String collectionName, String destVectorFieldName, double[] destVector, int topk, String[] selectFields) {
        // The search vector must be non-null and exactly getDimension() long, otherwise
        // IllegalArgumentException is thrown before the client is called.
        validateSearchVector(destVector);
        return vdbClient.search(collectionName, destVectorFieldName, destVector, topk, selectFields);
    }

    /***
     * 根据条件向量相似度搜索
     * @param collectionName 集合名称
     * @param destVectorFieldName 目标向量字段名称
     * @param destVector 目标向量值
     * @param topk 需要搜索的行个数
     * @param selectFields 需要返回的字段值名称，避免返回太多不需要的信息
     * @param filter 条件过滤
     * @return 搜索到的记录行
     */
    public CollectionData search(String collectionName, String destVectorFieldName,double[] destVector, int topk,String[] selectFields, Filter filter) {
        validateSearchVector(destVector);
        return vdbClient.search(collectionName,destVectorFieldName,destVector,topk,selectFields,filter);
    }

    /***
     * 非向量搜索，没有目标向量。
     * @param collectionName 集合名
     * @param top 需要返回的总行数，
     * @param selectFields 需要返回的字段名
     * @return CollectionData
     */
    public CollectionData query(String collectionName, int top, String[] selectFields) {
        return vdbClient.query(collectionName,top,selectFields);
    }

    /**
     * base on bos-vdb query
     * @param collectionName 集合名
     * @param limit 返回个数
     * @param offset 偏移量
     * @param selectFields 展示字段
     * @return CollectionData
     */
    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields) {
        return vdbClient.query(collectionName, limit, offset, selectFields);
    }

    public CollectionData query(QueryParameters parameters) {
        return vdbClient.query(parameters);
    }

    /***
     * 根据id搜索数据行
     * @param collectionName 集合名称
     * @param ids id属性字段
     * @param selectFields 返回字段名称
     * @return 匹配的记录行
     */
    public CollectionData queryByIds(String collectionName, Object[] ids, String[] selectFields) {
        return  vdbClient.queryByIds(collectionName, ids, selectFields);
    }

    public void createCollection(CollectionMeta collection) {
        vdbClient.createCollection(collection);
    }

    public void dropCollection(String collectionName) {
        vdbClient.dropCollection(collectionName);
    }

    public boolean existsCollection(String collectionName) {
        return vdbClient.existsCollection(collectionName);
    }

    public long count(String collectionName) {
        return vdbClient.count(collectionName);
    }

    public CollectionMeta queryMeta(String collectionName) {
        return vdbClient.queryMeta(collectionName);
    }

    /**
     * The null guard matters because setVdbClient accepts any value, including null.
     */
    public void close() throws Exception {
        if (vdbClient != null) {
            vdbClient.close();
        }
    }

    public VDBClient getVdbClient() {
        return vdbClient;
    }

    public void setVdbClient(VDBClient vdbClient) {
        this.vdbClient = vdbClient;
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Changing the dimension only changes what later validation expects. A VDBService reads
     * getDimension() once, in its constructor, to build its vector field.
     */
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public String getEmbeddingNum() {
        return embeddingNum;
    }

    public void setEmbeddingNum(String embeddingNum) {
        this.embeddingNum = embeddingNum;
    }

    /**
     * 校验向量维度
     * @param data
     * @Exception IllegalArgumentException
     */
    private void validateVectorDimension(Object[][] data) {
        // Null or zero-row data is rejected even though the client could accept an empty insert.
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("Collection data cannot be empty");
        }

        for (Object[] row : data) {
            for (Object field : row) {
                // Only double[] values are checked; fields of any other type, including other
                // array types, pass unchecked. Example: with dimension 1024, a row holding
                // double[768] throws "Expected: 1024, Found: 768".
                if (field instanceof double[]) {
                    double[] vector = (double[]) field;
                    if (vector.length != dimension) {
                        throw new IllegalArgumentException(
                                String.format("Vector dimension mismatch. Expected: %d, Found: %d",
                                        dimension, vector.length));
                    }
                }
            }
        }
    }

    /**
     * 校验搜索向量维度
     * @param vector
     * @Exception IllegalArgumentException
     */
    private void validateSearchVector(double[] vector) {
        if (vector == null) {
            throw new IllegalArgumentException("Search vector cannot be null");
        }

        // Example: dimension 1536 and a 1024-long query vector fail here, not inside the store.
        if (vector.length != dimension) {
            throw new IllegalArgumentException(
                    String.format("Search vector dimension mismatch. Expected: %d, Found: %d",
                            dimension, vector.length));
        }
    }

}
