/*
 * Moves a document repository's text chunks and their embedding vectors out in pages and back in
 * as batches. Chunk export reads the gai_text_chunk entity filtered by repoid, turns the 1-based
 * startNum into a 0-based offset and returns one page plus a total count from a second query.
 * Chunk import deletes rows with the same chunk ids and, when full-text search is on for the
 * repository, the matching ES documents, then writes both again. Vector export and import use the
 * repository's LLM and metric type to find the collection, and MilvusService.enableVDB() picks the
 * VDB store or a Milvus client. Every import deletes existing ids before inserting, so
 * re-importing a batch replaces entries rather than adding copies.
 */
package kd.ai.gai.core.repo.helper;

import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.param.R;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusBaseDao;
import kd.ai.gai.core.rag.milvus.MilvusClientFactory;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.service.VDBService;
import kd.ai.vdb.Filter;
import kd.ai.vdb.QueryParameters;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文档型知识库-数据导入导出
 */
public class GaiFileRepoDataServiceHelper {
    private static final Log logger = LogFactory.getLog(GaiFileRepoDataServiceHelper.class);
    private static final int batchSiz = 1000;

    //分块数据查询导出
    public static QueryDataResult<List<FileRepoChunkExportData>> queryExportChunkData(FileRepoExportChunkDataParam exportDataParam) {
        // Validates the paging parameters, reads one page of chunk rows ordered by id, then counts
        // all chunks of the repository with a separate query to fill totalNum.
        logger.info("【文档型知识库】分块数据导出-数据查询参数：{}", JsonUtil.toJson(exportDataParam));
        Long repoId = exportDataParam.getRepoId();
        Long pageSize = exportDataParam.getPageSize();
        Long startNum = exportDataParam.getStartNum();
        // A null pageSize or startNum is not checked here and fails with a NullPointerException
        // when unboxed in the comparisons below.
        if (repoId == null) {
            throw new RuntimeException("分块数据导出-数据查询参数，repoId不为空，请检查");
        }

        if (pageSize <1){
            throw new RuntimeException("分块数据导出-数据查询参数，pageSize>0，请检查");
        }

        if (startNum <1){
            throw new RuntimeException("分块数据导出-数据查询参数，startNum>0，请检查");
        }

        // startNum is a 1-based row number and becomes a 0-based offset, so startNum 101 with
        // pageSize 100 skips 100 rows and returns rows 101 to 200; the 0-based value is also what
        // goes back in the result.
        startNum = startNum - 1;

        //分块数据导出-字段
        String selectFields = "id,repoid,fileid,pageid,order,content_tag,title,url,source,businessId,status,code_content_tag,strigtotal";
        String sql = "select " + selectFields;

        // Base query over every chunk of the repository, sorted by id, before any paging is
        // applied.
        DataSet dataSet = QueryServiceHelper.queryDataSet(GaiFileRepoDataServiceHelper.class.getName(), "gai_text_chunk", selectFields, new QFilter[]{new QFilter("repoid", "=", repoId)}, "id");
        // limit keeps pageSize rows after skipping startNum rows, and executeSql then runs the
        // select of the listed fields over that limited set.
        dataSet = dataSet.limit(startNum.intValue(), pageSize.intValue()).orderBy(new String[]{"id"}).executeSql(sql);

        List<FileRepoChunkExportData> dataList = new ArrayList<>();
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext()){
            Row rowData = iterator.next();
            Long id = rowData.getLong("id");
            Long repoid = rowData.getLong("repoId");
            Long fileid = rowData.getLong("fileid");
            Integer pageid = rowData.getInteger("pageid");
            Integer order = rowData.getInteger("order");
            String content = rowData.getString("content_tag");
            String title = rowData.getString("title");
            String url = rowData.getString("url");
            String source = rowData.getString("source");
            Long businessId = rowData.getLong("businessId");
            String status = rowData.getString("status");
            String code_content = rowData.getString("code_content_tag");
            Long strigtotal = rowData.getLong("strigtotal");
            // The repository id stored in each exported record is the requested repoId, not the
            // value read from the row.
            FileRepoChunkExportData exportData = new FileRepoChunkExportData(id, fileid, repoId, pageid, order, content, title, url, source, businessId, status, strigtotal, code_content);
            dataList.add(exportData);
        }
        // The DataSet is closed only after the iterator has been drained, because rows are read
        // from it lazily.
        dataSet.close();

