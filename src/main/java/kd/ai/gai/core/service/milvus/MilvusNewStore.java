/*
 * Wraps one Milvus collection as a vector store for Chunk rows, each holding a manually assigned
 * Int64 id, a repoId and a float vector of the configured dimension. Construction only copies the
 * collection name and dimension from the config, so init must run before use: it creates the
 * collection, adds an IVF_FLAT cosine index only when the collection is new, and then loads it
 * into memory. Searches filter by repository ids and clamp the result count. Insert, batch insert
 * and delete address rows by the same three field names the schema declares. Every call fetches
 * the client from MilvusClientFactory instead of holding one.
 */
package kd.ai.gai.core.service.milvus;

import com.alibaba.fastjson.JSON;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.VectorIndexType;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusBaseDao;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

/**
 * Milvus 向量存储，每个实例对应一个 collection
 * @see kd.ai.gai.core.service.milvus.MilvusStoreManager
 */
public class MilvusNewStore extends MilvusBaseDao<Chunk> {

    private static Log logger = LogFactory.getLog(MilvusNewStore.class);

    private static final int SEARCH_K = 5;// 默认返回条数
    private static final int MAX_TOP = 100;// 查询条数上限

    private final MilvusConfig milvusConfig;
    private final String collectionName;

    /**
     * Vector dimension from the config; it sizes the vector field and is also used as the nlist
     * value of the index and as the base for nprobe at search time.
     */
    private final int dim;

    /**
     * 是否初始化完成了
     */
    private boolean initialized=false;

    public MilvusNewStore(MilvusConfig milvusConfig) {
        this.milvusConfig = milvusConfig;
        this.collectionName = milvusConfig.getCollectionName();
        this.dim = milvusConfig.getDimension();
        this.initialized=true;
    }

    /**
     * Callers such as MilvusStoreManager run this once after construction. The id field is not
     * listed here because doCreateCollection adds it as the primary key itself.
     */
    @Override
    public void init() {

        List<FieldType> fieldTypeList = new ArrayList<>();

        FieldType fieldType = FieldType.newBuilder()
                .withName("vector")
                .withDataType(DataType.FloatVector)
                .withDimension(dim)
                .withAutoID(false)
                .build();
        fieldTypeList.add(fieldType);

        FieldType fieldType2 = FieldType.newBuilder()
                .withName("repoId")
                .withDataType(DataType.Int64)
                .build();
        fieldTypeList.add(fieldType2);


        // Returns true only when a new collection was created, so an existing collection keeps its
        // index and is not re-indexed.
        boolean success = this.doCreateCollection(fieldTypeList);
        if (success) {
            logger.info("collectionName:{} milvus createIndex start", this.collectionName);
            this.createIndex();
            logger.info("collectionName:{} milvus createIndex end", this.collectionName);
        }
        // Loading runs even when creation was skipped or failed, because an existing collection
        // still has to be loaded into memory before Milvus will search it.
        logger.info("collectionName:{} milvus doLoadCollection start", this.collectionName);
        this.doLoadCollection();
        logger.info("collectionName:{} milvus doLoadCollection end", this.collectionName);

    }

    /**
     * 获取向量维度
     */
    @Override
    public int getDimension() {
        return dim;
    }

    /**
     * 获取 collectionName
     */
    @Override
    public String getCollectionName() {
        return collectionName;
    }


    @Override
    public String getCollectionDescription() {
        return "Vector collection for GAI";
    }


    /**
     * Builds a fixed IVF_FLAT index with the COSINE metric on the vector field, with nlist equal
     * to the dimension. Sync mode is off, so the request returns without waiting for the index
     * build. The client comes from the factory directly, without the null check that doCreateIndex
     * makes.
     */
    @Override
    public void createIndex() {
        // 创建索引
        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(this.collectionName)
                .withFieldName("vector")
                .withIndexType(IndexType.IVF_FLAT)
                .withMetricType(io.milvus.param.MetricType.COSINE)
                .withExtraParam(getDimensionParam(dim))
                .withSyncMode(Boolean.FALSE)
                .build();
        R<RpcStatus> indexResult = MilvusClientFactory.getClient().createIndex(createIndexParam);
        logger.info("milvus {} 索引 创建完成，result：{}", this.collectionName, indexResult);
    }


