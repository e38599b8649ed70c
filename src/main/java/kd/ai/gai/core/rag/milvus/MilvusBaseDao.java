/*
 * Stores and searches chunk embedding vectors in a Milvus collection whose name, dimension and
 * description come from subclasses. init creates the collection with an id primary key, a float
 * vector field and an Int64 repoId field, builds an IVF_FLAT L2 index only when the collection is
 * new, then loads it, since Milvus searches a collection only once it is loaded. Inserts write
 * parallel id, repoId and vector columns, and searches filter by repository ids. Every call gets
 * the current tenant's shared client from MilvusClientFactory, so the RequestContext tenant
 * decides which server is used.
 */
package kd.ai.gai.core.rag.milvus;

import com.alibaba.fastjson.JSON;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FlushResponse;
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
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

public abstract class MilvusBaseDao<T> implements IMilvusDao {
    private static Log log = LogFactory.getLog(MilvusBaseDao.class);

    /**
     * Hit count used by the search overloads that take no top argument.
     */
    private static final int SEARCH_K = 5;
    /**
     * Upper bound for topK; larger requested values are cut down to this.
     */
    private static final int MAX_TOP = 100;

    /**
     * Sync mode is off, so this returns before the index is built; the field name must match the
     * vector field declared in init.
     */
    public void createIndex() {
        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                                                            .withCollectionName(getCollectionName())
                                                            .withFieldName("vector")
                                                            .withIndexType(IndexType.IVF_FLAT)
                                                            .withMetricType(MetricType.L2)
                                                            .withExtraParam(getDimensionParam())
                                                            .withSyncMode(Boolean.FALSE)
                                                            .build();
        doCreateIndex(createIndexParam);
    }

    /**
     * nlist is set to the subclass's vector dimension, so a 1024-dimension collection gets
     * {"nlist":1024}; getNprobeParam derives nprobe from the same number.
     */
    private String getDimensionParam() {
        return String.format("{\"nlist\":%s}", getDimension());
    }