        QueryDataResult<List<FileRepoChunkExportData>> queryDataResult = new QueryDataResult<>();
        //查询总数
        DataSet dataSetCount = QueryServiceHelper.queryDataSet(GaiFileRepoDataServiceHelper.class.getName(), "gai_text_chunk", selectFields, new QFilter[]{new QFilter("repoid", "=", repoId)}, "id");
        int tatal = dataSetCount.count("id", false);
        dataSetCount.close();
        // The int count is widened to Long through its string form, e.g. 2500 becomes 2500L.
        queryDataResult.setTotalNum(Long.parseLong(String.valueOf(tatal)));
        queryDataResult.setPageSize(pageSize);
        queryDataResult.setStartNum(startNum);
        queryDataResult.setData(dataList);
        logger.info("【文档型知识库】导出数据查询 结果：{}", JsonUtil.toJson(queryDataResult));
        return queryDataResult;
    }

    //分块数据批量导入
    public static boolean importChunkData(List<FileRepoChunkExportData> chunkExportDataList) {
        // A null list is logged as size 0 before it is rejected just below.
        logger.info("【文档型知识库】块数据导入 开始 - 待处理数据总数：{}", chunkExportDataList != null ? chunkExportDataList.size() : 0);
        if (null ==chunkExportDataList || chunkExportDataList.isEmpty()){
            throw new RuntimeException("块数据导入失败，待导入的数据为空，请检查");
        }
        // The chunk ids of the whole batch drive both the delete of old rows and, when enabled,
        // the delete of old ES documents.
        Long[] chunkIds = chunkExportDataList.stream().map(FileRepoChunkExportData::getChunkId).collect(Collectors.toList()).toArray(new Long[0]);
        // The whole batch is treated as belonging to the repository of its first element, which
        // decides the full-text setting read next.
        long repoId = chunkExportDataList.get(0).getRepoId();//知识库ID
        RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
        //开启ES全文检索-分块数据存放ES
        Boolean enbaleFT = repoInfo.getEnbaleFT();
        MainEntityType chunkEntryType = EntityMetadataCache.getDataEntityType("gai_text_chunk");
        //删除旧分块
        DeleteServiceHelper.delete(chunkEntryType, chunkIds);
        //删除ES待导入的ID
        if (enbaleFT) {
            // The ES delete is scoped to the repository and the batch's chunk ids.
            RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, null, chunkIds);
            long fulltextDel = RepoFulltextService.getInstance().deleteByQuery(deleteParam);
            logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},chunkIds:{}", fulltextDel, repoId, chunkIds);
            // Each full-text document takes its own element's repository, file, chunk id and
            // content.
            List<RepoFulltextData> ftdatas = chunkExportDataList.stream().map(o -> new RepoFulltextData(o.getRepoId(), o.getFileId(), o.getChunkId(), o.getContent())).collect(Collectors.toList());
            boolean save = RepoFulltextService.getInstance().batchSave(ftdatas);
            // At this point the old database rows are already deleted and the new ones are not yet
            // saved, so this exception leaves those chunk ids without rows.
            if (!save) {
                throw new RuntimeException("分块数据导入-ES全文索引写入失败，请检查ES服务是否正常");
            }
        }
        // The id is set explicitly on each new object so imported chunks keep their exported ids,
        // which the vector store uses as its id field.
        DynamicObject[] objects = new DynamicObject[chunkExportDataList.size()];
        for (int i =0;i<chunkExportDataList.size();i++){
            FileRepoChunkExportData chunk = chunkExportDataList.get(i);
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            //分块id
            dObj.set("id",chunk.getChunkId());
            //知识库id
            dObj.set("repoid",chunk.getRepoId());
            //文件id
            dObj.set("fileid",chunk.getFileId());
            //页码
            dObj.set("pageid",chunk.getPageId());
            //排序
            dObj.set("order",chunk.getOrder());
            //来源
            dObj.set("source",chunk.getSource());
            //业务id
            dObj.set("businessId",chunk.getBusinessid());
            //标题
            dObj.set("title",chunk.getTitle());
            //url
            dObj.set("url",chunk.getUrl());
            //分块状态
            dObj.set("status",chunk.getStatus());
            //分块内容
            dObj.set("content_tag",chunk.getContent());
            //代码分块
            dObj.set("code_content_tag",chunk.getCodeContent());
            //字数
            dObj.set("strigtotal",chunk.getStrigtotal());
            objects[i] = dObj;
        }
        //分块批量保存
        SaveServiceHelper.save(objects);
        logger.info("【文档型知识库】块数据导入 完成 - repoId:【{}】 处理数据总数：{}",repoId,chunkExportDataList.size());
        // Failures surface only as exceptions, so the method returns true whenever it completes.
        return true;
    }

    /**
     * Output fields for the VDB page query; the chunk id is read from the collection's id metadata
     * rather than listed here.
     */
    private final static String[] selectFields = { "repoId", "vector"};
    //向量数据分页查询导出
    public static QueryDataResult<FileRepoVectorExportData> queryExportVectorData(FileRepoExportVectorDataParam exportDataParam) {
        // Validates paging like the chunk export, then reads one page of the repository's vectors
        // from whichever vector store is enabled and counts all of them for totalNum.
        logger.info("【文档型知识库】分块向量数据导出-数据查询参数：{}", JsonUtil.toJson(exportDataParam));
        Long repoId = exportDataParam.getRepoId();
        Long pageSize = exportDataParam.getPageSize();
        Long startNum = exportDataParam.getStartNum();
        if (repoId == null) {
            throw new RuntimeException("分块数据导出-数据查询参数，repoId不为空，请检查");
        }

        if (pageSize <1){
            throw new RuntimeException("分块数据导出-数据查询参数，pageSize>0，请检查");
        }

        if (startNum <1){
            throw new RuntimeException("分块数据导出-数据查询参数，startNum>0，请检查");
        }

        // Same 1-based to 0-based conversion as the chunk export; startNum 1 reads from the first
        // vector.
        startNum = startNum - 1;

        // Output fields for the Milvus query, where id holds the chunk id.
        List<String> search_output_fields = new ArrayList<>();
        search_output_fields.add("id");//实际为分块ID
        search_output_fields.add("repoId");
        search_output_fields.add("vector");

        // The repository's LLM and metric type select the store and collection that hold its
        // vectors.
        RepoVO repoInfo = RepoService.getRepoInfo(repoId);
        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
        LLM llm = repoInfo.getLlm();
        FileRepoVectorExportData chunkExportData = new FileRepoVectorExportData();
        QueryDataResult<FileRepoVectorExportData> queryDataResult = new QueryDataResult<>();
        // Each branch sets total to the number of the repository's vectors in its store.
        Long total = 0L;

        //vdb
        if (MilvusService.enableVDB()) {
            logger.info("queryExportVectorData vdb type gai-vdb");
            VDBService store = VDBServiceManager.getStore(llm, vectorMetricType);
            String collectionName = store.getCollectionName();

            // Page query on the collection with the 0-based offset and the page size, filtered to
            // this repository below.
            QueryParameters queryParameters = new QueryParameters(collectionName,startNum.intValue(),pageSize.intValue(),selectFields);
            queryParameters.setFilter(Filter.equal("repoId", repoId));

            CollectionData collectionData = store.query(queryParameters);
            // The total is taken by fetching every repoId value of the repository from offset 0
            // with limit Integer.MAX_VALUE and counting the rows, so its cost grows with the
            // repository size.
            QueryParameters countParameters = new QueryParameters(collectionName, 0, Integer.MAX_VALUE, new String[]{"repoId"});
            countParameters.setFilter(Filter.equal("repoId", repoId));
            total = (long) store.query(countParameters).size();

            // Three parallel lists are filled row by row; a row whose field is absent or
            // unreadable adds nothing to that list, so the lists can differ in length.
            List<Long> ids = new ArrayList<>(collectionData.size());
            List<Long> repoIds = new ArrayList<>(collectionData.size());
            List<List<Float>> vectors = new ArrayList<>(collectionData.size());

            for (int i = 0; i < collectionData.size(); i++) {
                try {
                    Object idObj = null;

                    // The id comes from the collection's declared id field when there is one,
                    // otherwise from an _id column if present.
                    if (collectionData.getMeta().getIdField() != null) {
                        idObj = collectionData.getId(i);
                    } else if (collectionData.getMeta().contains("_id")) {
                        idObj = collectionData.getValue(i, "_id");
                    }

                    if (idObj != null) {
                        // Numeric strings are parsed to long; any other string is replaced by its
                        // hashCode widened to long.
                        if (idObj instanceof String) {
                            try {
                                ids.add(Long.parseLong((String) idObj));
                            } catch (NumberFormatException e) {
                                ids.add((long) idObj.hashCode());
                            }
                        } else if (idObj instanceof Number) {
                            ids.add(((Number) idObj).longValue());
                        }
                    }
                } catch (Exception e) {
                    // Read errors are logged at debug level and the loop goes on with the next
                    // field of the same row.
                    logger.debug("Unable to get ID for row {}: {}", i, e.getMessage());
                }

                try {
                    if (collectionData.getMeta().contains("repoId")) {
                        Object knowledgeIdObj = collectionData.getValue(i, "repoId");
                        if (knowledgeIdObj instanceof Number) {
                            repoIds.add(((Number) knowledgeIdObj).longValue());
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
                }

                try {
                    if (collectionData.getMeta().contains("vector")) {
                        // The vector value is expected as a float array; any other type throws
                        // ClassCastException, which the catch below logs.
                        float[] vectorObj = (float[]) collectionData.getValue(i, "vector");
                        List<Float> vector = new ArrayList<>(vectorObj.length);
                        for (float v : vectorObj) {
                            vector.add(v);
                        }
                        // Adds exactly one boxed vector for the current row.
                        vectors.addAll(Collections.singleton(vector));
                    }
                } catch (Exception e) {
                    logger.debug("Unable to get knowledgeId for row {}: {}", i, e.getMessage());
                }

                // The same list objects are set on every pass, giving the same result as setting
                // them once after the loop; on an empty page these setters are never called.
                chunkExportData.setChunkIds(ids);
                chunkExportData.setRepoIds(repoIds);
                chunkExportData.setVectors(vectors);
            }

            logger.info("bos-vdb search result {}",JsonUtil.toJson(chunkExportData));
            queryDataResult.setData(chunkExportData);
            queryDataResult.setStartNum(startNum);
            queryDataResult.setTotalNum(total);
            queryDataResult.setPageSize(pageSize);
        }else {//milvus
            //匹配知识库ID
            StringBuilder exprBuilder = new StringBuilder();
            // Milvus boolean expression limiting results to the repository, e.g. repoId == 42.
            exprBuilder.append("repoId == ").append(repoId);
            MilvusBaseDao milvusService = MilvusService.getExecutor(llm, vectorMetricType);
            String collectionName = milvusService.getCollectionName();

            // Milvus applies offset then limit, so this returns at most pageSize entities after
            // skipping startNum.
            QueryParam queryParam = QueryParam.newBuilder()
                    .withCollectionName(collectionName)
                    .withExpr(exprBuilder.toString())
                    .withOutFields(search_output_fields)
                    .withLimit(pageSize)
                    .withOffset(startNum)
                    .build();
            R<QueryResults> queryResults = milvusService.getClient().query(queryParam);
            // The count query has no limit and asks only for id, and its row count becomes
            // totalNum.
            R<QueryResults> countResults = milvusService.getClient().query(QueryParam.newBuilder().withCollectionName(collectionName)
                    .withExpr(exprBuilder.toString()).withOutFields(Collections.singletonList("id")).build());
            // On a non-success status of either query an exception is thrown.
            if (queryResults.getStatus() == R.Status.Success.getCode() && countResults.getStatus() == R.Status.Success.getCode()) {
                total = new QueryResultsWrapper(countResults.getData()).getRowCount();
                QueryResults data = queryResults.getData();
                QueryResultsWrapper resultsWrapper = new QueryResultsWrapper(data);
                // The ids, repoIds and vectors lists come back in the same row order, so index i
                // describes one chunk.
                @SuppressWarnings("unchecked") List<Long> ids = (List<Long>) resultsWrapper.getFieldWrapper("id").getFieldData();
                @SuppressWarnings("unchecked") List<Long> repoIds = (List<Long>) resultsWrapper.getFieldWrapper("repoId").getFieldData();
                @SuppressWarnings("unchecked") List<List<Float>> vectors = (List<List<Float>>) resultsWrapper.getFieldWrapper("vector").getFieldData();

                chunkExportData.setChunkIds(ids);
                chunkExportData.setRepoIds(repoIds);
                chunkExportData.setVectors(vectors);
                logger.info("milvus search result {}",JsonUtil.toJson(chunkExportData));
            } else {
                // The message reported is from the page query when it failed, otherwise from the
                // count query.
                throw new KDBizException("milvus query err:" + (queryResults.getStatus() == R.Status.Success.getCode() ? countResults : queryResults).getMessage());
            }
            queryDataResult.setData(chunkExportData);
            queryDataResult.setStartNum(startNum);
            queryDataResult.setTotalNum(total);
            queryDataResult.setPageSize(pageSize);
        }
        return queryDataResult;
    }

    //分块向量值数据导入
    public static boolean importVectorData(FileRepoVectorExportData vectorExportData) {
        // Replaces the vectors of the given chunk ids in the enabled store: checks the input,
        // deletes existing entries by id, then inserts the new ones.
        if (vectorExportData == null){
            throw new RuntimeException("分块数据导入-数据不为空，请检查");
        }
        List<Long> repoIds = vectorExportData.getRepoIds();
        // The repository is taken from the first repoIds element; a null or empty repoIds list
        // fails here before the checks below run.
        Long repoId = repoIds.get(0);

        List<Long> chunkIds = vectorExportData.getChunkIds();
        List<List<Float>> vectors = vectorExportData.getVectors();

        if (chunkIds == null || chunkIds.isEmpty()){
            throw new RuntimeException("分块数据导入-分块IDS不为空，请检查");
        }

        if (vectors == null || vectors.isEmpty()){
            throw new RuntimeException("分块数据导入-分块向量值不为空，请检查");
        }

        if (repoId == null) {
            throw new RuntimeException("分块数据导出-数据查询参数，repoId不为空，请检查");
        }

        // The repository's LLM and metric type choose the same store or collection that the export
        // reads from.
        RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
        LLM llm = repoInfo.getLlm();
        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();

        //vdb
        if (MilvusService.enableVDB()){
            logger.info("batch vdb data import bos-vdb");
            VDBService store = VDBServiceManager.getStore(llm, vectorMetricType);
            //删除已存在的分块ID数据
            boolean del = store.delByIdList(chunkIds);
            if (!del) {
                logger.error("向量库删除数据失败，请检查服务是否运行正常");
                throw new RuntimeException("向量库删除数据失败，请检查服务是否运行正常");
            }
            List<Chunk> chunkMilvesList = new ArrayList<>(chunkIds.size());
            for (int i = 0; i < chunkIds.size(); i++) {
                // Index i pairs the chunk id with the repository id and vector at the same
                // position, so repoIds and vectors must be at least as long as chunkIds.
                Chunk chunk = new Chunk(chunkIds.get(i), repoIds.get(i), vectors.get(i));
                chunkMilvesList.add(chunk);
            }
            store.bachInsert(chunkMilvesList);
        }else {
            logger.info("batch vdb data import gai-vdb");
            MilvusBaseDao milvusService = MilvusService.getExecutor(llm, vectorMetricType);
            String collectionName = milvusService.getCollectionName();
            //删除已存在的分块ID数据
            boolean del = milvusService.delByIdList(chunkIds);
            if (!del){
                logger.error("向量库删除数据失败，请检查服务是否运行正常");
                throw new RuntimeException("向量库删除数据失败，请检查服务是否运行正常");
            }

            List<InsertParam.Field> fieldList = new ArrayList<>();
            // Milvus takes column-wise data: each field carries its full list, and row i is made
            // from element i of each column.
            fieldList.add(new InsertParam.Field("id", chunkIds));
            fieldList.add(new InsertParam.Field("repoId", repoIds));
            fieldList.add(new InsertParam.Field("vector", vectors));
            InsertParam insertParam = InsertParam.newBuilder().withCollectionName(collectionName).withFields(fieldList).build();

            // The insert goes through the client from MilvusClientFactory, not the one held by the
            // executor used for the delete.
            R<MutationResult> insertResult = MilvusClientFactory.getClient().insert(insertParam);
            logger.info("milvus batch data import {}",insertResult);
            // A non-success status becomes a KDBizException carrying the Milvus message, after the
            // old entries were already deleted.
            if (insertResult.getStatus() != R.Status.Success.getCode()) {
                throw new KDBizException("milvus batch import err:" + insertResult.getMessage());
            }
        }

        // Reached only when the delete and insert raised no exception.
        return true;
    }
}
