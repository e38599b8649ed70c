/*
 * Adds, replaces, deletes and reads rows of a schema-defined knowledge repository. An add is
 * checked against the saved schema and raises the repository's data count, then runs on a shared
 * pool: keyword-index entries are written in batches first, and the ids of rows whose batch failed
 * are passed to the vector step, which skips them and sends the rest to the embedding handler.
 * Results reach the status service as callbacks. Deletion removes vector and keyword entries
 * synchronously, and a modification deletes and then re-adds. Reads go either to a remote service
 * named in the schema's callback JSON or to the struct repo helper.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant.RepoSchema;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.handler.StructuredEmbeddingHandler;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.IKnowledgeDataService;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.EmbContent;
import kd.ai.gai.core.search.dto.EmbContent.EmbContentBuilder;
import kd.ai.gai.core.search.dto.EmbTaskDTO;
import kd.ai.gai.core.search.dto.EmbTaskDTO.EmbTaskDTOBuilder;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO.SchemaField;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * schema的知识库
 */
public class KnowledgeDataService implements IKnowledgeDataService {

    private static final Logger log = LoggerFactory.getLogger(
            KnowledgeDataService.class);

    /**
     * Shared by every instance and sized 10, so all async add work from this class competes for
     * the same ten threads; the pool name carries the time the class was initialized.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool(
            "gai-repo-schema-" + LocalDateTime.now(), 10);

    /**
     * Column key that must be present in every add; its cell values are later parsed with
     * Long.valueOf, so ids must be numeric text.
     */
    private static final String DATA_ID_FIELD_KEY = "id";