    /**
     * Maps the platform metric enum to the Milvus one; any value other than L2 or COSINE is logged
     * and thrown as a RuntimeException with a localized message.
     */
    private MetricType convertMetricType(VectorMetricType metricType) {
        switch (metricType) {
            case L2:
                return MetricType.L2;
            case COSINE:
                return MetricType.COSINE;
            //不出现下列值，无法处理；
            default:
                String msg = ResManager.loadKDString("milvus 向量数据库，不支持的计算类型:" + metricType, "gai.core.milvus.store.0", "ai-gai-core");
                logger.error(msg);
                throw new RuntimeException(msg);
        }
    }

    /**
     * Only IVF_FLAT maps; any other index type is logged and rejected with a RuntimeException.
     */
    private IndexType convertIndexType(VectorIndexType indexType) {
        switch (indexType) {
            case IVF_FLAT:
                return IndexType.IVF_FLAT;
            //不出现下列值，无法处理；
            default:
                String msg = ResManager.loadKDString("milvus 向量数据库，不支持的索引类型:" + indexType, "gai.core.milvus.store.1", "ai-gai-core");
                logger.error(msg);
                throw new RuntimeException(msg);
        }
    }



    /**
     * For a dimension of 768 this yields {"nlist":768}.
     */
    private String getDimensionParam(int dim) {
        return String.format("{\"nlist\":%s}", dim);
    }

    /**
     * Derives nprobe as dim times a per-tenant ratio read from system properties, with 0.1 used
     * when the property is unset, so a request context must be present. With dim 768 and no
     * property, 768 * 0.1 = 76.8 truncates to 76. Any product below 2 is raised to 1, so nprobe is
     * at least 1. A non-numeric property makes Double.valueOf throw NumberFormatException.
     */
    private String getNprobeParam(int dim) {
        String tenantId = RequestContext.get().getTenantId();
        String ratioStr = SystemPropertyUtils.getProptyByTenant("milvus.search.nprobe.ratio.val", tenantId);

        Double ratio;
        if (StringUtils.isEmpty(ratioStr)) {
            ratio = 0.1;//默认使用比例
        } else {
            ratio = Double.valueOf(ratioStr);
        }
        int nprobe = (int) (dim * ratio);
        logger.info("milvus search params nlist:{}, ratio:{}, nprobe:{}", dim, ratio, nprobe);
        return String.format("{\"nprobe\":%s, \"offset\":0}", nprobe > 1 ? nprobe : 1);
    }



    /**
     * @param vector inputVector 输入向量
     * @param repoId
     */
    @Override
    public List<Long> searchIds(List<Float> vector, List<Long> repoId) {
        return searchIds(vector, repoId, SEARCH_K);
    }


    /**
     * 只获取ID
     *
     * @param vector inputVector 输入向量
     * @param repoId
     * @param top    要查询的最大值
     */
    @Override
    public List<Long> searchIds(List<Float> vector, List<Long> repoId, int top) {
        // The ids are read from the IntId list because the primary key is Int64; a failed search
        // yields null rather than an empty list.
        SearchResults search = search(vector, repoId, top);
        if (search != null) {
            return search.getResults().getIds().getIntId().getDataList();
        }
        return null;
    }

    /**
     * @param vector inputVector 输入向量
     * @param repoId
     */
    @Override
    public SearchResults search(List<Float> vector, List<Long> repoId) {
        return search(vector, repoId, SEARCH_K);
    }

    @Override
    public SearchResults search(List<Float> vector, List<Long> repoIdList, int top) {
        // The nprobe parameter is recomputed on each call, so a change to the tenant ratio
        // property applies to the next search.
        return search(this.collectionName, vector, repoIdList, top, getNprobeParam(dim));
    }

    /**
     * @param collectionName
     * @param vector         inputVector 输入向量
     * @param top            要查询的最大值
     * @param repoIdList
     */
    @Override
    public SearchResults search(String collectionName, List<Float> vector, List<Long> repoIdList, int top, String nprobeParam) {
        logger.info("milvus search params,top:{}, repoIdList:{}", top, JSON.toJSONString(repoIdList));
        // Clamps the requested count: 0 becomes 1, 250 becomes 100, and 5 stays 5.
        int currenTop = (top == 0) ? 1 : Math.min(top, MAX_TOP);
        logger.info("milvus search params,exec top:{}", currenTop);
        List<String> search_output_fields = Collections.singletonList("repoId");
        List<List<Float>> search_vectors = Collections.singletonList(vector);
        // Builds an OR filter over repository ids, so [3, 7] gives "repoId == 3 or repoId == 7".
        // The loop leaves a trailing " or " that the delete below trims, so repoIdList needs at
        // least one element.
        StringBuilder exprBuilder = new StringBuilder();
        String or = " or ";
        for (Long repoId : repoIdList) {
            exprBuilder.append("repoId == ").append(repoId).append(or);
        }
        exprBuilder.delete(exprBuilder.length() - or.length(), exprBuilder.length());
        // The metric here is always COSINE, whatever metric type the store was requested with,
        // which matches the index that createIndex builds. Only repoId is requested as an output
        // field.
        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(io.milvus.param.MetricType.COSINE)
                .withOutFields(search_output_fields)
                .withTopK(currenTop)
                .withVectors(search_vectors)
                .withVectorFieldName("vector")
                .withExpr(exprBuilder.toString())
                // 这里只处理了cosine
                .withParams(nprobeParam)
                .build();

        MilvusServiceClient client = getClient();
        R<SearchResults> respSearch = client.search(searchParam);

        // Status 0 means success; any other status is logged and turned into null, which searchIds
        // passes on.
        if (respSearch.getStatus() == 0) {
            logger.info("milvus search result {}", JsonUtil.toJson(respSearch.getData()));
            return respSearch.getData();
        }
        logger.error("milvus search result {}", respSearch);
        return null;
    }

