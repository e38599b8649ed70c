/*
 * Manages knowledge-repository schema records stored in the "gai_repo_schema" entity, together
 * with the vector collection and keyword index that each repository uses for search. saveSchema is
 * the central path: checkParam validates and fills defaults, transParamToDo builds the record, and
 * then either the update branch or the create branch runs. The update branch checks the stored
 * record and replaces it. The create branch rejects a repository that already has a schema and
 * generates a new schema number. setFieldListAndSearchType then builds the field entries, picks
 * the search type and creates any missing collection or index. On a failed save, stores created in
 * that call are dropped. Collection and index names are always derived from the repository ID
 * through VectorCollectionSchema and KeywordIndexSchema.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.FullSearchType;
import kd.ai.gai.core.search.enums.RepoFieldType;
import kd.ai.gai.core.search.enums.VectorDbType;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.schema.AddFieldParam;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the logger. Every read and write goes through the platform's service
 * helpers on "gai_repo_schema" and its "gai_repo_sche_field_list" entries, and the external stores
 * are reached through StructuredRepoServiceHelper.
 */
public class KnowledgeRepoService implements IKnowledgeRepoService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeRepoService.class);

    /**
     * Creates or updates a schema and returns its number. A blank schema number selects creation
     * and a non-blank one selects update. Each step that fails throws KDBizException, so no result
     * DTO is built unless the record was saved.
     */
    @Override
    public CreateRepoResDTO saveSchema(SaveKnoSchemaParam param) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // checkParam must run before transParamToDo, because it writes the defaults for tokenizer
        // type and external flag back into param, and those defaults are then copied into the
        // record.
        checkParam(param);
        log.info(Constant.RepoSchema.LOG_PREFIX + "保存知识库Schema:[{}]", param);
        String schemaNumber = param.getSchemaNumber();
        // The record is built from the parameters before the branch is chosen, so both paths start
        // from the same values and only add to them.
        DynamicObject dynamicObject = transParamToDo(param);
        String oldCollectionName = null;
        String oldIndexName = null;
        if (StringUtils.isNotBlank(schemaNumber)) {
            // 修改
            RepoSchemaDTO savedSchema = getSchemaBySchemaNum(schemaNumber);
            // While a repository holds no data, fields may be changed or removed freely. Once data
            // exists, only additions pass, because fieldModOrDel reports true as soon as any
            // stored field is missing from the new list.
            if (hasData(savedSchema) && fieldModOrDel(savedSchema.getFields(), param.getFields())) {
                log.error(
                        Constant.RepoSchema.LOG_PREFIX + "知识库中已有数据,不允许删除或修改字段,repoId:[{}],savedFields:[{}],paramFields:[{}]",
                        param.getRepoId(), savedSchema.getFields(), param.getFields());
                throw new KDBizException("知识库中已有数据,不允许删除或修改字段");
            }
            // Rejects changes to identity and search-engine settings before any stored values are
            // copied into the new record.
            checkCanNotMod(param, savedSchema);
            // Copying the stored ID, store names and counters means the saved record keeps the old
            // identity and statistics. It also means setFieldListAndSearchType sees the existing
            // names and does not create those stores again.
            keepOldValue(dynamicObject, savedSchema);
            // The old names are remembered so that the failure cleanup below only drops a
            // collection or index that did not exist before this call.
            oldCollectionName = savedSchema.getVectorCollectionName();
            oldIndexName = savedSchema.getFullSearchIndex();
            // An edit can enable a search kind that the repository lacked. For example, a
            // vector-only schema that gains a field with full-text indexing makes this call create
            // the keyword index.
            setFieldListAndSearchType(dynamicObject, param.getFields(), param.getTokenizerType(),
                    param.getVectorMetricType());
            // 删除旧的schema记录,保留向量Collection和全文索引
            DelKnoSchemaParam delParam = new DelKnoSchemaParam.DelKnoSchemaParamBuilder()
                    .schemaNumber(schemaNumber).build();
            // The old record is removed with store deletion switched off. Its ID has already been
            // copied into the new record by keepOldValue, so the save that follows writes the same
            // ID again.
            delSchema(delParam, false);
        } else {
            // 新增
            if (repoExist(param.getRepoId())) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "知识库对应的schema已存在,repoId:[{}]", param.getRepoId());
                throw new KDBizException("知识库对应的schema已存在");
            }
            if (repoExist(param.getRepoNumber())) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "知识库对应的schema已存在,repoNum:[{}]",
                        param.getRepoNumber());
                throw new KDBizException("知识库对应的schema已存在");
            }
            // The generated number is only needed on creation. Updates keep the number that was
            // passed in.
            schemaNumber = generateRandomNum();
            setFieldListAndSearchType(dynamicObject, param.getFields(), param.getTokenizerType(),
                    param.getVectorMetricType());
        }
        // Both branches meet here, so the number is set once for the create path and the update
        // path.
        dynamicObject.set("number", schemaNumber);
        try {
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        } catch (Exception e) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库schema保存异常,param:[{}]", param, e);
            Long repoId = param.getRepoId();
            try {
                // The cleanup drops the collection and index named after this repoId, unless the
                // stored schema already had them. The error from the save itself is logged above.
                if (StringUtils.isBlank(oldCollectionName)) {
                    delVectorCollection(repoId);
                }
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "保存知识库异常后,删除知识库对应的向量Collection异常,repoId:[{}]",
                        repoId, ex);
            }
            try {
                if (StringUtils.isBlank(oldIndexName)) {
                    delFullSearchIndex(repoId);
                }
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "保存知识库异常后,删除知识库对应的全文索引index异常,repoId:[{}]",
                        repoId, ex);
            }
            // A database error whose message contains "value too long for type" is reported as a
            // length limit. Any other message is appended to a generic save error.
            String errMsg = e.getMessage();
            if (StringUtils.contains(errMsg, "value too long for type")) {
                throw new KDBizException("字段长度超出限制");
            }
            throw new KDBizException("知识库schema保存异常:" + errMsg);
        }
        // Only the schema number is returned. On creation this is the only way the caller learns
        // the generated value.
        CreateRepoResDTO resDTO = new CreateRepoResDTO();
        resDTO.setSchemaNumber(schemaNumber);
        stopWatch.stop();
        log.info(Constant.RepoSchema.LOG_PREFIX + "保存知识库Schema完成,耗时:[{}ms]", stopWatch.getTime());
        return resDTO;
    }

    /**
     * Carries over the values that an update must not reset: the record ID, both store names and
     * all three data counters. Without this, the new record would start with zero counters and
     * empty store names.
     */
    private static void keepOldValue(DynamicObject dynamicObject, RepoSchemaDTO savedSchema) {
        // 不修改的字段值要保持不变
        dynamicObject.set("id", savedSchema.getSchemaId());
        dynamicObject.set("vector_collection_name", savedSchema.getVectorCollectionName());
        dynamicObject.set("full_search_index_name", savedSchema.getFullSearchIndex());
        dynamicObject.set("data_total_count", savedSchema.getDataTotalCount());
        dynamicObject.set("data_success_count", savedSchema.getDataSuccessCount());
        dynamicObject.set("data_failed_count", savedSchema.getDataFailedCount());
    }

    /**
     * Compares seven properties between the request and the stored schema and throws on the first
     * one that differs, naming it in the message. StringUtils.equals treats two nulls as equal, so
     * an unset metric type on both sides passes. The equals calls on repoId and external are made
     * on the stored side, which transDoToDTO always fills. The request's external flag is never
     * null here, because checkParam has already defaulted it.
     */
    private static void checkCanNotMod(SaveKnoSchemaParam param, RepoSchemaDTO savedSchema) {
        if (!savedSchema.getRepoId().equals(param.getRepoId())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[repoId]");
        }
        if (!StringUtils.equals(param.getRepoNumber(), savedSchema.getRepoNumber())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[repoNumber]");
        }
        if (!StringUtils.equals(param.getVectorModel(), savedSchema.getVectorModel())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[vectorModel]");
        }
        if (!StringUtils.equals(param.getRepoType(), savedSchema.getRepoType())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[repoType]");
        }
        if (!savedSchema.getExternal().equals(param.getExternal())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[external]");
        }
        if (!StringUtils.equals(param.getTokenizerType(), savedSchema.getTokenizerType())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[tokenizerType]");
        }
        if (!StringUtils.equals(param.getVectorMetricType(), savedSchema.getVectorMetricType())) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param,
                    savedSchema);
            throw new KDBizException("不允许修改的字段[vectorMetricType]");
        }
    }

    /**
     * The public entry point always drops the vector collection and keyword index as well as the
     * record.
     */
    @Override
    public void delSchema(DelKnoSchemaParam param) {
        delSchema(param, true);
    }

    /**
     * Deletes a schema record, identified in order by schema number, then repository ID, then
     * repository number. When delColAndIndex is true and a record was deleted, the matching stores
     * are dropped too. saveSchema passes false so that an update keeps its stores.
     */
    public void delSchema(DelKnoSchemaParam param, Boolean delColAndIndex) {
        log.info(Constant.RepoSchema.LOG_PREFIX + "删除知识库Schema:[{}],delColAndIndex:[{}]", param,
                delColAndIndex);
        // Holds the number of rows the last delete removed. Each later identifier is tried only
        // while this is still zero.
        int delete = 0;
        RepoSchemaDTO schema = null;
        if (StringUtils.isNotBlank(param.getSchemaNumber())) {
            // The record is loaded before it is deleted because its store names are needed
            // afterwards. The lookup throws when no record has that number, and in that case none
            // of the later identifiers is tried.
            schema = getSchemaBySchemaNum(param.getSchemaNumber());
            QFilter filter = new QFilter("number", "=", param.getSchemaNumber());
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[] {filter});
        }
        // Runs only when the schema number was blank or matched nothing. The repository ID is
        // compared as a string, as in repoExist and getSchemaByRepoId.
        if (delete <= 0 && ObjectUtils.isNotEmpty(param.getRepoId())) {
            schema = getSchemaByRepoId(param.getRepoId());
            QFilter filter = new QFilter("repoid", "=", String.valueOf(param.getRepoId()));
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[] {filter});
        }
        if (delete <= 0 && StringUtils.isNotBlank(param.getRepoNumber())) {
            schema = getSchemaByRepoNum(param.getRepoNumber());
            QFilter filter = new QFilter("repo_number", "=", param.getRepoNumber());
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[] {filter});
        }
        // Stores are dropped only after a record was actually deleted. They are dropped using the
        // schema loaded by the lookup that succeeded.
        if (delete <= 0) {
            log.warn(Constant.RepoSchema.LOG_PREFIX + "根据参数未能删除任何一个知识库Schema,param:[{}]", param);
        } else if (BooleanUtils.isTrue(delColAndIndex)) {
            delVectorCollection(schema);
            delFullSearchIndex(schema);
        }
    }

    /**
     * Reports whether any record has this schema number, without loading it.
     */
    @Override
    public boolean schemaExist(String schemaNumber) {
        QFilter filter = new QFilter("number", "=", schemaNumber);
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[] {filter});
    }

    /**
     * The ID is converted to a string for the filter. A null ID becomes the text "null".
     */
    @Override
    public boolean repoExist(Long repoId) {
        QFilter filter = new QFilter("repoid", "=", String.valueOf(repoId));
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[] {filter});
    }

    @Override
    public boolean repoExist(String repoNumber) {
        QFilter filter = new QFilter("repo_number", "=", repoNumber);
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[] {filter});
    }

    /**
     * Adds fields to an existing schema by merging them with the stored fields and running a full
     * saveSchema update. Because every stored field is kept, fieldModOrDel stays false, and the
     * addition is allowed even when the repository holds data.
     */
    @Override
    public void addFieldToRepo(AddFieldParam param) {
        List<SaveKnoSchemaParam.SchemaFieldInfo> newFields = param.getFields();
        // With nothing to add, no lookup or save takes place.
        if (CollectionUtils.isEmpty(newFields)) {
            return;
        }
        String schemaNumber = param.getSchemaNumber();
        RepoSchemaDTO schema = getSchemaBySchemaNum(schemaNumber);
        List<RepoSchemaDTO.SchemaField> savedFields = schema.getFields();
        // Each stored field is appended after the new ones. If a new field reuses a stored ID, for
        // example field ID 5 in both lists, checkField later rejects the save as a duplicate ID.
        for (RepoSchemaDTO.SchemaField savedField : savedFields) {
            SaveKnoSchemaParam.SchemaFieldInfo field =
                    new SaveKnoSchemaParam.SchemaFieldInfo(savedField.getFieldId(),
                            savedField.getFieldKey(), savedField.getFieldName(),
                            savedField.getFieldType(), savedField.getVectorIndexEnable(),
                            savedField.getFullIndexEnable());
            newFields.add(field);
        }
        // Every setting is copied from the stored schema, so checkCanNotMod finds no difference
        // and only the field list changes.
        SaveKnoSchemaParam saveParam =
                new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder()
                        .schemaNumber(schema.getSchemaNumber()).repoId(schema.getRepoId())
                        .repoNumber(schema.getRepoNumber()).repoName(schema.getRepoName())
                        .vectorModel(schema.getVectorModel()).repoType(schema.getRepoType())
                        .vectorMetricType(schema.getVectorMetricType())
                        .dataSrcNumber(schema.getDataSrcNumber()).external(schema.getExternal())
                        .mserviceCallBack(schema.getMserviceCallBack())
                        .tokenizerType(schema.getTokenizerType()).fields(newFields).build();
        // The schema number is set, so saveSchema takes its update branch.
        saveSchema(saveParam);
    }

    /**
     * Removes field entries by field ID from the schema with the given repository number and saves
     * it directly. Unlike saveSchema, it does not check for existing data and does not recompute
     * the search type or stores. An unknown repository number returns silently.
     */
    @Override
    public void delFieldByRepoNum(String repoNumber, List<Long> fieldIds) {
        QFilter numberFilter = new QFilter("repo_number", "=", repoNumber);
        DynamicObject schemaDO = BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {numberFilter});
        if (schemaDO == null) {
            return;
        }
        // The IDs are put into a set so that each entry's membership test does not scan the list.
        Set<Long> fieldIsSet = Sets.newHashSet(fieldIds);
        schemaDO.getDynamicObjectCollection("gai_repo_sche_field_list")
                .removeIf(fieldDO -> fieldIsSet.contains(fieldDO.getLong("fieldid")));
        SaveServiceHelper.save(new DynamicObject[] {schemaDO});
    }

    /**
     * Loads one schema by repository ID and converts it to a DTO. It throws KDBizException when no
     * record matches, as the other getSchemaBy… lookups do.
     */
    @Override
    public RepoSchemaDTO getSchemaByRepoId(Long repoId) {
        QFilter filter = new QFilter("repoid", "=", String.valueOf(repoId));
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "未找到已保存的知识库schema,repoId:[{}]", repoId);
            throw new KDBizException("未找到已保存的知识库schema");
        }
        return transDoToDTO(savedDynamicObject);
    }

    @Override
    public RepoSchemaDTO getSchemaByRepoNum(String repoNumber) {
        QFilter filter = new QFilter("repo_number", "=", String.valueOf(repoNumber));
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "未找到已保存的知识库schema,repoNumber:[{}]",
                    repoNumber);
            throw new KDBizException("未找到已保存的知识库schema");
        }
        return transDoToDTO(savedDynamicObject);
    }

    /**
     * The record ID filter uses the Long directly, while the repository ID filters use its string
     * form.
     */
    @Override
    public RepoSchemaDTO getSchemaBySchemaId(Long schemaId) {
        QFilter filter = new QFilter("id", "=", schemaId);
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "未找到已保存的知识库schema,schemaId:[{}]", schemaId);
            throw new KDBizException("未找到已保存的知识库schema");
        }
        return transDoToDTO(savedDynamicObject);
    }

    @Override
    public RepoSchemaDTO getSchemaBySchemaNum(String schemaNumber) {
        QFilter filter = new QFilter("number", "=", schemaNumber);
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "未找到已保存的知识库schema,schemaNumber:[{}]",
                    schemaNumber);
            throw new KDBizException("未找到已保存的知识库schema");
        }
        return transDoToDTO(savedDynamicObject);
    }

    /**
     * Uses the same query as getSchemaBySchemaNum but returns null instead of throwing when
     * nothing matches. This suits callers that only probe for a schema.
     */
    @Override
    public RepoSchemaDTO getSchemaBySchemaNumber(String schemaNumber) {
        QFilter filter = new QFilter("number", "=", schemaNumber);
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        return savedDynamicObject == null ? null : transDoToDTO(savedDynamicObject);
    }

    /**
     * Adds the three deltas to the stored counters and writes the record back. For example, a
     * total of 10 with dataCount 3 becomes 13. Negative deltas lower a counter. Counters are
     * loaded and written in separate steps, so each call works from the values it read.
     */
    @Override
    public void increaseDataCount(String schemaNumber, int dataCount, int successCount,
            int failedCount) {
        QFilter filter = new QFilter("number", "=", schemaNumber);
        DynamicObject savedDynamicObject =
                BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[] {filter});
        long newDataCount = savedDynamicObject.getLong("data_total_count") + dataCount;
        savedDynamicObject.set("data_total_count", newDataCount);
        long newSuccessCount = savedDynamicObject.getLong("data_success_count") + successCount;
        savedDynamicObject.set("data_success_count", newSuccessCount);
        long newFailedCount = savedDynamicObject.getLong("data_failed_count") + failedCount;
        savedDynamicObject.set("data_failed_count", newFailedCount);
        SaveServiceHelper.update(savedDynamicObject);
    }

    // ==================工具方法================ //

    public String generateRandomNum() {
        // Builds "repoSchema_" plus a 12-digit local timestamp in the form yyMMddHHmmss plus 4
        // random alphanumeric characters, giving 27 characters. Two numbers made in the same
        // second differ only in the random suffix.
        LocalDateTime curDateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmss");
        String formattedStamp = formatter.format(curDateTime);
        return "repoSchema_" + formattedStamp + RandomStringUtils.randomAlphanumeric(4);
    }

    /**
     * Validates a save request and fills defaults in place. It requires repository ID, number,
     * name, vector model and type, and limits the lengths of the number and the name. For an
     * external repository it also checks the callback JSON. Each failure is logged and thrown as
     * KDBizException.
     */
    public void checkParam(SaveKnoSchemaParam param) {
        if (param == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "创建知识库参数不能为空");
            throw new KDBizException("创建知识库参数不能为空");
        }
        Long repoId = param.getRepoId();
        if (repoId == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库ID不能为空,param:[{}]", param);
            throw new KDBizException("知识库ID不能为空");
        }
        String repoNumber = param.getRepoNumber();
        if (StringUtils.isBlank(repoNumber)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库编码不能为空,param:[{}]", param);
            throw new KDBizException("知识库编码不能为空");
        }
        // A repository number of 31 characters is rejected, and one of 30 passes.
        if (StringUtils.length(repoNumber) > 30) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库编码长度超出限制,param:[{}]", param);
            throw new KDBizException("知识库编码长度超出限制");
        }
        String repoName = param.getRepoName();
        if (StringUtils.isBlank(repoName)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库名称不能为空,param:[{}]", param);
            throw new KDBizException("知识库名称不能为空");
        }
        // Names are limited to 200 characters, which is checked after the blank check so that a
        // missing name reports as missing.
        if (StringUtils.length(repoName) > 200) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库名称长度超出限制,param:[{}]", param);
            throw new KDBizException("知识库名称长度超出限制");
        }
        String vectorModel = param.getVectorModel();
        if (StringUtils.isBlank(vectorModel)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "向量模型不能为空,param:[{}]", param);
            throw new KDBizException("向量模型不能为空");
        }
        String repoType = param.getRepoType();
        if (StringUtils.isBlank(repoType)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "知识库类型不能为空,param:[{}]", param);
            throw new KDBizException("知识库类型不能为空");
        }
        String tokenizerType = param.getTokenizerType();
        if (StringUtils.isBlank(tokenizerType)) {
            // A blank tokenizer becomes the IK max-word tokenizer. saveSchema stores this value,
            // and checkCanNotMod compares against it on later updates.
            param.setTokenizerType(ESTokenizerType.IKMAXWORD.toString());
        }
        // The local variable keeps the original value. A null flag is stored as false and the
        // callback check below is skipped, the same as for an explicit false.
        Boolean external = param.getExternal();
        if (external == null) {
            param.setExternal(false);
        }
        // An external repository needs a callback JSON with a "dataStateCallback" object and a
        // "searchCallBack" object. Each must have non-blank cloudId, appId, serviceName and
        // methodName.
        if (BooleanUtils.isTrue(external)) {
            String mserviceCallBack = param.getMserviceCallBack();
            if (StringUtils.isBlank(mserviceCallBack)) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "外部知识库需要指定微服务回调,param:[{}]", param);
                throw new KDBizException("外部知识库需要指定微服务回调");
            }
            try {
                JSONObject serviceJsonObj = JSON.parseObject(mserviceCallBack);
                JSONObject dataServiceJsonObj =
                        serviceJsonObj.getJSONObject("dataStateCallback");
                String dataCloudId = dataServiceJsonObj.getString("cloudId");
                String dataAppId = dataServiceJsonObj.getString("appId");
                String dataServiceName = dataServiceJsonObj.getString("serviceName");
                String dataMethodName = dataServiceJsonObj.getString("methodName");
                if (StringUtils.isAnyBlank(dataCloudId, dataAppId, dataServiceName,
                        dataMethodName)) {
                    log.error(Constant.RepoSchema.LOG_PREFIX + "指定的数据状态变更通知微服务回调信息错误,param:[{}]",
                            param);
                    throw new KDBizException("指定的数据状态变更通知微服务回调信息错误");
                }

                JSONObject searchServiceJsonObj =
                        serviceJsonObj.getJSONObject("searchCallBack");
                String searchCloudId = searchServiceJsonObj.getString("cloudId");
                String searchAppId = searchServiceJsonObj.getString("appId");
                String searchServiceName = searchServiceJsonObj.getString("serviceName");
                String searchMethodName = searchServiceJsonObj.getString("methodName");
                if (StringUtils.isAnyBlank(searchCloudId, searchAppId, searchServiceName,
                        searchMethodName)) {
                    log.error(Constant.RepoSchema.LOG_PREFIX + "指定的检索微服务回调信息错误,param:[{}]",
                            param);
                    throw new KDBizException("指定的检索微服务回调信息错误");
                }
            } catch (NullPointerException e) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "指定的服务回调信息错误,param:[{}]", param);
                throw new KDBizException("指定的微服务回调信息错误");
            }
        }
    }

    /**
     * Turns the request fields into entries of the record and derives the search type from which
     * index flags are set. It creates the vector collection or keyword index when the type needs
     * one and the record has no stored name for it. An empty field list returns at once, before
     * any validation.
     */
    private void setFieldListAndSearchType(DynamicObject dynamicObject,
            List<SaveKnoSchemaParam.SchemaFieldInfo> fields, String tokenizerType,
            String vectorMetricType) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        boolean hasVectorField = false;
        boolean hasFullField = false;
        DynamicObjectCollection doCollection =
                dynamicObject.getDynamicObjectCollection("gai_repo_sche_field_list");
        // The three sets are shared across the whole loop so that checkField can detect a
        // duplicate ID, key or name anywhere in the list.
        Set<Long> fieldIdSet = Sets.newHashSetWithExpectedSize(fields.size());
        Set<String> fieldKeySet = Sets.newHashSetWithExpectedSize(fields.size());
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(fields.size());
        for (SaveKnoSchemaParam.SchemaFieldInfo field : fields) {
            // Each entry is created from the collection's own element type, so it carries the
            // field-list entity's properties.
            DynamicObject fieldDO = new DynamicObject(doCollection.getDynamicObjectType());
            checkField(field, fieldIdSet, fieldKeySet, fieldNameSet);
            fieldDO.set("fieldid", field.getFieldId());
            fieldDO.set("field_key", field.getFieldKey());
            fieldDO.set("field_name", field.getFieldName());
            // 现在固定为字符
            fieldDO.set("field_type", RepoFieldType.STRING.getValue());
            // 临时重置更改标记
            fieldDO.beginResetDirtyFlag();
            fieldDO.set("vector_index_enable", field.getVectorIndexEnable());
            fieldDO.set("full_index_enable", field.getFullIndexEnable());
            fieldDO.endResetDirtyFlag();
            doCollection.add(fieldDO);
            // Only an explicit true counts, so a null flag does not enable that search kind.
            if (BooleanUtils.isTrue(field.getVectorIndexEnable())) {
                hasVectorField = true;
            }
            if (BooleanUtils.isTrue(field.getFullIndexEnable())) {
                hasFullField = true;
            }
        }

        // On creation these names are blank. On update they hold the values copied by
        // keepOldValue, which is what lets an existing store be reused rather than recreated.
        String collectionName = dynamicObject.getString("vector_collection_name");
        String indexName = dynamicObject.getString("full_search_index_name");
        String vectorModel = dynamicObject.getString("vector_model");
        long repoId = dynamicObject.getLong("repoid");
        // For example, field A with vector indexing only and field B with full-text indexing only
        // gives HYBRID. With A alone the type is VECTOR, and with B alone it is KEYWORD.
        if (hasVectorField && hasFullField) {
            // 混合检索
            dynamicObject.set("search_type", SearchType.HYBRID);
            // Records whether the collection was made in this call, so that a failure to create
            // the index only rolls back a collection that this call created.
            boolean collectionCreated = false;
            if (StringUtils.isBlank(collectionName)) {
                collectionName = createVectorCollection(vectorModel, vectorMetricType, repoId);
                dynamicObject.set("vector_collection_name", collectionName);
                collectionCreated = true;
            }
            if (StringUtils.isBlank(indexName)) {
                // If the index cannot be created, the new collection is dropped so that no
                // half-built hybrid setup is left behind. A failure while dropping is only logged,
                // and the index error is rethrown.
                try {
                    indexName = createFullSearchIndex(repoId, tokenizerType);
                } catch (KDBizException e) {
                    // 本次新建的向量Collection需要回滚删除
                    if (collectionCreated) {
                        try {
                            delVectorCollection(repoId);
                            log.info(Constant.RepoSchema.LOG_PREFIX
                                    + "混合检索创建向量Collection成功但创建创建全文索引失败后,删除创建成功的向量索引完成,repoId:[{}]",
                                    repoId);
                        } catch (KDBizException ex) {
                            log.error(Constant.RepoSchema.LOG_PREFIX
                                    + "混合检索创建向量Collection成功但创建创建全文索引失败后,删除创建成功的向量索引异常,repoId:[{}]", repoId);
                        }
                    }
                    throw e;
                }
                dynamicObject.set("full_search_index_name", indexName);
            }
        } else if (hasVectorField) {
            // 向量检索
            dynamicObject.set("search_type", SearchType.VECTOR);
            if (StringUtils.isBlank(collectionName)) {
                collectionName = createVectorCollection(vectorModel, vectorMetricType, repoId);
                dynamicObject.set("vector_collection_name", collectionName);
            }
        } else if (hasFullField) {
            // 全文检索
            dynamicObject.set("search_type", SearchType.KEYWORD);
            if (StringUtils.isBlank(indexName)) {
                indexName = createFullSearchIndex(repoId, tokenizerType);
                dynamicObject.set("full_search_index_name", indexName);
            }
        } else {
            // Reached when no field has either flag set to true. A schema must be searchable by at
            // least one of the two kinds.
            log.error(Constant.RepoSchema.LOG_PREFIX + "要求至少有一个字段用到全文检索或向量检索,fields:[{}]", fields);
            throw new KDBizException("要求至少有一个字段用到全文检索或向量检索");
        }
    }

    /**
     * Checks one field and records its ID, key and name in the shared sets. Set.add returns false
     * for a value already seen, which is how duplicates within one request are found.
     */
    private static void checkField(SaveKnoSchemaParam.SchemaFieldInfo field, Set<Long> fieldIdSet,
            Set<String> fieldKeySet, Set<String> fieldNameSet) {
        Long fieldId = field.getFieldId();
        String fieldKey = field.getFieldKey();
        String fieldName = field.getFieldName();
        // A null ID or a blank key or name is rejected before the duplicate checks, so a blank key
        // is never put into the set.
        if (fieldId == null || StringUtils.isAnyBlank(fieldKey, fieldName)) {
            log.error(Constant.RepoSchema.LOG_PREFIX
                    + "字段ID,key,名称不能为空,fieldId:[{}],fieldKey:[{}],fieldName:[{}]", fieldId,
                    fieldKey, fieldName);
            throw new KDBizException("字段ID,key,名称不能为空");
        }
        if (!fieldIdSet.add(fieldId)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "字段ID重复,fieldId:[{}]", fieldId);
            throw new KDBizException("字段ID重复");
        }
        if (!fieldKeySet.add(fieldKey)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "字段Key重复,fieldKey:[{}]", fieldKey);
            throw new KDBizException("字段Key重复");
        }
        if (!fieldNameSet.add(fieldName)) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "字段名称重复,fieldName:[{}]", fieldName);
            throw new KDBizException("字段名称重复");
        }
    }

    /**
     * 创建向量数据库的collection
     */
    public String createVectorCollection(String vectorModel, String vectorMetricType,
            Long repoId) {
        // The model is checked outside the try block. An unknown, inactive or non-embedding model
        // therefore throws this specific message, and no collection cleanup is attempted.
        LLM embeddingLlm = LLM.parse(vectorModel);
        if (embeddingLlm == null || !embeddingLlm.isActive()
                || LLM.ModelType.EMBEDDING != embeddingLlm.getModelType()) {
            log.error(Constant.RepoSchema.LOG_PREFIX
                    + "未找到可用的的embedding模型,repoId:[{}],vectorModel:[{}]", repoId, vectorModel);
            throw new KDBizException("未找到可用的的embedding模型");
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            VectorMetricType metricType;
            // An empty metric type, or one that VectorMetricType.parse does not recognise, falls
            // back to COSINE.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(vectorMetricType)) {
                metricType = VectorMetricType.COSINE;
            } else {
                metricType = VectorMetricType.parse(vectorMetricType);
                if (metricType == null) {
                    metricType = VectorMetricType.COSINE;
                }
            }
            // The collection's vector dimension is taken from the embedding service for this model
            // and metric. It therefore always matches the vectors that the model produces.
            EmbeddingService embeddingService =
                    EmbeddingServiceFactory.getExecutor(embeddingLlm, metricType);
            VectorCollectionCreateParam collectionCreateParam =
                    VectorCollectionCreateParam.newBuilder()
                            .withEmbeddingNumer(embeddingLlm.getNumber())
                            .withVectorMetricType(metricType)
                            .withCollectionName(new VectorCollectionSchema(repoId))
                            .withDim(embeddingService.getDimension()).build();
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            vectorService.createCollection(collectionCreateParam);
            String paramJsonStr = JSON.toJSONString(collectionCreateParam);
            // The name is read back from the create parameter after creation. A blank name counts
            // as a failure and goes through the cleanup below.
            String collectionName = collectionCreateParam.getCollectionName();
            if (StringUtils.isBlank(collectionName)) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "创建向量Collection名称为空,param:[{}]",
                        paramJsonStr);
                throw new KDBizException("创建的向量Collection名称为空");
            }
            stopWatch.stop();
            log.info(Constant.RepoSchema.LOG_PREFIX + "创建向量Collection完成,耗时:[{}ms],param:[{}]",
                    stopWatch.getTime(), paramJsonStr);
            return collectionName;
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX
                    + "创建向量Collection异常,耗时:[{}ms],repoId:[{}],vectorModel:[{}]", stopWatch.getTime(),
                    repoId, vectorModel, e);
            try {
                delVectorCollection(repoId);
            } catch (KDBizException ex) {
                log.error(Constant.RepoSchema.LOG_PREFIX
                        + "创建向量Collection异常后尝试删除仍然异常,repoId:[{}],vectorModel:[{}]", repoId,
                        vectorModel);
            }
            throw new KDBizException("创建向量Collection异常");
        }
    }

    /**
     * Drops the collection whose name is derived from the repository ID. It first checks that the
     * collection exists, so a missing collection is a logged no-op. Any failure is wrapped in
     * KDBizException.
     */
    public void delVectorCollection(Long repoId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorCollectionSchema collectionSchema = new VectorCollectionSchema(repoId);
            VectorCollectionNameParam existParam = VectorCollectionNameParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            boolean exist = vectorService.collectionExist(existParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.LOG_PREFIX
                        + "向量Collection不存在,耗时:[{}ms],不需要删除,repoId:[{}]", stopWatch.getTime(),
                        repoId);
                return;
            }
            VectorCollectionDropParam param = VectorCollectionDropParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            vectorService.dropCollection(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.LOG_PREFIX + "删除向量Collection完成,耗时:[{}ms],repoId:[{}]",
                    stopWatch.getTime(), repoId);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX + "删除向量Collection异常,耗时:[{}ms],repoId:[{}]",
                    stopWatch.getTime(), repoId, e);
            throw new KDBizException("删除向量Collection异常");
        }
    }

    /**
     * Does nothing when the schema has no stored collection name. Otherwise it drops the
     * collection derived from the schema's repository ID, not the stored name, following the same
     * exist-then-drop steps as the ID variant.
     */
    public void delVectorCollection(RepoSchemaDTO schema) {
        if (StringUtils.isBlank(schema.getVectorCollectionName())) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "未创建向量Collection,不需要删除,schema:[{}]", schema);
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Long repoId = schema.getRepoId();
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorCollectionSchema collectionSchema = new VectorCollectionSchema(repoId);
            VectorCollectionNameParam existParam = VectorCollectionNameParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            boolean exist = vectorService.collectionExist(existParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.LOG_PREFIX
                        + "向量Collection不存在,不需要删除,耗时:[{}ms],schema:[{}]", stopWatch.getTime(),
                        schema);
                return;
            }
            VectorCollectionDropParam param = VectorCollectionDropParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            vectorService.dropCollection(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.LOG_PREFIX + "删除向量Collection完成,耗时:[{}ms],schema:[{}]",
                    stopWatch.getTime(), schema);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX + "删除向量Collection异常,耗时:[{}ms],schema:[{}]",
                    stopWatch.getTime(), schema, e);
            throw new KDBizException("删除向量Collection异常");
        }
    }

    /**
     * Creates the keyword index for the repository. An unknown tokenizer value falls back to IK
     * max-word. On any failure, including a blank index name, it tries to drop the index for this
     * repository ID and then throws a generic error.
     */
    public String createFullSearchIndex(Long repoId, String tokenizerType) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            ESTokenizerType esTokenizerType = ESTokenizerType.getValueOf(tokenizerType);
            esTokenizerType =
                    esTokenizerType == null ? ESTokenizerType.IKMAXWORD : esTokenizerType;
            KeywordIndexSchema indexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexCreateParam indexCreateParam =
                    KeywordIndexCreateParam.newBuilder().withIndexName(indexSchema)
                            .withTokenizerType(esTokenizerType).build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            keywordService.createIndex(indexCreateParam);
            String paramJsonStr = JSON.toJSONString(indexCreateParam);
            String indexName = indexCreateParam.getIndexName();
            stopWatch.stop();
            // The timer is stopped before the name check so that the error log and the success log
            // both report the elapsed time.
            if (StringUtils.isBlank(indexName)) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "创建的全文索引index名称为空,耗时:[{}ms],param:[{}]",
                        stopWatch.getTime(), paramJsonStr);
                throw new KDBizException("创建的全文索引index名称为空");
            }
            log.info(Constant.RepoSchema.LOG_PREFIX + "创建全文索引index完成,耗时:[{}ms],param:[{}]",
                    stopWatch.getTime(), paramJsonStr);
            return indexName;
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX + "创建全文索引index异常,耗时:[{}ms],repoId:[{}]",
                    stopWatch.getTime(), repoId, e);
            try {
                delFullSearchIndex(repoId);
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "创建全文索引index异常后尝试删除仍然异常,repoId:[{}]",
                        repoId);
            }
            throw new KDBizException("创建全文索引index异常");
        }
    }

    /**
     * Drops the keyword index derived from the repository ID, after confirming it exists. A
     * missing index returns without error, and other failures are wrapped in KDBizException.
     */
    public void delFullSearchIndex(Long repoId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexDropParam param =
                    KeywordIndexDropParam.newBuilder().withIndexName(keywordIndexSchema).build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            KeywordIndexNameParam indexNameParam = KeywordIndexNameParam.newBuilder()
                    .withIndexName(keywordIndexSchema).build();
            boolean exist = keywordService.indexExist(indexNameParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.LOG_PREFIX
                        + "全文索引index不存在,不需要删除,耗时:[{}ms],repoId:[{}]", stopWatch.getTime(),
                        repoId);
                return;
            }
            keywordService.delIndex(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.LOG_PREFIX + "删除全文索引index完成,耗时:[{}ms],repoId:[{}]",
                    stopWatch.getTime(), repoId);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX + "删除全文索引index异常,耗时:[{}ms],repoId:[{}]",
                    stopWatch.getTime(), repoId, e);
            throw new KDBizException("删除全文索引index异常");
        }
    }

    /**
     * Skips the drop when the schema has no stored index name. Otherwise it checks for and drops
     * the index derived from the schema's repository ID.
     */
    public void delFullSearchIndex(RepoSchemaDTO schema) {
        if (StringUtils.isBlank(schema.getFullSearchIndex())) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "未创建全文索引index,不需要删除,schema:[{}]", schema);
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Long repoId = schema.getRepoId();
        try {
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexDropParam param =
                    KeywordIndexDropParam.newBuilder().withIndexName(keywordIndexSchema).build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            KeywordIndexNameParam indexNameParam = KeywordIndexNameParam.newBuilder()
                    .withIndexName(keywordIndexSchema).build();
            boolean exist = keywordService.indexExist(indexNameParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.LOG_PREFIX
                        + "全文索引index不存在,不需要删除,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema);
                return;
            }
            keywordService.delIndex(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.LOG_PREFIX + "删除全文索引index完成,耗时:[{}ms],schema:[{}]",
                    stopWatch.getTime(), schema);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.LOG_PREFIX + "删除全文索引index异常,耗时:[{}ms],schema:[{}]",
                    stopWatch.getTime(), schema, e);
            throw new KDBizException("删除全文索引index异常");
        }
    }

    /**
     * Reports whether the repository holds data. The stored total counter is checked first, then
     * the vector count, then the keyword count. The remote counts are only queried when the
     * earlier checks find nothing, and a failing count counts as zero.
     */
    public boolean hasData(RepoSchemaDTO schema) {
        Long dataTotalCount = schema.getDataTotalCount();
        if (dataTotalCount > 0) {
            // 本系统内记录的总数量
            return true;
        }
        Long repoId = schema.getRepoId();
        long vectorData = countVectorData(repoId);
        if (vectorData > 0) {
            return true;
        }
        long indexData = countIndexData(repoId);
        return indexData > 0;
    }

    /**
     * Returns the number of documents in the repository's keyword index. Any error is logged and
     * reported as 0, so a store that cannot be reached looks empty to hasData.
     */
    public long countIndexData(Long repoId) {
        try {
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordDataCountParam countParam = KeywordDataCountParam.newBuilder()
                    .withIndexName(keywordIndexSchema).build();
            long dataCount = keywordService.queryCountByIndexName(countParam);
            log.info(Constant.RepoSchema.LOG_PREFIX
                    + "查询知识库索引数据量完成,repoId:[{}],dataCount:[{}]", repoId, dataCount);
            return dataCount;
        } catch (Exception e) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "查询知识库索引数据量异常,repoId:[{}]", repoId, e);
            return 0L;
        }
    }

    /**
     * Returns the number of entities in the repository's vector collection. Errors are logged and
     * give 0, as in countIndexData.
     */
    public long countVectorData(Long repoId) {
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorDataCountParam countParam = VectorDataCountParam.newBuilder()
                    .withCollectionName(new VectorCollectionSchema(repoId)).build();
            long dataCount = vectorService.queryCountByCollectionName(countParam);
            log.info(Constant.RepoSchema.LOG_PREFIX
                    + "查询知识库向量库数据量完成,repoId:[{}],dataCount:[{}]", repoId, dataCount);
            return dataCount;
        } catch (Exception e) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "查询知识库向量库数据量异常,repoId:[{}]", repoId,
                    e);
            return 0L;
        }
    }

    /**
     * Converts the stored fields to the request field type by a JSON round trip, so that both
     * lists hold the same class and are compared by its equality. It returns true when any stored
     * field has no equal in the request. A request that keeps every stored field and adds new ones
     * returns false.
     */
    public boolean fieldModOrDel(List<RepoSchemaDTO.SchemaField> savedFields,
            List<SaveKnoSchemaParam.SchemaFieldInfo> paramFields) {
        List<SaveKnoSchemaParam.SchemaFieldInfo> parsedFields = JSON
                .parseArray(JSON.toJSONString(savedFields), SaveKnoSchemaParam.SchemaFieldInfo.class);
        return !Sets.newHashSet(paramFields).containsAll(parsedFields);
    }

    /**
     * Builds a new, unsaved schema record from the request. Values that the request does not
     * supply are fixed here: Milvus as the vector database, ES for full-text search, enabled as 1
     * and status "C".
     */
    private DynamicObject transParamToDo(SaveKnoSchemaParam param) {
        MainEntityType entityType =
                EntityMetadataCache.getDataEntityType("gai_repo_schema");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        // The display name is the repository name with the "repoSchema_" prefix.
        dynamicObject.set("name", "repoSchema_" + param.getRepoName());
        dynamicObject.set("repoid", param.getRepoId());
        dynamicObject.set("repo_number", param.getRepoNumber());
        dynamicObject.set("repo_name", param.getRepoName());
        dynamicObject.set("repo_type", param.getRepoType());
        dynamicObject.set("vector_model", param.getVectorModel());
        dynamicObject.set("vector_metric_type", param.getVectorMetricType());
        dynamicObject.set("vector_db_type", VectorDbType.MILVUS.getValue());
        dynamicObject.set("full_search_type", FullSearchType.ES.getValue());
        dynamicObject.set("data_src_number", param.getDataSrcNumber());
        dynamicObject.set("external", param.getExternal());
        dynamicObject.set("mservice_call_back", param.getMserviceCallBack());
        dynamicObject.set("tokenizer_type", param.getTokenizerType());
        dynamicObject.set("enable", 1);
        // 状态固定为C
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

    /**
     * Copies the record's header values and every field entry into a DTO. The entry list is sized
     * to the collection, and entries keep the collection's order.
     */
    public RepoSchemaDTO transDoToDTO(DynamicObject dynamicObject) {
        RepoSchemaDTO schemaDTO = new RepoSchemaDTO();
        // The ID and repository ID are read as strings and parsed, so a value that is not a number
        // makes Long.valueOf throw.
        schemaDTO.setSchemaId(Long.valueOf(dynamicObject.getString("id")));
        schemaDTO.setSchemaNumber(dynamicObject.getString("number"));
        schemaDTO.setSchemaName(dynamicObject.getString("name"));
        schemaDTO.setRepoId(Long.valueOf(dynamicObject.getString("repoid")));
        schemaDTO.setRepoNumber(dynamicObject.getString("repo_number"));
        schemaDTO.setRepoName(dynamicObject.getString("repo_name"));
        schemaDTO.setRepoType(dynamicObject.getString("repo_type"));
        schemaDTO.setSearchType(dynamicObject.getString("search_type"));
        schemaDTO.setVectorModel(dynamicObject.getString("vector_model"));
        schemaDTO.setVectorDbType(dynamicObject.getString("vector_db_type"));
        schemaDTO.setVectorMetricType(dynamicObject.getString("vector_metric_type"));
        schemaDTO.setVectorCollectionName(dynamicObject.getString("vector_collection_name"));
        schemaDTO.setFullSearchType(dynamicObject.getString("full_search_type"));
        schemaDTO.setFullSearchIndex(dynamicObject.getString("full_search_index_name"));
        schemaDTO.setDataSrcNumber(dynamicObject.getString("data_src_number"));
        schemaDTO.setExternal(dynamicObject.getBoolean("external"));
        schemaDTO.setMserviceCallBack(dynamicObject.getString("mservice_call_back"));
        schemaDTO.setTokenizerType(dynamicObject.getString("tokenizer_type"));
        schemaDTO.setDataTotalCount(dynamicObject.getLong("data_total_count"));
        schemaDTO.setDataSuccessCount(dynamicObject.getLong("data_success_count"));
        schemaDTO.setDataFailedCount(dynamicObject.getLong("data_failed_count"));
        // 分录
        DynamicObjectCollection doCollection =
                dynamicObject.getDynamicObjectCollection("gai_repo_sche_field_list");
        List<RepoSchemaDTO.SchemaField> fields =
                Lists.newArrayListWithExpectedSize(doCollection.size());
        // Each entry keeps its own row ID as well as the field ID given by the caller.
        for (DynamicObject fieldDO : doCollection) {
            RepoSchemaDTO.SchemaField field = new RepoSchemaDTO.SchemaField();
            field.setId(fieldDO.getLong("id"));
            field.setFieldId(fieldDO.getLong("fieldid"));
            field.setFieldKey(fieldDO.getString("field_key"));
            field.setFieldType(fieldDO.getString("field_type"));
            field.setFieldName(fieldDO.getString("field_name"));
            field.setFullIndexEnable(fieldDO.getBoolean("full_index_enable"));
            field.setVectorIndexEnable(fieldDO.getBoolean("vector_index_enable"));
            fields.add(field);
        }
        schemaDTO.setFields(fields);
        return schemaDTO;
    }

}