    /**
     * Checks run synchronously and throw KDBizException in this order: missing id column, width
     * mismatch, unknown schema, unknown field. Indexing is then queued, so the method returns
     * before any index or embedding work is done. Errors inside the queued task are never thrown
     * to the caller and show up only as FAILED status callbacks.
     */
    @Override
    public void batchAddKnowledge(SaveKnoDataParam param) {
        log.info(RepoSchema.LOG_PREFIX + "开始批量新增知识库数据,param:[{}]", param);
        List<String> paramFieldKeys = param.getFieldKeys();
        // Position of the id column, reused for every row in both async steps.
        int dataIdIndex = paramFieldKeys.indexOf(DATA_ID_FIELD_KEY);
        if (dataIdIndex == -1) {
            log.error(RepoSchema.LOG_PREFIX + "字段中必须要有id字段,param:[{}]", param);
            throw new KDBizException("字段中必须要有id字段");
        }

        //字段数量和数据字段数量需一致
        Object[][] data = param.getData();
        // With no rows, or an empty first row, nothing is counted or queued and no callback is
        // sent.
        if (ArrayUtils.isEmpty(data) || ArrayUtils.isEmpty(data[0])) {
            return;
        }

        // Only the first row's width is compared; for example, keys [id, title] with a three-value
        // first row is rejected.
        if (data[0].length != paramFieldKeys.size()) {
            log.error(RepoSchema.LOG_PREFIX + "字段数量和数据字段数量需一致,param:[{}]", param);
            throw new KDBizException("字段数量和数据字段数量需一致");
        }

        String schemaNumber = param.getSchemaNumber();
        RepoSchemaDTO schema = safeGetSchema(schemaNumber);
        List<SchemaField> fields = schema.getFields();
        // Collectors.toMap throws IllegalStateException if the schema holds two fields with the
        // same key.
        Map<String, String> fieldKeyNameMap = fields.stream()
                .collect(Collectors.toMap(SchemaField::getFieldKey,
                        SchemaField::getFieldName));

        //判断是否有未知字段
        Set<String> savedAllFieldKeys = fields.stream().map(SchemaField::getFieldKey)
                .collect(Collectors.toSet());
        // The id is removed because it is not a schema field. The keys may be any subset of the
        // schema fields: with schema fields {title, body}, keys [id, title] pass and [id, x] are
        // rejected.
        Set<String> paramFieldKeysSet = Sets.newHashSet(paramFieldKeys);
        paramFieldKeysSet.remove(DATA_ID_FIELD_KEY);
        if (!savedAllFieldKeys.containsAll(paramFieldKeysSet)) {
            log.error(RepoSchema.LOG_PREFIX + "含有未知字段,param:[{}]", param);
            throw new KDBizException("含有未知字段");
        }

        // A field may be in both sets, in which case it is keyword-indexed and embedded.
        Set<String> vectorFieldKeys = fields.stream()
                .filter(SchemaField::getVectorIndexEnable)
                .map(SchemaField::getFieldKey).collect(Collectors.toSet());
        Set<String> indexFieldKeys = fields.stream()
                .filter(SchemaField::getFullIndexEnable)
                .map(SchemaField::getFieldKey).collect(Collectors.toSet());

        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        // The count rises by the number of rows before any work runs, and it is not lowered when
        // the work later fails.
        repoService.increaseDataCount(schemaNumber, data.length, 0, 0);
        // The lambda keeps references to data and the derived sets, so changing the caller's array
        // after this call changes what gets indexed.
        THREAD_POOL.execute(() -> {
            try {
                log.info(RepoSchema.LOG_PREFIX + "开始异步处理知识库数据,schema:[{}]", schema);
                //全文检索索引
                Set<Long> failedIndexDataId = Sets.newHashSetWithExpectedSize(data.length);
                if (CollectionUtils.isNotEmpty(indexFieldKeys)) {
                    failedIndexDataId.addAll(processIndexData(data, dataIdIndex, fieldKeyNameMap, schema, paramFieldKeys,
                            indexFieldKeys, vectorFieldKeys));
                }
                //向量索引
                if (CollectionUtils.isNotEmpty(vectorFieldKeys)) {
                    // Must run after the keyword step so that rows whose keyword batch failed are
                    // already known and can be skipped here.
                    processVectorData(data, dataIdIndex, schema, paramFieldKeys, vectorFieldKeys, failedIndexDataId);
                }

            } catch (Exception e) {
                // Catches anything from either step, such as a non-numeric id or a null cell whose
                // toString throws.
                log.error(RepoSchema.LOG_PREFIX + "异步处理知识库数据异常,param:[{}]",
                        param, e);

                // Every row of the call whose id parses is reported FAILED with the exception
                // message as the detail; rows with unparsable ids are logged and left out.
                Set<Long> dataIds = Sets.newHashSetWithExpectedSize(data.length);
                for (Object[] dataArr : data) {
                    try {
                        dataIds.add(Long.valueOf(dataArr[dataIdIndex].toString()));
                    } catch (Exception idEx) {
                        log.error(RepoSchema.LOG_PREFIX + "数据id无法解析,跳过", idEx);
                    }
                }
                IKnowledgeStatusService statusService =
                        KnowledgeRepoServiceHelper.getStatusService();
                KnoDataStatusParam statusParam = new KnoDataStatusParam();
                statusParam.setRepoId(schema.getRepoId());
                statusParam.setRepoNumber(schema.getRepoNumber());
                statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                statusParam.setBriefForFailure("处理知识库数据异常");
                statusParam.setDetailedForFailure(e.getMessage());
                statusService.dataStatusCallBack(statusParam);
            }

        });

    }