    @Override
    public MilvusServiceClient getClient() {
        return MilvusClientFactory.getClient();
    }

    /**
     * Returns quietly when the factory yields no client; otherwise it sends the caller's index
     * request and logs the status without checking it.
     */
    @Override
    public void doCreateIndex(CreateIndexParam requestParam) {
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            return;
        }
        R<RpcStatus> indexResult = milvusServiceClient.createIndex(requestParam);
        logger.info("{} 索引 {} 创建完成，result：{}", this.collectionName, requestParam.getCollectionName(), indexResult);
    }

    /**
     * Returns true only when this call created the collection. It returns false when no client is
     * available, when the credentials are rejected, when the collection already exists, or when
     * creation returns a non-zero status.
     */
    @Override
    public boolean doCreateCollection(List<FieldType> fieldTypeList) {

        logger.info("milvus doCreateCollection start ");
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            logger.info("init milvus未启用");
            return false;
        }

        logger.info("milvus hasCollection start ");
        R<Boolean> result = milvusServiceClient.hasCollection(HasCollectionParam.newBuilder()
                .withCollectionName(this.collectionName)
                .build());
        // hasCollection carries no data when the call failed. An error message containing
        // username, password or correct is treated as bad credentials, and the client is closed.
        // Other failures fall through, and creation is still attempted.
        if (result.getData() == null) {
            String message = result.getException().getMessage();
            if (message.contains("username") || message.contains("password") || message.contains("correct")) {
                logger.info("init milvus账号密码不对!!!!!!!");
                milvusServiceClient.close();
                return false;
            }
        }
        logger.info("milvus hasCollection end result:{} ", result);

        // 返回true 表示已经存在，那么不需要在做其他操作了
        if (result.getData() == Boolean.TRUE) {
            logger.info("{} collection 已经存在，不再重复创建", this.collectionName);
            return false;
        }
        // key字段
        String id = "id";

        // The schema always starts with an Int64 primary key named id whose values callers supply;
        // two shards are requested.
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
                .withCollectionName(this.collectionName)
                .withDescription("Vector collection for GAI")
                .withShardsNum(2)
                .addFieldType(FieldType.newBuilder()
                        .withName(id)
                        .withDataType(DataType.Int64)
                        // 主键
                        .withPrimaryKey(true)
                        // 手动维护id
                        .withAutoID(false)
                        .build());
        // Skips any caller field also named id, so the primary key is not declared twice.
        for (FieldType fieldType : fieldTypeList) {
            if (!fieldType.getName().equals(id)) {
                builder.addFieldType(fieldType);
            }
        }
        CreateCollectionParam createCollectionParam = builder.build();
        logger.info("{} 创建 开始", this.collectionName);
        R<RpcStatus> createResult = milvusServiceClient.createCollection(createCollectionParam);
        logger.info("{} 创建完成，result：{}", this.collectionName, createResult);
        if (createResult.getStatus() == 0) {
            return true;
        }
        return false;
    }


    /**
     * Logs the load status without checking it, so a failed load shows up only in the log and in
     * later searches.
     */
    @Override
    public void doLoadCollection() {
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            logger.error("loadCollection {} milvusServiceClient 创建失败", this.collectionName);
            return;
        }
        R<RpcStatus> loadResult = milvusServiceClient.loadCollection(LoadCollectionParam.newBuilder()
                .withCollectionName(this.collectionName)
                .build());
        logger.info("loadCollection {} result {}", this.collectionName, loadResult);
    }


    /**
     * Drops the whole collection with its data; a non-zero status is thrown as a RuntimeException.
     */
    @Override
    public void delCollection() {
        R<RpcStatus> loadResult = getClient().dropCollection(DropCollectionParam.newBuilder()
                .withCollectionName(this.collectionName)
                .build());
        if (loadResult.getStatus().equals(0)) {
            logger.info("del  Collection {} result {}", this.collectionName, loadResult);
            return;
        }
        throw new RuntimeException("加载失败。。。");
    }


    /**
     * Passes the caller's DeleteParam to the client's delete, which removes the entities matching
     * its expression. It returns quietly when there is no client and only logs the result.
     */
    @Override
    public void deleteIndex(DeleteParam deleteParam) {
        logger.info("milvus del index param:{}", JsonUtil.toJson(deleteParam));
        MilvusServiceClient client = getClient();
        if (client == null) {
            logger.info("milvus del index client is null");
            return;
        }
        R<MutationResult> delete = client.delete(deleteParam);
        logger.info("milvus del index reulet:{}", JsonUtil.toJson(delete));
    }



    /**
     * Sends one row as three single-element columns whose names must match the schema fields id,
     * repoId and vector. A null chunk, or one whose getChunk() is empty, is rejected with
     * KDBizException before any call. The vector length must equal the collection dimension for
     * Milvus to accept the row. Returns whether the status equals the success code.
     */
    @Override
    public boolean insert(Chunk chunk) {
        List<Long> idList = new ArrayList<>();
        List<Long> repoIdList = new ArrayList<>();
        List<List<Float>> vectorListList = new ArrayList<>();
        if (chunk == null || chunk.getChunk().isEmpty()) {
            throw new KDBizException("分段为空，可能是空文件");
        }
        idList.add(chunk.getId());
        repoIdList.add(chunk.getRepositoryId());
        vectorListList.add(chunk.getVector());

        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field("id", idList));
        fieldList.add(new InsertParam.Field("repoId", repoIdList));
        fieldList.add(new InsertParam.Field("vector", vectorListList));

        InsertParam insertParam = InsertParam.newBuilder().withCollectionName(this.collectionName).withFields(fieldList).build();

        R<MutationResult> insertResult = getClient().insert(insertParam);
        logger.info("milvus batch insert {}", insertResult);
        return insertResult.getStatus() == R.Status.Success.getCode();
    }


    /**
     * Column-oriented insert: the i-th entry of each of the three lists belongs to the i-th chunk,
     * so all lists are filled in one loop to keep them aligned. A null or empty list throws before
     * any call, and a non-zero status becomes a KDBizException carrying the server message.
     */
    @Override
    public void bachInsert(List<Chunk> chunkList) {
        if (chunkList == null || chunkList.isEmpty()) {
            throw new KDBizException("分段为空，可能是空文件");
        }
        List<Long> idList = new ArrayList<>(chunkList.size());
        List<Long> repoIdList = new ArrayList<>(chunkList.size());
        List<List<Float>> vectorListList = new ArrayList<>(chunkList.size());

        for (Chunk chunk : chunkList) {
            idList.add(chunk.getId());
            repoIdList.add(chunk.getRepositoryId());
            vectorListList.add(chunk.getVector());
        }

        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field("id", idList));
        fieldList.add(new InsertParam.Field("repoId", repoIdList));
        fieldList.add(new InsertParam.Field("vector", vectorListList));

        InsertParam insertParam = InsertParam.newBuilder().withCollectionName(this.collectionName).withFields(fieldList).build();

        R<MutationResult> insertResult = getClient().insert(insertParam);
        logger.info("milvus batch insert {}", insertResult);
        if (insertResult.getStatus() != 0) {
            throw new KDBizException("milvus batch insert err:" + insertResult.getMessage());
        }
    }


    /**
     * Deletes by primary key with an expression such as "id in [1,2,3]" for ids 1, 2 and 3. A null
     * or empty list is logged and returns false without contacting Milvus. Otherwise the result is
     * whether the status equals the success code.
     */
    @Override
    public boolean delByIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            logger.error("milvus del idList param is :{}", idList);
            return false;
        }

        StringBuilder expr = new StringBuilder("id");
        // id in [1,2,3]
        expr.append(" in [");
        String idStr = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
        expr.append(idStr);
        expr.append(']');

        DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(this.collectionName)
                .withExpr(expr.toString())
                .build();
        R<MutationResult> r = getClient().delete(deleteParam);
        logger.info("milvus del {} ,result {}", expr, r);
        return R.Status.Success.getCode() == r.getStatus();
    }

}