    /**
     * Reads the tenant ratio property, defaulting to 0.10 when empty, and truncates dimension ×
     * ratio: 1024 × 0.10 = 102.4 gives 102, and results of 1 or less are sent as 1. A non-numeric
     * property makes Double.valueOf throw NumberFormatException.
     */
    private String getNprobeParam() {
        // nprobe 按 nlist 的比例计算，默认比例是全量查询的10%
        RequestContext requestContext = RequestContext.get();
        String tenantId = requestContext.getTenantId();
        String ratioStr = SystemPropertyUtils.getProptyByTenant("milvus.search.nprobe.ratio.val", tenantId);
        Double ratio = StringUtils.isEmpty(ratioStr) ? 0.10 : Double.valueOf(ratioStr);

        int nprobe = (int) (getDimension() * ratio);
        log.info("milvus search params nlist:{}, ratio:{}, nprobe:{}", getDimension(), ratio, nprobe);
        return String.format("{\"nprobe\":%s, \"offset\":0}", (nprobe > 1 ? nprobe : 1));
    }


    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList) {
        return searchIds(vector, repoIdList, SEARCH_K);
    }

    /**
     * Returns the Int64 primary keys of the hits in result order, or null when the search failed;
     * with the single query vector these are that vector's nearest chunks.
     */
    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
        SearchResults results = search(vector, repoIdList, top);
        if (results != null) {
            return results.getResults().getIds().getIntId().getDataList();
        }
        return null;
    }


    public SearchResults search(List<Float> vector, List<Long> repoIdList) {
        return search(vector, repoIdList, SEARCH_K);
    }

    @Override
    public SearchResults search(List<Float> vector, List<Long> repoIdList, int top) {
        return search(getCollectionName(), vector, repoIdList, top, getNprobeParam());
    }

    /**
     * top 0 becomes 1 and top 250 becomes 100; repoIdList [7, 9] yields the filter "repoId == 7 or
     * repoId == 9". One query vector is sent, repoId is the only extra output field, and a
     * non-success status is logged and returned as null.
     */
    public SearchResults search(String collectionName, List<Float> vector, List<Long> repoIdList, int top, String nprobeParam) {
        log.info("milvus search params,top:{}, repoIdList:{}", top, JSON.toJSONString(repoIdList));
        // top 为0时兜底为1，且不超过 MAX_TOP
        int currenTop = top == 0 ? 1 : Math.min(top, MAX_TOP);
        log.info("milvus search params,exec top:{}", currenTop);
        List<String> search_output_fields = Collections.singletonList("repoId");
        List<List<Float>> search_vectors = Collections.singletonList(vector);
        StringBuilder exprBuilder = new StringBuilder();
        String or = " or ";
        for (Long repoId : repoIdList) {
            exprBuilder.append("repoId == ").append(repoId).append(or);
        }
        // repoIdList must hold at least one id: with none, the start index here is negative and
        // StringBuilder throws.
        exprBuilder.delete(exprBuilder.length() - or.length(), exprBuilder.length());

        SearchParam searchParam = SearchParam.newBuilder()
            .withCollectionName(collectionName)
            .withMetricType(MetricType.L2)
            .withOutFields(search_output_fields)
            .withTopK(currenTop)
            .withVectors(search_vectors)
            .withVectorFieldName("vector")
            .withExpr(exprBuilder.toString())
            .withParams(nprobeParam)
            .build();

        R<SearchResults> respSearch = getClient().search(searchParam);
        if (respSearch.getStatus() == R.Status.Success.getCode()) {
            log.info("milvus search result {}",  JsonUtil.toJson(respSearch.getData()));
            return respSearch.getData();
        } else {
            log.error("milvus search result {}", respSearch);
            return null;
        }
    }

    /**
     * Every DAO instance of the same tenant shares one cached connection, including its
     * health-check reconnect.
     */
    @Override
    public MilvusServiceClient getClient() {
        return MilvusClientFactory.getClient();
    }

    /**
     * The index is created only when doCreateCollection reports a new collection, so an existing
     * one keeps its index; loading runs in every case, even when creation was skipped for a
     * missing client or rejected credentials.
     */
    @Override
    public void init() {
        List<FieldType> fieldTypeList = new ArrayList<>();
        fieldTypeList.add(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector).withDimension(getDimension()).withAutoID(false).build());
        fieldTypeList.add(FieldType.newBuilder().withName("repoId").withDataType(DataType.Int64).build());
        boolean createCollResult = doCreateCollection(fieldTypeList);
        if (createCollResult) {
            log.info("collectionName:{} milvus createIndex start", getCollectionName());
            createIndex();
            log.info("collectionName:{} milvus createIndex end", getCollectionName());
        }
        log.info("collectionName:{} milvus doLoadCollection start", getCollectionName());
        doLoadCollection();
        log.info("collectionName:{} milvus doLoadCollection end", getCollectionName());
    }

    @Override
    public void doCreateIndex(CreateIndexParam requestParam) {
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            return;
        }
        R<RpcStatus> indexResult = milvusServiceClient.createIndex(requestParam);
        log.info("{} 索引 {} 创建完成，result：{}", getCollectionName(), requestParam.getCollectionName(), indexResult);
    }

    @Override
    public boolean doCreateCollection(List<FieldType> fieldTypeList) {
        log.info("milvus doCreateCollection start ");
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            log.info("init milvus未启用");
            return false;
        }
        log.info("milvus hasCollection start ");
        R<Boolean> result = milvusServiceClient.hasCollection(HasCollectionParam.newBuilder().withCollectionName(getCollectionName()).build());
        // A null answer means the existence check failed; if its message mentions username,
        // password or correct, the client is closed and setup stops, while other failures fall
        // through to the create attempt.
        if (result.getData() == null) {
            String msg = result.getException().getMessage();
            if (msg.contains("username") || msg.contains("password") || msg.contains("correct")) {
                log.info("init milvus账号密码不对!!!!!!!");
                milvusServiceClient.close();
                return false;
            }
        }
        log.info("milvus hasCollection end result:{} ", result);
        if (result.getData() == Boolean.TRUE) {
            log.info("{} collection 已经存在，不再重复创建", getCollectionName());
            return false;
        }
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
                                                                     .withCollectionName(getCollectionName())
                                                                     .withDescription(getCollectionDescription())
                                                                     .withShardsNum(2);
        // 主键ID
        builder.addFieldType(FieldType.newBuilder()
                                      .withName("id")
                                      .withDataType(DataType.Int64)
                                      .withPrimaryKey(true)
                                      .withAutoID(false)
                                      .build());
        // 其他字段
        for (FieldType fieldType : fieldTypeList) {
            if (!fieldType.getName().equals("id")) {
                builder.addFieldType(fieldType);
            }
        }
        CreateCollectionParam createCollectionParam = builder.build();
        log.info("{} 创建 开始", getCollectionName());
        R<RpcStatus> createResult = milvusServiceClient.createCollection(createCollectionParam);
        log.info("{} 创建完成，result：{}", getCollectionName(), createResult);
        if (createResult.getStatus() == R.Status.Success.getCode()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void doLoadCollection() {
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            log.error("loadCollection {} milvusServiceClient 创建失败", getCollectionName());
            return;
        }
        R<RpcStatus> loadResult = milvusServiceClient.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(getCollectionName()).build());
        log.info("loadCollection {} result {}", getCollectionName(), loadResult);
    }

    @Override
    public void delCollection() {
        R<RpcStatus> loadResult = getClient().dropCollection(DropCollectionParam.newBuilder().withCollectionName(getCollectionName()).build());
        if (loadResult.getStatus().equals(0)) {
            log.info("del  Collection {} result {}", getCollectionName(), loadResult);
            return;
        }
        throw new RuntimeException("加载失败。。。");
    }

    @Override
    public void deleteIndex(DeleteParam deleteParam) {
        log.info("milvus del index param:{}", JsonUtil.toJson(deleteParam));
        if (getClient() == null) {
            log.info("milvus del index client is null");
            return;
        }
        R<MutationResult> delete = getClient().delete(deleteParam);
        log.info("milvus del index reulet:{}", JsonUtil.toJson(delete));
    }

    @Override
    public boolean insert(Chunk chunk) {
        List<Long> idList = new ArrayList<>();
        List<Long> repoIdList = new ArrayList<>();
        List<List<Float>> vectorListList = new ArrayList<>();
        if (chunk != null) {
            if (chunk.getChunk().isEmpty()) {
                throw new KDBizException("分段为空，可能是空文件");
            }
            idList.add(chunk.getId());
            repoIdList.add(chunk.getRepositoryId());
            vectorListList.add(chunk.getVector());

            List<InsertParam.Field> fieldList = new ArrayList<>();
            // Columns are matched by name to the schema from init; row i is made of element i of
            // each list.
            fieldList.add(new InsertParam.Field("id", idList));
            fieldList.add(new InsertParam.Field("repoId", repoIdList));
            fieldList.add(new InsertParam.Field("vector", vectorListList));
            InsertParam insertParam = InsertParam.newBuilder().withCollectionName(getCollectionName()).withFields(fieldList).build();
            R<MutationResult> insertResult = getClient().insert(insertParam);
            log.info("milvus batch insert {}", insertResult);
            return insertResult.getStatus() == R.Status.Success.getCode();
        }
        throw new KDBizException("分段为空，可能是空文件");
    }

    @Override
    public void bachInsert(List<Chunk> chunkList) {
        if (chunkList != null && !chunkList.isEmpty()) {
            int size = chunkList.size();
            List<Long> idList = new ArrayList<>(size);
            List<Long> repoIdList = new ArrayList<>(size);
            List<List<Float>> vectorListList = new ArrayList<>(size);

            // Filling the three lists in one loop keeps each row aligned across columns.
            for (Chunk chunk : chunkList) {
                idList.add(chunk.getId());
                repoIdList.add(chunk.getRepositoryId());
                vectorListList.add(chunk.getVector());
            }
            List<InsertParam.Field> fieldList = new ArrayList<>();
            fieldList.add(new InsertParam.Field("id", idList));
            fieldList.add(new InsertParam.Field("repoId", repoIdList));
            fieldList.add(new InsertParam.Field("vector", vectorListList));
            InsertParam insertParam = InsertParam.newBuilder().withCollectionName(getCollectionName()).withFields(fieldList).build();
            R<MutationResult> insertResult = getClient().insert(insertParam);
            log.info("milvus batch insert {}", insertResult);
            if (insertResult.getStatus() != R.Status.Success.getCode()) {
                throw new KDBizException("milvus batch insert err:" + insertResult.getMessage());
            }
            return;
        }
        throw new KDBizException("分段为空，可能是空文件");
    }

    @Override
    public boolean delByIdList(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            log.error("milvus del idList param is :{}", idList);
            return false;
        }
        StringBuilder expr = new StringBuilder("id");
        expr.append(" in [");
        String ids = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
        expr.append(ids);
        expr.append(']');

        DeleteParam deleteParam = DeleteParam.newBuilder().withCollectionName(getCollectionName()).withExpr(expr.toString()).build();
        R<MutationResult> r = getClient().delete(deleteParam);
        log.info("milvus del {} ,result {}", expr, r);

        // 删除成功后手动触发flush
        if (R.Status.Success.getCode() == r.getStatus()) {
            FlushParam flushParam = FlushParam.newBuilder()
                                              .addCollectionName(getCollectionName())
                                              .withSyncFlushWaitingTimeout(Constant.MAX_WAITING_FLUSHING_TIMEOUT)
                                              .build();

            // The flush goes through MilvusClientFactory directly, so an overridden getClient does
            // not affect it.
            R<FlushResponse> flushResponseR = MilvusClientFactory.getClient().flush(flushParam);
            if (flushResponseR.getStatus() == R.Status.Success.getCode()) {
                log.info("milvus batch del idList flush ok");
            } else {
                log.error("milvus batch del idList flush error");
            }
        }
        return R.Status.Success.getCode() == r.getStatus();
    }
}