    /**
     * Makes one EmbContent per non-blank vector field per row and sends them all as a single
     * embedding task.
     */
    private static void processVectorData(Object[][] data, int dataIdIndex,
            RepoSchemaDTO schema, List<String> fieldKeys,
            Set<String> vectorFieldKeys, Set<Long> failedIndexDataId) {
        log.info(RepoSchema.LOG_PREFIX + "开始异步处理知识库数据-向量,fieldKeys:[{}]",
                vectorFieldKeys);
        // Only a capacity hint; the list grows to hold every field of every row.
        List<EmbContent> contents = Lists.newArrayListWithExpectedSize(vectorFieldKeys.size());
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            //全文索引都失败了，向量化也不用处理了
            if (failedIndexDataId.contains(Long.valueOf(dataId))) {
                log.info(RepoSchema.LOG_PREFIX + "数据全文索引失败,不再向量化处理,dataId:[{}]", dataId);
                continue;
            }
            //向量字段内容都为空，直接成功
            int notBlankFieldCount = 0;
            for (String vectorField : vectorFieldKeys) {
                // A vector field absent from the supplied keys counts as blank for that row.
                int dataIndex = fieldKeys.indexOf(vectorField);
                // 参数中没有该字段数据时跳过
                if (dataIndex == -1) {
                    continue;
                }
                // A null cell throws here, which aborts the whole task and sends it to the
                // caller's FAILED handling.
                String dataContent = dataArr[dataIndex].toString();
                if (StringUtils.isNotBlank(dataContent)) {
                    // Both fieldKey and fieldName are set to the key, unlike keyword entries,
                    // which use the schema's display name.
                    EmbContent embContent = new EmbContentBuilder().dataId(dataId)
                            .fieldKey(vectorField).fieldName(vectorField)
                            .content(dataContent).build();
                    contents.add(embContent);
                    notBlankFieldCount++;
                }
            }

            // A row with nothing to embed gets its own SUCCESS callback at once, since no
            // embedding result will come for it.
            if (notBlankFieldCount == 0) {
                KnoDataStatusParam statusParam = new KnoDataStatusParam();
                statusParam.setRepoId(schema.getRepoId());
                statusParam.setRepoNumber(schema.getRepoNumber());
                statusParam.setKnoDataIds(Lists.newArrayList(dataId));
                statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-向量,所有字段内容都为空,直接回调 param:[{}]",
                        statusParam);

                IKnowledgeStatusService statusService =
                        KnowledgeRepoServiceHelper.getStatusService();
                statusService.dataStatusCallBack(statusParam);
            }
        }

        // Skipped when nothing was collected; the model comes from parsing the schema's
        // vectorModel through LLM.parse.
        if (CollectionUtils.isNotEmpty(contents)) {
            EmbTaskDTO embTaskDTO = new EmbTaskDTOBuilder().repoId(schema.getRepoId())
                    .llm(LLM.parse(schema.getVectorModel())).contentList(contents)
                    .build();
            StructuredEmbeddingHandler.process(embTaskDTO);
        }
    }

    /**
     * Builds one KeywordData per non-blank index field per row, sends them in batches of about
     * 500, and returns the ids of rows in batches that failed.
     */
    private static Set<Long> processIndexData(Object[][] data, int dataIdIndex,
            Map<String, String> fieldKeyNameMap, RepoSchemaDTO schema,
            List<String> fieldKeys, Set<String> indexFieldKeys,
            Set<String> vectorFieldKeys) {
        log.info(RepoSchema.LOG_PREFIX + "开始异步处理知识库数据-全文索引,indexFieldKeys:[{}]",
                indexFieldKeys);

        Set<Long> failedDataIds = Sets.newHashSetWithExpectedSize(data.length);
        List<KeywordData> keywordDataList = new ArrayList<>();
        // Total field visits, used to detect the last row. For example, 3 index fields × 400 rows
        // gives 1200, and remainCount drops by one per field visited (missing or blank included),
        // reaching 0 only after the last field of the last row.
        int totalCount = indexFieldKeys.size() * data.length;
        int remainCount = totalCount;
        for (Object[] dataArr : data) {
            String dataId = dataArr[dataIdIndex].toString();
            int notBlankFieldCount = 0;
            for (String fieldKey : indexFieldKeys) {
                String fieldName = fieldKeyNameMap.get(fieldKey);
                int dataIndex = fieldKeys.indexOf(fieldKey);
                if (dataIndex == -1) {
                    log.error(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,"
                                    + "参数中没有该字段数据,fieldKey:[{}],fieldName:[{}]", fieldKey,
                            fieldName);

                    // Missing fields still count down, or remainCount would never reach 0 and the
                    // last partial batch would never be sent.
                    remainCount--;
                    continue;
                }

                String dataContent = dataArr[dataIndex].toString();
                if (StringUtils.isNotBlank(dataContent)) {
                    notBlankFieldCount++;

                    //添加数据
                    KeywordData keywordData = new KeywordData(Long.valueOf(dataId),
                            fieldKey, fieldName, dataContent);
                    keywordDataList.add(keywordData);
                }

                remainCount--;
            }

            //索引字段内容都为空，直接成功（有向量字段时由向量处理回调）
            if (notBlankFieldCount == 0 && CollectionUtils.isEmpty(vectorFieldKeys)) {
                KnoDataStatusParam statusParam = new KnoDataStatusParam();
                statusParam.setRepoId(schema.getRepoId());
                statusParam.setRepoNumber(schema.getRepoNumber());
                statusParam.setKnoDataIds(Lists.newArrayList(dataId));
                statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,所有字段内容都为空,直接回调 param:[{}]",
                        statusParam);

                IKnowledgeStatusService statusService =
                        KnowledgeRepoServiceHelper.getStatusService();
                statusService.dataStatusCallBack(statusParam);
            }
            // Checked once per row, not once per entry, so a batch can exceed 500. For example,
            // with 3 fields per row, 498 entries become 501 before they are sent. The remainCount
            // test sends whatever is left after the last row.
            if (CollectionUtils.isNotEmpty(keywordDataList)
                    && (keywordDataList.size() >= 500 || remainCount <= 0)) {
                //批量更新 500一批
                log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,批次处理 [{}/{}]",
                        totalCount - remainCount, totalCount);

                // Ids come from the entries, so rows whose index values were all blank are not in
                // this batch's callbacks; they were reported SUCCESS above, or are reported by the
                // vector step when the schema has vector fields.
                Set<Long> dataIds = keywordDataList.stream().map(KeywordData::getDataId)
                        .collect(Collectors.toSet());
                IKnowledgeStatusService statusService =
                        KnowledgeRepoServiceHelper.getStatusService();
                try {
                    KeywordIndexSchema indexSchema = new KeywordIndexSchema(
                            schema.getRepoId());
                    KeywordDataAddParam keywordDataAddParam = KeywordDataAddParam.newBuilder()
                            .withIndexName(indexSchema)
                            .withIndexDatas(keywordDataList).build();
                    log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,批量新增索引数据 param:[{}]",
                            keywordDataList);
                    KeywordService keywordService =
                            StructuredRepoServiceHelper.getKeywordService();
                    // A false result, like an exception below, adds the batch's ids to the set so
                    // that the vector step skips them.
                    boolean addResult = keywordService.batchAddData(keywordDataAddParam);
                    if (!addResult) {
                        log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,批量新增索引数据失败 param:[{}]",
                                keywordDataList);

                        failedDataIds.addAll(dataIds);
                        KnoDataStatusParam statusParam = new KnoDataStatusParam();
                        statusParam.setRepoId(schema.getRepoId());
                        statusParam.setRepoNumber(schema.getRepoNumber());
                        statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                        statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                        statusParam.setBriefForFailure("全文索引失败");
                        statusParam.setDetailedForFailure("全文索引失败");
                        statusService.dataStatusCallBack(statusParam);
                    } else if (CollectionUtils.isEmpty(vectorFieldKeys)) {
                        KnoDataStatusParam statusParam = new KnoDataStatusParam();
                        statusParam.setRepoId(schema.getRepoId());
                        statusParam.setRepoNumber(schema.getRepoNumber());
                        statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                        statusParam.setStatus(KnoDataStatus.SUCCESS.getValue());
                        log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引,没有需要向量化的字段,直接回调 param:[{}]",
                                keywordDataList);
                        statusService.dataStatusCallBack(statusParam);
                    }
                } catch (Exception e) {
                    log.info(RepoSchema.LOG_PREFIX + "异步处理知识库数据-全文索引异常, param:[{}]",
                            keywordDataList, e);
                    failedDataIds.addAll(dataIds);

                    KnoDataStatusParam statusParam = new KnoDataStatusParam();
                    statusParam.setRepoId(schema.getRepoId());
                    statusParam.setRepoNumber(schema.getRepoNumber());
                    statusParam.setKnoDataIds(Lists.newArrayList(dataIds));
                    statusParam.setStatus(KnoDataStatus.FAILED.getValue());
                    statusParam.setBriefForFailure("全文索引异常");
                    statusParam.setDetailedForFailure(e.getMessage());
                    statusService.dataStatusCallBack(statusParam);
                }

                // Cleared whatever the outcome, so no entry is sent twice.
                keywordDataList.clear();
            }
        }
        return failedDataIds;
    }


    /**
     * Validates the parameter and returns early when there are no ids. It removes vector entries
     * first, then keyword entries, with one delete item per field and id; for example, 2 vector
     * fields × 3 ids gives 6 items. Exceptions are logged with the request as JSON and rethrown,
     * so a vector failure leaves keyword entries in place. No status callback is sent and the data
     * count is not changed.
     */
    @Override
    public void batchDelKnowledge(DelKnoDataParam param) {
        log.info(RepoSchema.LOG_PREFIX + "开始批量删除知识库数据,param:[{}]", param);

        //删除schema字段对应的向量化数据
        checkDelParam(param);
        List<Object> knoDataIds = param.getKnoDataIds();
        if (CollectionUtils.isEmpty(knoDataIds)) {
            return;
        }

        RepoSchemaDTO schema = safeGetSchema(param.getSchemaNumber());
        List<SchemaField> fields = schema.getFields();
        // Only the schema decides which fields are deleted, whatever fields the rows were added
        // with.
        List<String> vectorFieldKeys = fields.stream()
                .filter(SchemaField::getVectorIndexEnable)
                .map(SchemaField::getFieldKey).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(vectorFieldKeys)) {
            VectorCollectionSchema collectionSchema =
                    new VectorCollectionSchema(schema.getRepoId());
            List<VectorDataDelParam.DelData> delDataList = new ArrayList<>();
            for (String fieldName : vectorFieldKeys) {
                for (Object knoDataId : knoDataIds) {
                    // Each id is converted through toString and Long.valueOf, so a non-numeric id
                    // throws before any delete is sent.
                    VectorDataDelParam.DelData delData = new VectorDataDelParam.DelData(Long.valueOf(knoDataId.toString()),
                            fieldName);
                    delDataList.add(delData);
                }
            }

            VectorDataDelParam dataDelParam = VectorDataDelParam.newBuilder()
                    .withCollectionName(collectionSchema).withDelDataList(delDataList)
                    .build();
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            try {
                vectorService.batchDelData(dataDelParam);
            } catch (Exception e) {
                log.info(RepoSchema.LOG_PREFIX + "删除知识库数据的向量异常,param:[{}]",
                        JSON.toJSONString(dataDelParam));
                throw e;
            }
        }

        List<String> indexFieldKeys = fields.stream()
                .filter(SchemaField::getFullIndexEnable)
                .map(SchemaField::getFieldKey).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(indexFieldKeys)) {
            KeywordIndexSchema indexSchema = new KeywordIndexSchema(schema.getRepoId());
            List<KeywordDataDelParam.DelData> dataList = new ArrayList<>();
            for (String fieldName : indexFieldKeys) {
                for (Object knoDataId : knoDataIds) {
                    KeywordDataDelParam.DelData delData = new KeywordDataDelParam.DelData(Long.valueOf(knoDataId.toString()),
                            fieldName);
                    dataList.add(delData);
                }
            }

            KeywordDataDelParam dataDelParam = KeywordDataDelParam.newBuilder()
                    .withIndexName(indexSchema).withIndexDelDatas(dataList).build();
            KeywordService keywordService =
                    StructuredRepoServiceHelper.getKeywordService();
            try {
                keywordService.batchDelData(dataDelParam);
            } catch (Exception e) {
                log.info(RepoSchema.LOG_PREFIX + "删除知识库数据的索引异常,param:[{}]",
                        JSON.toJSONString(dataDelParam));
                throw e;
            }
        }


    }

    /**
     * Rows are replaced by deleting, then re-adding. The delete runs synchronously while the add
     * returns once queued, so between the two the rows are in neither index. The rows are not new,
     * so the data count that the add raised is lowered again.
     */
    @Override
    public void batchModKnowledge(SaveKnoDataParam param) {
        //逻辑->先删除再新增
        RepoSchemaDTO schema = safeGetSchema(param.getSchemaNumber());
        // The id column is not checked here: if it is absent, dataIdIndex is -1 and reading the
        // first row throws ArrayIndexOutOfBoundsException before anything is deleted.
        List<String> fieldKeys = param.getFieldKeys();
        int dataIdIndex = fieldKeys.indexOf(DATA_ID_FIELD_KEY);

        // With zero rows, the delete returns on its empty id list, the add returns before
        // counting, and the count is lowered by 0.
        Object[][] data = param.getData();
        List<Object> knoDataIds = Lists.newArrayListWithExpectedSize(data.length);
        for (Object[] dataArr : data) {
            Object idObj = dataArr[dataIdIndex];
            knoDataIds.add(idObj);
        }
       // Uses the number of the schema that was found, which is what the delete looks up again.
       DelKnoDataParam delKnoDataParam = new DelKnoDataParam(schema.getSchemaNumber(), knoDataIds);
       batchDelKnowledge(delKnoDataParam);

       batchAddKnowledge(param);
       // Example: 5 rows raise the count by 5 in the add and lower it by 5 here, so the total is
       // unchanged.
       KnowledgeRepoServiceHelper.getRepoService().increaseDataCount(schema.getSchemaNumber(), -data.length, 0, 0);


    }

    /**
     * A null external flag is treated as false and read locally.
     */
    @Override
    public List<Map<String, Object>> queryRepoData(RepoSchemaDTO schema, List<Long> dataIds) {
        if(schema.getExternal()!=null && schema.getExternal()){
            return queryThird(schema, dataIds);
        }else{
            return GaiStructRepoHelper.queryRepoData(schema, dataIds);
        }
    }

    /**
     * The schema's callback text must be a JSON object whose searchCallBack object holds cloudId,
     * appId, serviceName and methodName. The remote method receives one JSON string argument
     * carrying type queryRepoData, repoId, repoType and dataIds. Its return value is cast to
     * String and parsed as a JSON array of maps.
     */
    public static List<Map<String, Object>> queryThird(RepoSchemaDTO schema, List<Long> dataIds){
        String callBack = schema.getMserviceCallBack();
        long repoId = schema.getRepoId();
        // An empty callback throws a KDBizException built with the repository service parameter
        // error code.
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(callBack)){
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "回调内容为空"));
        }
        JSONObject jsonObject = JSON.parseObject(callBack);
        // If searchCallBack is absent, json is null and the getString calls below throw
        // NullPointerException.
        JSONObject json = jsonObject.getJSONObject("searchCallBack");
        String cloudId = json.getString("cloudId");
        String appId = json.getString("appId");
        String serviceName = json.getString("serviceName");
        String methodName = json.getString("methodName");
        JSONObject params = new JSONObject();
        params.put("type", "queryRepoData");
        params.put("repoId",repoId);
        params.put("repoType",schema.getRepoType());
        params.put("dataIds", dataIds);
        String rs = (String) DispatchServiceHelper.invokeBizService(
                cloudId,
                appId,
                serviceName,methodName,
                new Object[]{params.toJSONString()});
        log.info("searchCallBack queryRepoData 回调返回结果:{}", rs);
        return JSON.parseObject(rs, new TypeReference<List<Map<String, Object>>>() {});
    }

    /**
     * Shared by the add, modify and delete paths, so an unknown schema number always fails before
     * any data is touched.
     */
    private static RepoSchemaDTO safeGetSchema(String schemaNumber) {
        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        RepoSchemaDTO schema = repoService.getSchemaBySchemaNum(schemaNumber);
        if (schema == null) {
            log.error(RepoSchema.LOG_PREFIX + "根据schemaNumber:[{}],未找到已保存的知识库schema",
                    schemaNumber);
            throw new KDBizException("未找到已保存的知识库schema");
        }
        return schema;
    }

    /**
     * Only the parameter object and its schema number are checked; an empty id list passes here
     * and is handled by the caller.
     */
    public void checkDelParam(DelKnoDataParam param) {
        if (param == null) {
            log.error(RepoSchema.LOG_PREFIX + "删除知识库参数不能为空");
            throw new KDBizException("删除知识库参数不能为空");
        }
        String schemaNumber = param.getSchemaNumber();
        if (StringUtils.isBlank(schemaNumber)) {
            log.error(RepoSchema.LOG_PREFIX + "知识库schema编码不能为空");
            throw new KDBizException("知识库schema编码不能为空");
        }
    }

}
