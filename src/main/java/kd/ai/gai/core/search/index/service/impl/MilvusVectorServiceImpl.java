/*
 * Implements the vector store service on a Milvus server, using the client from
 * MilvusClientFactory.getClient() for each remote call. Every collection gets one fixed schema: a
 * caller-supplied VarChar id as primary key, a VarChar propertyName and a float vector of the
 * requested dimension, indexed with IVF_FLAT under an L2 or cosine metric. createCollection
 * creates the collection, builds its index and loads it. batchAddData and batchDelData write and
 * remove rows by id, search embeds a text query and returns the top-K ids with scores, and
 * queryCountByCollectionName loads a collection and reads its row count. Schema creation, insert,
 * delete and search all refer to columns by the same three name fields, so those strings must stay
 * in step.
 */
package kd.ai.gai.core.search.index.service.impl;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.GetCollectionStatisticsResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.Constant;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.FlushParam;
import io.milvus.param.collection.GetCollectionStatisticsParam;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.GetCollStatResponseWrapper;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorIndexType;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.SearchDataSource;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.search.index.base.IndexFiledType;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.VectorIndexFieldSchema;
import kd.ai.gai.core.search.index.schema.VectorIndexSchema;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Milvus向量数据库服务实现
 *
 */
public class MilvusVectorServiceImpl implements VectorService {

    /**
     * Shared by all instances; every remote call logs its parameters and raw result through it.
     */
    private static Log logger = LogFactory.getLog(MilvusVectorServiceImpl.class);

    /**
     * Primary-key column name; it is also the only output field requested by search and the column
     * named in the delete expression.
     */
    private final String PROPERTY_DATA_ID = "id";

    /**
     * VarChar column filled from VectorData.getPropertyName() on insert, limited to 256 characters
     * by getSearchFields.
     */
    private final String PROPERTY_NAME = "propertyName";

    /**
     * Float-vector column that search targets by name; its dimension is fixed when the collection
     * is created.
     */
    private final String PROPERTY_VECTOR = "propertyVector";


    /**
     * Builds the IVF extra-parameter JSON with nlist set to the given number, so for 768 it
     * returns {"nlist":768}; createIndex passes the field dimension here.
     */
    private String getDimension(int dim) {
        return String.format("{\"nlist\":%s}", dim);
    }

    /**
     * Builds the search-time JSON; nprobe is the given number times a per-tenant ratio, floored at
     * 1.
     */
    private String getNprobeParam(int dim) {
        String tenantId = RequestContext.get().getTenantId();
        // The ratio is read per tenant on every search, so changing the property takes effect
        // without a restart.
        String nprobeRatio = SystemPropertyUtils.getProptyByTenant("milvus.search.nprobe.ratio.val", tenantId);
        Double ratio;
        // An empty or missing property falls back to 0.1; a non-numeric value makes Double.valueOf
        // throw NumberFormatException and the search fails.
        if (StringUtils.isEmpty(nprobeRatio)) {
            ratio = 0.1;
        } else {
            ratio = Double.valueOf(nprobeRatio);
        }
        // The cast truncates toward zero: 768 * 0.1 = 76.8 gives 76, while 5 * 0.1 = 0.5 gives 0.
        int nprobe = (int) (dim * ratio);
        logger.info("milvus search params {}, ratio:{}, nprobe:{}", getDimension(dim), ratio, nprobe);
        // Values of 0 or 1 become 1, so nprobe is at least 1; the result offset is always 0.
        return String.format("{\"nprobe\":%s, \"offset\":0}", nprobe > 1 ? nprobe : 1);
    }

