/*
 * Manages one bos-vdb collection for an embedding model and similarity, named from the account and
 * model number. The constructor fixes the collection name and a schema of id, vector and repoId
 * fields, and init creates the collection on demand and records success in an atomic flag. search,
 * insert, bachInsert, delByIdList, delCollection and query each call init first when the flag is
 * unset, then pass through the VDBClientWrapper, which checks vector lengths against the model
 * dimension. search converts Float lists to double arrays, limits top and filters by repoId, and
 * searchIds reduces the hits to long ids.
 */
package kd.ai.gai.core.service.vdb.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.vdb.client.VDBClientWrapper;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * base on bos-vdb VDBService
 */
public class VDBService {

    private static Log logger = LogFactory.getLog(VDBService.class);
    /**
     * Default number of hits for the overloads that take no top.
     */
    private static final int SEARCH_K = 5;
    /**
     * Upper bound applied to top in search; larger requests are cut to this value.
     */
    private static final int MAX_TOP = 100;
    /**
     * Set before the collection check so only the first caller runs it, and cleared again when
     * init fails so the next operation retries.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    // 向量集合名称
    private String collectionName;
    // 向量计算类型
    private final VectorSimilarity vectorSimilarity;
    /**
     * Checks every double[] cell on insert and the query vector on search against the model
     * dimension, throwing IllegalArgumentException on a mismatch.
     */
    private final VDBClientWrapper vdbClient;
    //集合元数据
    private CollectionMeta collectionMeta;

    public VDBService(VectorSimilarity vectorSimilarity, VDBClientWrapper vdbClient) {
        this.vectorSimilarity = vectorSimilarity;
        this.vdbClient = vdbClient;
        // The name and schema are derived last because genCollectionName and buildCollectionMeta
        // read vdbClient and vectorSimilarity, which must already be set.
        this.collectionName = genCollectionName(vdbClient.getEmbeddingNum(), vectorSimilarity);
        this.collectionMeta = buildCollectionMeta(collectionName);
    }

    /**
     * Field order id, vector, repoId is the row layout that bachInsert appends, and search relies
     * on the field names vector and repoId.
     */
    private CollectionMeta buildCollectionMeta(String collectionName) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        collection.addField(new IdFieldMeta());
        collection.addField(new VectorFieldMeta("vector", DataType.DOUBLE,vdbClient.getDimension(),vectorSimilarity));
        collection.addField(new FieldMeta("repoId", DataType.INT64));
        collection.setShards(2);
        collection.setReplicas(1);
        return collection;
    }


    /** Initialize collection */
    public void init() {
        // compareAndSet lets exactly one caller run the existence check and create; the others see
        // true and return at once.
        if (initialized.compareAndSet(false, true)) {
            try {
                logger.info("Initializing vector database collection: {}", collectionName);
                // An existing collection is kept as it is; its schema is not compared with
                // collectionMeta.
                boolean exist = vdbClient.existsCollection(collectionName);
                //判断表是否创建，
                if (!exist) {
                    vdbClient.createCollection(collectionMeta);
                    logger.info("Successfully initialized vector database collection: {}", collectionName);
                }else {
                    logger.info("vector database collection: {} exist ,not Initializing", collectionName);
                }
            } catch (RuntimeException e) {
                logger.error("Error initialized vector database collection: {}", collectionName, e);
                // Only a RuntimeException resets the flag, and it is rethrown to the caller
                // unchanged.
                initialized.set(false);
                throw e;
            }
        }

    }

    /**
     *
     * @param vector     匹配向量
     * @param repoIdList 匹配库列表
     * @return
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList) {
        return searchIds(vector, repoIdList, SEARCH_K);
    }

    /**
     * Runs search and turns each row into a long id. Rows whose id cannot be read, or is neither a
     * String nor a Number, are left out, so the list may be shorter than the hit count.
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
        CollectionData collectionData = search(vector, repoIdList, top);
        if (collectionData == null || collectionData.size() == 0) {
            logger.debug("Empty CollectionData, returning empty result list");
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(collectionData.size());
        for (int i = 0; i < collectionData.size(); i++) {
            try {
                Object idObj = null;
                
                // The id comes from the declared id field, falling back to a column named _id.
                if (collectionData.getMeta().getIdField() != null) {
                    idObj = collectionData.getId(i);
                } else if (collectionData.getMeta().contains("_id")) {
                    idObj = collectionData.getValue(i, "_id");
                }
                
                if (idObj != null) {
                    if (idObj instanceof String) {
                        try {
                            ids.add(Long.parseLong((String) idObj));
                        } catch (NumberFormatException e) {
                            ids.add(Long.valueOf(idObj.hashCode()));
                        }
                    } else if (idObj instanceof Number) {
                        ids.add(((Number) idObj).longValue());
                    }
                }
            } catch (Exception e) {
                logger.debug("Unable to get ID for row {}: {}", i, e.getMessage());
            }
        }
        return ids;
    }

    public CollectionData search(List<Float> vector, List<Long> repoIdList) {
        return search(vector, repoIdList, SEARCH_K);
    }

    public CollectionData search(List<Float> vector, List<Long> repoIdList, int top) {
        return search(collectionName, vector, repoIdList, top);
    }

    /**
     * Wraps every failure, including init errors, vector length mismatches and a null vector, in a
     * KDBizException that carries only the message; the cause is logged here.
     */
    public CollectionData search(String collectionName, List<Float> vector, List<Long> repoIdList, int top) throws KDBizException {
        logger.debug("milvus search params,top:{}, repoIdList:{}",top,JSON.toJSONString(repoIdList));
        //topk为0时改为1，上限为MAX_TOP
        int currenTop = top == 0 ? 1 : Math.min(top, MAX_TOP);
        logger.debug("milvus search params,exec top:{}",currenTop);

        try{
            // 1. 确保集合已经存在
            if (!initialized.get()) {
                init();
            }

            //构建向量
            double[] destVector = new double[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                destVector[i] = vector.get(i);
            }
            // 2. 调用服务的搜索方法
            String[] outFields = {"repoId"};
            // Null when repoIdList is null or empty, in which case this method adds no repoId
            // condition.
            Filter filter = buildSearchFilter(repoIdList);
            CollectionData collectionData = vdbClient.search(
                    collectionName, "vector", destVector, currenTop, outFields, filter);

            //返回给后续处理
            logger.info("search result {}", collectionData);
            return collectionData;

        }  catch (Exception e) {
            logger.error("Vector search operation failed", e);
            throw new KDBizException("Vector search err:" + e.getMessage());
        }
    }


    /**
     * One repo id yields an equality filter. Several are de-duplicated and put in an in filter,
     * e.g. [3, 3, 5] gives repoId in {3, 5} in HashSet order.
     */
    private Filter buildSearchFilter(List<Long> repoIdlist) {
        List<Filter> conditions = new ArrayList<>();
        // 添加知识库过滤条件
        if (repoIdlist != null && !repoIdlist.isEmpty()) {
            if (repoIdlist.size() == 1) {
                conditions.add(Filter.equal("repoId",repoIdlist.get(0)));
            } else {
                Set<Long> uniqueRepoIds = new HashSet<>(repoIdlist);
                Object[] knowledgeIdArray =  uniqueRepoIds.toArray();
                conditions.add(Filter.in("repoId",knowledgeIdArray));
            }
        }
        //防止空条件
        if (conditions.isEmpty()) {
            return null;
        } else if (conditions.size() == 1) {
            return conditions.get(0);
        } else {
            return Filter.and(conditions.toArray(new Filter[0]));
        }
    }


    /**
     * Removes every row through deleteAll but keeps the collection. init runs first, so a missing
     * collection is created before the delete. Init errors are rethrown as they are, while delete
     * errors become a RuntimeException carrying only the message.
     */
    public void delCollection(){
        if (!initialized.get()) {
            try {
                init();
            } catch (Exception e) {
                logger.error("Failed to initialize before deleteAll operation", e);
                throw e;
            }
        }

        try {
            logger.warn("Deleting ALL vector data in collection: {}", collectionName);

            //调用base on bos vdb 提供的方法删除所有数据
            vdbClient.deleteAll(collectionName);

            logger.info("Successfully deleted all vector data in collection: {}", collectionName);
        } catch (Exception e) {
            logger.error("Failed to delete all vector data", e);
            throw new RuntimeException("Delete all operation failed: " + e.getMessage());
        }

    }

    /**
     * 存储向量数据以及文档信息
     *
     * @param collectionData data
     */
    public void insert(CollectionData collectionData) {
        // An empty batch is rejected before init, so it never creates the collection.
        if (collectionData == null || collectionData.size() <= 0) {
            logger.warn("No vector chunks to store");
            // 内容为空的情况下抛出异常
            throw new KDBizException("分段为空，可能是空文件");
        }

        if (!initialized.get()) {
            init();
        }
        vdbClient.insert(collectionData);
        logger.info("Successfully stored vectors: count={}, collection={}",
                collectionData.size(), collectionName);
    }

    /**
     * 存储向量数据以及文档信息
     *
     * @param chunkList 向量分段列表
     */
    public void bachInsert(List<Chunk> chunkList) {

        if (chunkList == null || chunkList.isEmpty()) {
            logger.warn("No vector chunks to store");
            // 内容为空的情况下抛出异常
            throw new KDBizException("分段为空，可能是空文件");
        }
        if (!initialized.get()) {
            init();
        }
        logger.info("Storing vectors: count={}, collection={}", chunkList.size(), collectionName);

        try {
            // Capacity is the chunk count, though rows for chunks without a vector are not
            // appended.
            CollectionData collectionData = new CollectionData(collectionMeta,chunkList.size());

            for (int i = 0; i < chunkList.size(); i++) {
                Chunk chunk = chunkList.get(i);
                if (chunk != null && chunk.getVector() != null) {
                    //List<Float> 转double[]
                    List<Float> floatVector = chunk.getVector();
                    double[] doubleVector = new double[floatVector.size()];
                    for (int j = 0; j < floatVector.size(); j++) {
                        doubleVector[j] = floatVector.get(j);
                    }
                    // A chunk id of 0 counts as unset and is replaced by a random 32-character
                    // UUID without dashes.
                    String id = chunk.getId() !=0 ? String.valueOf(chunk.getId()) : UUID.randomUUID().toString().replace("-", "");
                    // Values follow the schema order: id, vector, repoId.
                    collectionData.append(new Object[]{id, doubleVector, chunk.getRepositoryId()});
                } else {
                    logger.warn("Skipping null vector chunk");
                }
            }

            // 添加到向量库
            vdbClient.insert(collectionData);
            // The logged count is the input size, including any skipped chunks.
            logger.info("Successfully stored vectors: count={}, collection={}",
                    chunkList.size(), collectionName);
        } catch (Exception e) {
            // Dimension mismatches from the wrapper also land here and are rethrown as
            // KDBizException.
            logger.error("VdbStore Failed to store vectors", e);
            throw new KDBizException("VdbStore operation failed: " + e.getMessage());
        }
    }


    /**
     * delete from vdb.
     *
     * @param idList row id list
     * @return
     */
    public boolean delByIdList(List<Long> idList) {
        //保证初始化
        if (!initialized.get()) {
            try {
                init();
            } catch (Exception e) {
                logger.error("Failed to initialize before delete operation", e);
                throw e;
            }
        }
        // Failures after init, including a null idList, are logged and reported as false rather
        // than thrown; init failures still propagate.
        try {
            logger.debug("Deleting vector chunks: count={}, collection={}",
                    idList.size(), collectionName);
            Object[] idArray = new Object[idList.size()];
            for (int i = 0; i < idList.size(); i++) {
                idArray[i] = idList.get(i);
            }
            vdbClient.delete(collectionName, idArray);

            logger.info("Successfully deleted vector chunks: count={}, collection={}",
                    idList.size(), collectionName);

            return true;
        } catch (Exception e) {
            logger.error("Failed to delete chunks: chunkIds=" + idList, e);
            return false;
        }
    }

    /**
     * Rejects null parameters before init; errors from init or from the client reach the caller
     * unwrapped.
     */
    public CollectionData query(QueryParameters parameters) {
        if (parameters == null) {
            logger.error("query No parameters, skipping operation");
            throw new IllegalArgumentException("QueryParameters cannot be null");
        }
        logger.info("query parameters:{}", JsonUtil.toJson(parameters));
        //保证初始化
        if (!initialized.get()) {
            try {
                init();
            } catch (Exception e) {
                logger.error("Failed to initialize before delete operation", e);
                throw e;
            }
        }
        CollectionData collectionData = vdbClient.query(parameters);
        logger.info("query result {}", collectionData);
        return collectionData;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getCollectionDescription() {
        return "Vector collection for GAI";
    }

    /**
     * Only COSINE adds the similarity to the name; other collections use account and model number
     * alone, and the dimension is never part of it. Example: account 1001, number Emb1 and L2 give
     * M_1001_Emb1, lowercased to m_1001_emb1.
     */
    private static String genCollectionName(String embeddingNumber, VectorSimilarity metricType) {
        RequestContext rc = RequestContext.get();
        String collection ;
        if(metricType == VectorSimilarity.COSINE){
            collection = String.format("M_%s_%s_%s", rc.getAccountId(), embeddingNumber, metricType);
        }else {
            collection = String.format("M_%s_%s", rc.getAccountId(), embeddingNumber);
        }
        collection = collection.toLowerCase();
        logger.info("milvus new collectionName：{}",collection);
        return collection;
    }
}