    /**
     * 创建向量集合
     *  如果存在，则不再创建
     * @param createParam 创建参数
     * @return
     */
    @Override
    public boolean createCollection(VectorCollectionCreateParam createParam) {
        // Creates a collection when needed, then loads it; an empty collection name is rejected
        // before any remote call.
        logger.info("【RAG】milvus init param:【{}】 start", JsonUtil.toJson(createParam));
        String collectionName = createParam.getCollectionName();
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus create collection ,collectionName is not empty");
        }
        // Returns false both when the collection already exists and when the create call fails;
        // the existence check in the else branch tells these two cases apart.
        boolean created = doCreateCollection(createParam);
        // The index is built only for a newly created collection, so an existing collection keeps
        // whatever index it already had.
        if (created) {
            logger.info("【RAG】milvus collectionName:{} init start", collectionName);
            VectorMetricType vectorMetricType = createParam.getVectorMetricType();
            //创建字段 和 索引
            List<VectorIndexFieldSchema> fields = getSearchFields(createParam.getDim(),vectorMetricType);
            //创建索引
            this.createIndex(new VectorIndexSchema(collectionName, createParam.getVectorMetricType() ,fields));
            logger.info("【RAG】milvus collectionName:{} init end", collectionName);
        } else if (!this.collectionNameExist(collectionName)) {
            // Reached only when creation failed and the collection still does not exist; loading
            // is skipped in this case.
            logger.error("【RAG】milvus collectionName:{} create failed", collectionName);
            return false;
        }
        // 加载集合
        logger.info("【RAG】milvus collectionName:{} doLoadCollection start", collectionName);
        // Loading runs whether or not the collection was just created. Because its result is not
        // checked, this method returns true whenever the collection exists at this point.
        this.doLoadCollection(collectionName);
        // doLoadCollection ignores a null client and does not report its result, so reaching this
        // line does not mean the load succeeded.
        logger.info("【RAG】milvus collectionName:{} doLoadCollection end", collectionName);
        return true;
    }

    /**
     * Maps the service's metric enum to the Milvus enum; only L2 and COSINE are accepted, and any
     * other value is logged and thrown as a RuntimeException.
     */
    private MetricType convertMetricType(VectorMetricType metricType){
        switch (metricType){
            case L2: return MetricType.L2;
            case COSINE: return MetricType.COSINE;
            default:{
                // The unsupported value is concatenated into the resource text, so the logged and
                // thrown message names the metric that was rejected.
                String msg = ResManager.loadKDString( "milvus 向量数据库，不支持的计算类型:"+metricType,"gai.core.milvus" +
                        ".store",
                        "ai-gai-core");
                logger.error(msg);
                throw new RuntimeException(msg);
            }
        }
    }


    /**
     * Returns the two non-key columns shared by collection creation and indexing; the primary key
     * is added separately in doCreateCollection.
     */
    @NotNull
    private List<VectorIndexFieldSchema> getSearchFields(int dim, VectorMetricType vectorMetricType) {
        List<VectorIndexFieldSchema> fields = new ArrayList<>(3);
        VectorIndexFieldSchema propertyName = new VectorIndexFieldSchema(PROPERTY_NAME, IndexFiledType.VarChar);
        propertyName.setFiledMaxLength(256);
        fields.add(propertyName);
        // The vector field records dim and metric; createIndex later uses the dim as nlist and
        // conversionFiledType uses it as the vector dimension.
        fields.add(new VectorIndexFieldSchema(PROPERTY_VECTOR, IndexFiledType.VECTOR, dim , vectorMetricType , VectorIndexType.IVF_FLAT));
        return fields;
    }

    /**
     * Throws when no client is available, returns false when the collection already exists, and
     * otherwise returns whether the create call succeeded.
     */
    private boolean doCreateCollection(VectorCollectionCreateParam createParam) {
        logger.info("【RAG】milvus doCreateCollection:【{}】开始", JsonUtil.toJson(createParam));
        MilvusServiceClient milvusServiceClient = MilvusClientFactory.getClient();
        if (milvusServiceClient == null) {
            logger.error("【RAG】milvus init milvus 未启用");
            throw new RuntimeException("milvus create collection ,collectionName is not empty");
        }
        String collectionName = createParam.getCollectionName();
        int dim = createParam.getDim();
        // Used only in the collection description text, together with the dimension.
        String embeddingNumer = createParam.getEmbeddingNumer();
        VectorMetricType vectorMetricType = createParam.getVectorMetricType();

        List<VectorIndexFieldSchema> fields = getSearchFields(dim , vectorMetricType);
        // Checking before building the request means the create RPC is never sent for an existing
        // name, so re-running createCollection is harmless.
        boolean exist = this.collectionNameExist(collectionName);
        if (exist) {
            String msg = ResManager.loadKDString(String.format("collection 【%s】 已经存在，不再重复创建", collectionName), "MilvusVectorServiceImpl_2", "ai-gai-core");
            logger.info(msg);
            return false;
        }
        //创建数据库表
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .withDescription(String.format("%s %s Vector collection for GAI", embeddingNumer, dim))
                .withShardsNum(2);
        //主键字段
        builder.addFieldType(FieldType.newBuilder()
                .withName(PROPERTY_DATA_ID)
                .withDataType(DataType.VarChar)
                .withMaxLength(128)
                .withPrimaryKey(true)
                .withAutoID(false)
                .build());
        // The id column is added explicitly above with max length 128 and no auto ID, so callers
        // must supply unique ids; any converted field named id is skipped to avoid declaring it
        // twice.
        List<FieldType> fieldTypes = this.conversionFiledType(fields);
        for (FieldType fieldType : fieldTypes) {
            if (!fieldType.getName().equals(PROPERTY_DATA_ID)) {
                builder.addFieldType(fieldType);
            }
        }
        CreateCollectionParam createCollectionParam = builder.build();
        logger.info("【RAG】milvus collectionName:【{}】创建 开始", collectionName);
        // The client is fetched again here instead of reusing the instance checked above, so the
        // factory must keep returning a usable client between the two calls.
        R<RpcStatus> createResult = MilvusClientFactory.getClient().createCollection(createCollectionParam);
        logger.info("【RAG】milvus collectionName:【{}】创建完成，result：{}", collectionName, createResult);
        return R.Status.Success.getCode() == (createResult.getStatus());
    }

    /**
     * Loads a collection into memory so it can be searched; a missing client is logged and skipped
     * rather than thrown.
     */
    public void doLoadCollection(String collectionName) {
        MilvusServiceClient milvusServiceClient = MilvusClientFactory.getClient();
        if (milvusServiceClient == null) {
            logger.error("【RAG】milvus loadCollection {} milvusServiceClient 创建失败", collectionName);
            return;
        }
        // Built without sync-load or refresh options, unlike the load in
        // queryCountByCollectionName; the result is only logged.
        R<RpcStatus> loadResult = milvusServiceClient.loadCollection(
                LoadCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .build());
        logger.info("【RAG】milvus loadCollection {} result {}", collectionName, loadResult);
    }


    /**
     * Converts schema descriptions into Milvus field types in the same order as the input list.
     */
    private List<FieldType> conversionFiledType(List<VectorIndexFieldSchema> fields) {
        List<FieldType> fieldTypeList = new ArrayList<>(5);
        for (VectorIndexFieldSchema field : fields) {
            FieldType.Builder fieldBuilder = FieldType.newBuilder().withName(field.getFieldKey());
            switch (field.getFiledType()) {
                case VECTOR:
                    int dim = field.getDim();
                    // A zero or negative dimension is rejected here before the create request is
                    // sent.
                    if (dim <= 0) {
                        throw new RuntimeException("milvus create collection dim the value must > 0");
                    }
                    fieldBuilder.withDataType(DataType.FloatVector)
                            .withDimension(field.getDim())
                            .withAutoID(false);
                    break;
                // LONG maps to Int64; getSearchFields produces no LONG field, so current schemas
                // never take this branch.
                case LONG:
                    fieldBuilder.withDataType(DataType.Int64);
                    break;
                case VarChar:
                    fieldBuilder.withDataType(DataType.VarChar);
                    // The max length comes from the schema object; propertyName sets it to 256 in
                    // getSearchFields.
                    fieldBuilder.withMaxLength(field.getFiledMaxLength());
                    break;
                default:
                    // Any other type aborts the whole conversion, so no partial schema reaches the
                    // create call.
                    throw new RuntimeException("field type not supported");

            }
            fieldTypeList.add(fieldBuilder.build());
        }
        return fieldTypeList;
    }

    /**
     * 查询collectionName 是否存在
     *
     * @param collectionNameParam
     * @return
     */
    @Override
    public boolean collectionExist(VectorCollectionNameParam collectionNameParam) {
        logger.info("【RAG】milvus check hasCollection collectionName：{} start  ", JsonUtil.toJson(collectionNameParam));
        String collectionName = collectionNameParam.getCollectionName();
        // Delegates to the private check, which also serves createCollection and
        // doCreateCollection.
        boolean exist = collectionNameExist(collectionName);
        return exist;
    }

    @NotNull
    private boolean collectionNameExist(String collectionName) {
        MilvusServiceClient milvusServiceClient = MilvusClientFactory.getClient();
        // The client is used without a null check, unlike doCreateCollection and doLoadCollection.
        R<Boolean> result = milvusServiceClient.hasCollection(
                HasCollectionParam.newBuilder()
                        .withCollectionName(collectionName)
                        .build());
        logger.info("【RAG】milvus hasCollection end result:{} ", result);
        // Returns the boolean carried in the server response.
        return result.getData().booleanValue();
    }


    /**
     * 从向量数据库删除一个集合
     *
     * @param dropParam 集合删除参数
     * @return
     */
    @Override
    public boolean dropCollection(VectorCollectionDropParam dropParam) {
        logger.info("【RAG】milvus delete collection start,dropParam: {}", JsonUtil.toJson(dropParam));
        String collectionName = dropParam.getCollectionName();
        // Success is read only from the status code; dropping a collection also removes its rows
        // and index.
        R<RpcStatus> delResult = MilvusClientFactory.getClient().dropCollection(DropCollectionParam.newBuilder()
                .withCollectionName(collectionName)
                .build());
        logger.info("【RAG】milvus delete collection {} result {}", collectionName, delResult);
        return R.Status.Success.getCode() == (delResult.getStatus());
    }

    /**
     * 创建索引
     *
     * @param indexSchema 向量索引字段，仅对向量字段创建索引
     * @return
     * @throws RuntimeException
     */
    @Override
    public boolean createIndex(VectorIndexSchema indexSchema) {
        logger.info("【RAG】milvus 索引创建开始，indexSchema：{}", JsonUtil.toJson(indexSchema));
        String collectionName = indexSchema.getCollectionName();
        List<VectorIndexFieldSchema> indexFields = indexSchema.getIndexFields();
        // A null or empty field list is rejected before any remote call.
        if (indexFields == null || indexFields.isEmpty()) {
            throw new RuntimeException("milvus create collection index field is not empty");
        }
        // One metric applies to the whole index and is taken from the schema, not from each field.
        MetricType metricType = this.convertMetricType(indexSchema.getVectorMetricType());
        CreateIndexParam.Builder builder = CreateIndexParam.newBuilder();
        // Only VECTOR fields configure the builder; each one overwrites the same builder settings,
        // so with several vector fields the last one is the one indexed.
        for (VectorIndexFieldSchema indexField : indexFields) {
            if (IndexFiledType.VECTOR == indexField.getFiledType()) {
                builder.withCollectionName(collectionName)
                        .withFieldName(indexField.getFieldKey())
                        .withIndexType(IndexType.IVF_FLAT)
                        .withMetricType(metricType)
                        .withExtraParam(this.getDimension(indexField.getDim()))
                        .withSyncMode(Boolean.FALSE);
            }
        }
        CreateIndexParam createIndexParam = builder.build();
        R<RpcStatus> indexResult = MilvusClientFactory.getClient().createIndex(createIndexParam);
        logger.info("【RAG】milvus {} 索引 创建完成，result：{}", collectionName, indexResult);
        return R.Status.Success.getCode() == (indexResult.getStatus());
    }

    /**
     * 批量新增数据
     * @return
     * @throws RuntimeException
     */
    @Override
    public boolean batchAddData(VectorDataAddParam dataAddParam) {
        // Inserts rows column by column; the three lists below are filled in one loop so that
        // position i in each refers to the same VectorData.
        String collectionName = dataAddParam.getCollectionName();
        List<VectorData> indexDatas = dataAddParam.getVectorDataList();
        // An empty collection name or an empty data list fails fast before any remote call.
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus collection batch add data. collectionName is not empty");
        }
        if (indexDatas == null || indexDatas.isEmpty()) {
            throw new RuntimeException("milvus collection batch add data. indexData is not empty");
        }
        int size = indexDatas.size();
        List<String> dataIds = new ArrayList<>(size);
        List<String> propertyNames = new ArrayList<>(size);
        List<List<Float>> propertyVectorList = new ArrayList<>(size);
        List<InsertParam.Field> fieldList = new ArrayList<>();
        for (VectorData indexData : indexDatas) {
            dataIds.add(indexData.getId());
            propertyNames.add(indexData.getPropertyName());
            propertyVectorList.add(indexData.getPropertyVector());
        }
        // Column names must match the schema from doCreateCollection; every vector must have the
        // collection's dimension and every id at most 128 characters.
        fieldList.add(new InsertParam.Field(PROPERTY_DATA_ID, dataIds));
        fieldList.add(new InsertParam.Field(PROPERTY_NAME, propertyNames));
        fieldList.add(new InsertParam.Field(PROPERTY_VECTOR, propertyVectorList));
        InsertParam insertParam =
                InsertParam.newBuilder().withCollectionName(collectionName).withFields(fieldList).build();
        R<MutationResult> insertResult = MilvusClientFactory.getClient().insert(insertParam);
        logger.info("【RAG】milvus batch add result:{}", insertResult);
        // Only the status code is checked; no flush follows the insert, unlike batchDelData.
        return R.Status.Success.getCode() == (insertResult.getStatus());
    }

    /**
     * 通用的删除方法
     * @return
     */
    @Override
    public boolean batchDelData(VectorDataDelParam delParam) {
        // Deletes rows by primary key and flushes the collection when the delete succeeds.
        logger.info("【RAG】milvus batch del delParam is :{}",JsonUtil.toJson(delParam));
        String collectionName = delParam.getCollectionName();
        List<VectorDataDelParam.DelData> datas = delParam.getDelDataList();
        if (StringUtils.isEmpty(collectionName)) {
            throw new RuntimeException("milvus collection batch add data. collectionName is not empty");
        }
        if (datas ==null || datas.isEmpty()) {
            throw new RuntimeException("milvus collection batch del data. idList is not empty");
        }
        List<String> dataIds = new ArrayList<>(datas.size());
        for (VectorDataDelParam.DelData data : datas) {
            dataIds.add( data.getId());
        }
        // Each id is wrapped in double quotes and joined with commas, so ids a and b give the
        // expression id in ["a","b"].
        String idsStr = dataIds.stream().map(id -> "\"" + id + "\"").collect(Collectors.joining(","));
        String expr = PROPERTY_DATA_ID + " in [" + idsStr + "]";

        DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(collectionName)
                .withExpr(expr)
                .build();
        R<MutationResult> r = MilvusClientFactory.getClient().delete(deleteParam);
        logger.info("【RAG】milvus batch del {} ,result {}", expr, r);

        // The flush waits up to the library's maximum flush timeout, so a successful delete can
        // block for that long.
        if (R.Status.Success.getCode() == r.getStatus()) {
            FlushParam flushParam = FlushParam.newBuilder()
                    .addCollectionName(collectionName)
                    .withSyncFlushWaitingTimeout(Constant.MAX_WAITING_FLUSHING_TIMEOUT)
                    .build();
            R<FlushResponse> flushResponseR = MilvusClientFactory.getClient().flush(flushParam);
            // A failed flush is only logged; the return value below reflects the delete status
            // alone.
            if (flushResponseR.getStatus().intValue() == R.Status.Success.getCode()) {
                logger.info("【RAG】milvus batch del data flush ok");
            } else {
                logger.error("【RAG】milvus batch del data flush error");
            }
        }
        return R.Status.Success.getCode() == (r.getStatus());
    }

    /**
     * 搜索
     *
     * @param searchParam
     * @return
     */
    @Override
    public List<StructuredSearchResultData> search(VectorDataSearchParam searchParam) {
        // Embeds the query text, runs a single-vector top-K search and returns ids with scores;
        // any failure status or empty hit list yields an empty list.
        logger.info("【RAG】milvus search params:{}",JsonUtil.toJson(searchParam));
        String collectionName = searchParam.getCollectionName();
        String query = searchParam.getQuery();
        int topK = searchParam.getTopK();
        searchParam.getSimilarity();
        LLM embeddingModel = searchParam.getEmbeddingModel();
        VectorMetricType vectorMetricType = searchParam.getVectorMetricType();
        // The dimension from the embedding executor is used only to size nprobe in getNprobeParam.
        int dim = EmbeddingServiceFactory.getExecutor(embeddingModel,vectorMetricType).getDimension();
        MetricType metricType = this.convertMetricType(vectorMetricType);
        // Q2V throws KDBizException when embedding fails, so that error reaches the caller instead
        // of an empty list.
        List<Float> vector = Q2V(query, embeddingModel);
        // Only the id column is returned; names and vectors are not fetched.
        List<String> search_output_fields = Collections.singletonList(PROPERTY_DATA_ID);
        List<List<Float>> search_vectors = Collections.singletonList(vector);
        SearchParam milvusSearchParam = SearchParam.newBuilder()
                .withCollectionName(collectionName)
                .withMetricType(metricType)
                .withOutFields(search_output_fields)
                .withTopK(topK)
                .withVectors(search_vectors)
                .withVectorFieldName(PROPERTY_VECTOR)
                .withParams(this.getNprobeParam(dim))
                .build();
        R<SearchResults> respSearch = MilvusClientFactory.getClient().search(milvusSearchParam);
        // Status 0 is the success code; any other status falls through to the error log and empty
        // result.
        if (respSearch.getStatus() == 0) {
            SearchResults respSearchData = respSearch.getData();
            logger.info("【RAG】milvus search result {}", JsonUtil.toJson(respSearchData));
            // Ids are read as string ids, which matches the VarChar primary key of this schema.
            List<String> ids = respSearchData.getResults().getIds().getStrId().getDataList();
            logger.info("【RAG】:检索块IDS:{}", ids);
            if (ids == null || ids.size() <= 0) {
                logger.warn( "【RAG】本次未检索到块数据");
            } else {
                List<StructuredSearchResultData> datas = new ArrayList<>(ids.size());
                SearchResultsWrapper searchWrapper = new SearchResultsWrapper(respSearchData.getResults());
                // Scores for the first and only query vector; the loop pairs them with ids by the
                // same index.
                List<SearchResultsWrapper.IDScore> idScores = searchWrapper.getIDScore(0);
                int size = idScores.size();
                for (int i = 0; i < size; i++) {
                    String id = ids.get(i);
                    SearchResultsWrapper.IDScore idScore = idScores.get(i);
                    float milvusScore = idScore.getScore();
                    // 将余弦相似度映射到 [0, 1]
                    if (metricType==MetricType.COSINE){
                        // Cosine scores are mapped from [-1, 1] to [0, 1]: 0.6 becomes 0.8 and -1
                        // becomes 0, while anything at or above 1 is clamped to 1; L2 distances
                        // are returned unchanged.
                        milvusScore = milvusScore >= 1f ? 1f : (1f + milvusScore) / 2f;
                    }
                    datas.add(new StructuredSearchResultData(id, SearchDataSource.MILVUS, milvusScore));
                }
                return datas;
            }
        }

        logger.error("【RAG】milvus search result {}", respSearch);
        // Returns the raw EMPTY_LIST, which is immutable, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * 统计集合中的数据条数
     *
     */
    @Override
    public long queryCountByCollectionName(VectorDataCountParam countParam) {
        // Loads the collection synchronously with refresh, then reads its row count from the
        // collection statistics.
        logger.info("【RAG】milvus query total params:{}" , JsonUtil.toJson(countParam));
        String collectionName = countParam.getCollectionName();
        /**
         * 先 load collection
         */
        LoadCollectionParam loadCollectionParam = LoadCollectionParam.newBuilder().withCollectionName(collectionName).withRefresh(true).withSyncLoad(true).build();
        // The load result is only logged; a failed load does not stop the statistics call.
        R<RpcStatus> loadResult = MilvusClientFactory.getClient().loadCollection(loadCollectionParam);
        logger.info("【RAG】milvus query total by load collectionName :{}" , JsonUtil.toJson(loadResult));

        GetCollectionStatisticsParam statisticsParam = GetCollectionStatisticsParam.newBuilder()
                .withCollectionName(collectionName)
                .build();
        R<GetCollectionStatisticsResponse>  statisticsResponseR =MilvusClientFactory.getClient().getCollectionStatistics(statisticsParam);
        // A successful statistics call returns the row count from the response wrapper; any other
        // status is thrown as KDBizException with REPO_MILVUS_ERR and the server message.
        if (statisticsResponseR.getStatus().intValue() == R.Status.Success.getCode()){
            GetCollStatResponseWrapper wrapper = new GetCollStatResponseWrapper(statisticsResponseR.getData());
            long total = wrapper.getRowCount();
            logger.info("【RAG】milvus query total by collectionName :{}" , total);
            return total;
        }

        logger.error("【RAG】milvus query total by collectionName error :{}" , JsonUtil.toJson(statisticsResponseR));
        throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_MILVUS_ERR ,
                statisticsResponseR.getMessage()));
    }
    /**
     * Embeds one query string and returns its vector, throwing KDBizException when the embedding
     * result code is not OK or no vector comes back.
     */
    @NotNull
    private List<Float> Q2V(String query, LLM embeddingModel) {
        // The executor is always fetched with COSINE here, whatever metric the search itself uses.
        Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(embeddingModel, VectorMetricType.COSINE).embedding(Collections.singletonList(query));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Only the first vector is used, since exactly one query string was sent.
        List<Float> vector = result4Embedding.getVectorList().get(0);
        if (vector == null || vector.isEmpty()) {
            logger.error(Errors.EMBEDDING_ERROR.getMessage());
            throw new KDBizException(Errors.EMBEDDING_ERROR);
        }
        return vector;
    }

}
