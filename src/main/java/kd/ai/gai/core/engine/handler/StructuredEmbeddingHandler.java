/*
 * Submits structured knowledge content for embedding as async batches and follows each batch
 * through its callback into the vector store, tracking each row's fields in app-cache entries.
 * process splits content into model-sized batches, submits each, and records the taskId and the
 * dataId→fieldKey sets. callback parses the reply, moves fields from embedding to toVector, and
 * parks a row until all its fields are embedded. It then hands the complete row to batchVector,
 * which buffers across the repo and bulk-writes at 200 items or when nothing is still embedding.
 * updateCachedFieldKeys moves fields between the embedding, toVector, failed and success sets, and
 * the status callbacks report FAILED or SUCCESS per dataId.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.EmbContent;
import kd.ai.gai.core.search.dto.EmbDataCacheDTO;
import kd.ai.gai.core.search.dto.EmbTaskDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructuredEmbeddingHandler {
    private static final Logger log = LoggerFactory.getLogger(StructuredEmbeddingHandler.class);

    /**
     * These static monitors serialize read-modify-write of cache entries, and only among threads
     * of this JVM. DATA_LOCK guards the repo data entry, TASK_LOCK the task entries,
     * REPO_DATA_EMB_LOCK the per-dataId parked contents and REPO_EMB_LOCK the repo-wide buffer.
     * Where they nest in this class, REPO_DATA_EMB_LOCK is taken before REPO_EMB_LOCK and both
     * before DATA_LOCK; new code should keep that order so that threads cannot deadlock.
     */
    private static final Object DATA_LOCK = new Object();
    private static final Object TASK_LOCK = new Object();
    private static final Object REPO_DATA_EMB_LOCK = new Object();
    private static final Object REPO_EMB_LOCK = new Object();

    /**
     * 知识库数据缓存key前缀,记录知识库各数据字段的处理状态以及还未处理完成的任务
     */
    public static final String DATA_CACHE = "DATA_";

    /**
     * 任务缓存key前缀,以任务提交生成的taskId作为key,记录这一批embedding的信息,
     * 用于回调时查询,处理调用结果
     */
    public static final String TASK_CACHE = "TASK_";

    /**
     * Submits one async embedding call per batch and records cache state for each batch. A failed
     * submission marks that batch's dataIds failed and the loop goes on with the next batch.
     * batchSize must be positive, because a zero batch size makes the modulo below throw
     * ArithmeticException. An empty content list submits nothing and goes straight to the cleanup
     * at the end.
     */
    public static void process(EmbTaskDTO embTaskDTO) {
        LLM llm = embTaskDTO.getLlm();
        EmbeddingModel embeddingModel = EmbeddingModel.parse(llm);
        if (embeddingModel == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "未找到对应的EmbeddingModel,llm:[{}]", llm);
            throw new KDBizException("未找到对应的EmbeddingModel");
        }
        int batchSize = embeddingModel.getBatchSize();

        Long repoId = embTaskDTO.getRepoId();

        List<EmbContent> embContentList = embTaskDTO.getContentList();
        int totalContentCount = embContentList.size();
        List<EmbContent> batchEmbContentList = Lists.newArrayListWithExpectedSize(batchSize);
        // i counts from 1, so i % batchSize == 0 closes a full batch and i == totalContentCount
        // closes the tail. With 5 items and batchSize 2, batches flush at i=2, 4 and 5, giving
        // sizes 2, 2 and 1.
        for (int i = 1; i <= totalContentCount; i++) {
            batchEmbContentList.add(embContentList.get(i - 1));
            if (i % batchSize == 0 || i == totalContentCount) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "开始提交Embedding异步任务,repoId:[{}],批次处理:[{}/{}],batchSize:[{}]",
                    repoId, i, totalContentCount, batchSize);
                // The grouping is built before the submit so that the catch block still has the
                // dataId→fieldKey sets when the call throws.
                Map<String, Set<String>> dataIdFieldKeySetMap = getDataFieldMap(batchEmbContentList);

                List<String> batchContentTextList = batchEmbContentList.stream()
                    .map(EmbContent::getContent)
                    .collect(Collectors.toList());

                String taskId = null;
                try {
                    EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(llm, VectorMetricType.COSINE);
                    // The returned taskId is the only link between this batch and its later
                    // callback, which looks up the task cache by it.
                    Result2User result2User = embeddingService.embeddingStructuredAsync(llm, batchContentTextList);
                    taskId = result2User.getTaskId();
                    if (i == totalContentCount) {
                        log.info(Constant.RepoSchema.LOG_PREFIX + "知识库末批Embedding异步任务提交完成,repoId:[{}],taskId:[{}]", repoId, taskId);
                    }
                } catch (Exception e) {
                    log.error(Constant.RepoSchema.LOG_PREFIX + "提交Embedding异步任务异常,repoId:[{}],contents:[{}]", repoId, JSON.toJSONString(batchEmbContentList), e);
                    // 异步调用提交就失败了(在taskId返回之前),这一批所有字段都会失败
                    // 更新缓存;直接更新状态为失败状态
                    Set<String> dataIdSet = dataIdFieldKeySetMap.keySet();
                    // The failed fields are recorded in the cache before the status service is
                    // told. Later callbacks that meet these dataIds see them in failedDataFieldMap
                    // and skip them.
                    afterSubmitTaskFailed(String.valueOf(repoId), dataIdFieldKeySetMap);
                    failedDataStatusCallBack(repoId, dataIdSet, "Embedding异步调用异常", e.getMessage());
                }

                // Task and data caches are written only when there is a taskId that a callback can
                // later match.
                if (StringUtils.isNotBlank(taskId)) {
                    EmbTaskDTO batchEmbTaskDTO = new EmbTaskDTO.EmbTaskDTOBuilder()
                        .taskId(taskId)
                        .repoId(repoId)
                        .repoName(embTaskDTO.getRepoName())
                        .llm(llm)
                        .contentList(batchEmbContentList)
                        .build();

                    // Writing the task cache also sets the content text of these same EmbContent
                    // objects to null. Only dataId, fieldKey and the other fields stay for the
                    // callback.
                    afterSubmitTaskSuccess(batchEmbTaskDTO, dataIdFieldKeySetMap);
                }

                // The buffer object is reused, so the next batch starts empty.
                batchEmbContentList.clear();
            }
        }

        // With no task outstanding, no callback will remove a repo data cache that was written for
        // failed submissions, so it is removed here.
        String repoIdStr = String.valueOf(repoId);
        // A missing entry returns null here (maybeFirst=true) instead of throwing. The entry is
        // removed only when no task, embedding or toVector entries remain, for example when every
        // batch failed to submit. Otherwise it stays for the callbacks to finish.
        synchronized (DATA_LOCK) {
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
            if (dataCacheDTO != null && dataCacheDTO.getEmbeddingTaskDataMap().isEmpty()
                && dataCacheDTO.getEmbeddingDataFieldMap().isEmpty() && dataCacheDTO.getToVectorDataFieldMap().isEmpty()) {
                removeRepoDataCache(repoIdStr);
            }
        }
    }

    /**
     * Groups fieldKeys by dataId, collapsing duplicates. For example, [A.f1, A.f2, B.f1, A.f1]
     * gives {A:{f1,f2}, B:{f1}}.
     */
    private static Map<String, Set<String>> getDataFieldMap(List<EmbContent> contentList) {
        Map<String, Set<String>> dataIdFieldKeySetMap = Maps.newHashMapWithExpectedSize(contentList.size());
        for (EmbContent content : contentList) {
            String dataId = content.getDataId();
            String fieldKey = content.getFieldKey();
            // getOrDefault hands back a fresh set for a new dataId, and the put below stores it.
            // For a known dataId the existing set is put back unchanged.
            Set<String> fieldKeyList = dataIdFieldKeySetMap.getOrDefault(dataId, Sets.newHashSetWithExpectedSize(20));
            fieldKeyList.add(fieldKey);
            dataIdFieldKeySetMap.put(dataId, fieldKeyList);
        }
        return dataIdFieldKeySetMap;
    }

    /**
     * Records a submitted batch: first the task entry, then, under DATA_LOCK, the fields now
     * embedding and the taskId→dataIds entry in the repo data cache.
     */
    private static void afterSubmitTaskSuccess(EmbTaskDTO embTaskDTO, Map<String, Set<String>> dataIdFieldKeySetMap) {
        // Runs under TASK_LOCK before DATA_LOCK is taken, so the two locks are never held together
        // here.
        writeTaskCache(embTaskDTO);

        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = embTaskDTO.getTaskId();
        synchronized (DATA_LOCK) {
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
            Set<String> dataIdSet = dataIdFieldKeySetMap.keySet();
            if (dataCacheDTO == null) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "知识库首批Embedding异步任务提交完成,repoId:[{}],taskId:[{}]", repoIdStr, taskId);
                // The first successful batch of a repo creates the data cache from this batch's
                // dataIds.
                dataCacheDTO = EmbDataCacheDTO.buildByRepoIdWithDataIdSet(repoIdStr, dataIdSet);
            } else {
                log.info(Constant.RepoSchema.LOG_PREFIX + "知识库Embedding异步任务提交完成,repoId:[{}],taskId:[{}]", repoIdStr, taskId);
            }

            Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
            dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) -> {
                // computeIfAbsent merges these fields with fields that earlier batches registered
                // for the same dataId. A row split across batches therefore accumulates all its
                // pending fields in one set.
                Set<String> embeddingFieldKeySet = embeddingDataFieldMap.computeIfAbsent(
                    dataId, k -> Sets.newHashSetWithExpectedSize(20));
                embeddingFieldKeySet.addAll(fieldKeySet);
            });

            Map<String, Set<String>> embeddingTaskDataMap = dataCacheDTO.getEmbeddingTaskDataMap();
            // removeTaskAndDataCache removes this entry when the task's callback finishes, and the
            // repo entry is deleted only once this map is empty.
            embeddingTaskDataMap.put(taskId, dataIdSet);
            writeRepoDataCache(repoIdStr, dataCacheDTO);
        }
    }

    /**
     * Records a batch whose submission threw. If no data cache exists yet, one is created from
     * this batch's dataIds.
     */
    private static void afterSubmitTaskFailed(String repoIdStr, Map<String, Set<String>> dataIdFieldKeySetMap) {
        synchronized (DATA_LOCK) {
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr, true);
            if (dataCacheDTO == null) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "知识库首批异步调用失败,repoId:[{}]", repoIdStr);
                dataCacheDTO = EmbDataCacheDTO.buildByRepoIdWithDataIdSet(repoIdStr, dataIdFieldKeySetMap.keySet());
            }

            Map<String, Set<String>> failedDataFieldMap = dataCacheDTO.getFailedDataFieldMap();
            // 因为当前方法只在一批数据一个都没发送出去的情况下调用
            // 所以无需区分之前的状态全部为添加
            failedDataFieldMap.putAll(dataIdFieldKeySetMap);
            writeRepoDataCache(repoIdStr, dataCacheDTO);
        }
    }

    /**
     * Embedding异步任务回调处理.
     */
    public static void callback(Result2User result) {
        // 1. 回调唯一标识
        String taskId = result.getTaskId();
        log.info(Constant.RepoSchema.LOG_PREFIX + "Embedding回调开始,taskId:[{}]", taskId);

        // 2. 读取任务缓存
        EmbTaskDTO cachedTaskInfo = readTaskCache(taskId);
        // This return comes before the try, so the finally cleanup does not run and nothing is
        // removed.
        if (cachedTaskInfo == null) {
            // 未读取到任务缓存时已在readTaskCache()中记录日志
            return;
        }

        Long repoId = cachedTaskInfo.getRepoId();
        String repoIdStr = String.valueOf(repoId);

        // 3. 读取知识库数据缓存
        EmbDataCacheDTO cachedDataInfo = readRepoDataCache(repoIdStr);
        // Rebuilt from the cached task, whose content text was cleared but whose dataId and
        // fieldKey values remain.
        Map<String, Set<String>> dataIdFieldKeySetMap = getDataFieldMap(cachedTaskInfo.getContentList());

        try {
            // 4. 回调内容异常校验,内容中有错误码时以其为准
            String resContent = result.getContent();
            // An error_code in the body overrides the result code, so a failed task with an OK
            // code still goes to handleNotOkResult. A reply that is a bare array of vectors (the
            // TEI services) carries no error_code and is left to the model's resultParse.
            Object resContentJson = StringUtils.isNotBlank(resContent) ? JSON.parse(resContent) : null;
            if (resContentJson instanceof JSONObject) {
                JSONObject resContentJsonObj = (JSONObject) resContentJson;
                String errorCode = resContentJsonObj.getString("error_code");
                if (StringUtils.isNotBlank(errorCode)) {
                    String errorMsg = resContentJsonObj.getString("error_msg");
                    // Overwriting the code makes the check below take the not-OK branch even when
                    // the transport code was OK.
                    result.setCode(errorCode);
                    result.setErrMsg(errorMsg);
                }
            }

            if (Errors.OK.getCode().equals(result.getCode())) {
                handleOkResult(result, cachedTaskInfo, cachedDataInfo, dataIdFieldKeySetMap);
            } else {
                handleNotOkResult(result, cachedTaskInfo, dataIdFieldKeySetMap);
            }

        } catch (Exception e) {
            // Reached by exceptions outside handleOkResult's per-row try, for example from
            // resultParse or from the failure path.
            log.error(Constant.RepoSchema.LOG_PREFIX + "Embedding回调处理异常,repoId:[{}],taskId[{}],result:[{}],taskInfo:[{}],dataInfo:[{}]",
                repoIdStr, taskId, JSON.toJSONString(result), JSON.toJSONString(cachedTaskInfo), JSON.toJSONString(cachedDataInfo), e);
            String briefForFailure = "Embedding回调处理异常";
            String detailedForFailure = e.getMessage();
            failedDataStatusCallBack(repoId, dataIdFieldKeySetMap.keySet(), briefForFailure, detailedForFailure);
        } finally {
            // Runs after either branch and after the catch, so each callback that got past the
            // task lookup removes its taskId.
            removeTaskAndDataCache(repoIdStr, taskId);
        }
    }

    /**
     * Parses the vectors and, row by row, moves this task's fields from embedding to toVector. A
     * row that still has embedding fields is parked in its per-dataId cache. A complete row is
     * merged with its parked fields and handed to batchVector. The code assumes vectorList is in
     * the same order as the task's contentList.
     */
    public static void handleOkResult(
            Result2User result, EmbTaskDTO embTaskDTO, EmbDataCacheDTO embDataCacheDTO,
            Map<String, Set<String>> dataIdFieldKeySetMap) {
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = result.getTaskId();


        log.info(Constant.RepoSchema.LOG_PREFIX + "回调结果成功的数据开始处理,repoId:[{}],taskId:[{}]", repoIdStr, taskId);

        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embTaskDTO.getLlm(), VectorMetricType.COSINE);
        Result4Embedding result4Embedding = embeddingService.resultParse(result);

        // 正常结果处理
        Map<String, Set<String>> failedDataFieldMap = embDataCacheDTO.getFailedDataFieldMap();
        List<List<Float>> vectorList = result4Embedding.getVectorList();
        List<EmbContent> contentList = embTaskDTO.getContentList();
        Map<String, List<EmbContent>> dataIdContentListMap = getDataIdContentListMapExcludeFailed(repoIdStr, taskId, failedDataFieldMap, contentList, vectorList);

        // Each row has its own try, so one row's error marks only that dataId failed while the
        // other rows continue.
        dataIdContentListMap.forEach(
                (dataId, dataContentList) -> {
                    // Never null here, because both maps come from the same content list.
                    Set<String> fieldKeySet = dataIdFieldKeySetMap.get(dataId);
                    try {
                        // The field update and the choice to park or store are made under one monitor.
                        synchronized (REPO_DATA_EMB_LOCK) {
                        // Type 1 removes fieldKeySet from the row's embedding set and adds it to
                        // toVector. The returned DTO shows what is still embedding.
                        EmbDataCacheDTO afterUpdateDataCacheDTO = updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, 1);

                        // `embedding` 正在做向量化的字段.
                        Map<String, Set<String>> embeddingDataFieldMap = afterUpdateDataCacheDTO.getEmbeddingDataFieldMap();
                        Set<String> embeddingFieldKeySet = embeddingDataFieldMap.get(dataId);

                        // 该数据的字段已全部embedding完成.
                        if (CollectionUtils.isEmpty(embeddingFieldKeySet)) {
                            // 1. 校验`toVector`是否包含全部`vector`字段.
                            Set<String> vectorFieldKeys = afterUpdateDataCacheDTO.getVectorFieldKeys();
                            Map<String, Set<String>> toVectorDataFieldMap = afterUpdateDataCacheDTO.getToVectorDataFieldMap();
                            Set<String> toVectorFieldKeySet = toVectorDataFieldMap.get(dataId);
                            // This check only logs; the row is still written with whatever fields
                            // it has.
                            if (!CollectionUtils.containsAll(toVectorFieldKeySet, vectorFieldKeys)) {
                                log.warn(Constant.RepoSchema.LOG_PREFIX + "dataId对应的字段全部embedding完了," +
                                                "但数据不全,可能有空字段,repoId:[{}],dataId:[{}],toVector:[{}],vector:[{}]",
                                        repoIdStr, dataId, toVectorFieldKeySet, vectorFieldKeys);
                            }
                            // 2. 存到 向量-知识库 中.
                            synchronized (REPO_DATA_EMB_LOCK) {
                                // Example: row A has f1 and f2 in different tasks. The first
                                // callback parks f1. The second callback finds nothing embedding,
                                // reads f1 here, and adds it to f2's content, so the row is
                                // written whole. fieldKeySet grows with the merged keys too.
                                List<EmbContent> cachedSuccessContents = readEmbDataCache(repoIdStr, dataId);
                                if (CollectionUtils.isNotEmpty(cachedSuccessContents)) {
                                    for (Object contentObj : cachedSuccessContents) {
                                        // Each cached element goes through a JSON string back to
                                        // EmbContent, whatever element type toJavaList produced.
                                        EmbContent content = JSON.parseObject(JSON.toJSONString(contentObj), EmbContent.class);
                                        dataContentList.add(content);
                                        fieldKeySet.add(content.getFieldKey());
                                    }
                                }
                                // batchVector may only buffer these contents, writing them later
                                // together with other rows.
                                batchVector(repoId, dataContentList);
                                // 3. 清空向量-知识库字段缓存.
                                removeEmbDataCache(repoIdStr, dataId);
                            }

                        } else {
                            synchronized (REPO_DATA_EMB_LOCK) {
                                List<EmbContent> cachedSuccessContents = readEmbDataCache(repoIdStr, dataId);
                                cachedSuccessContents = cachedSuccessContents == null ?
                                        Lists.newArrayListWithExpectedSize(fieldKeySet.size()) : cachedSuccessContents;
                                log.info(Constant.RepoSchema.LOG_PREFIX + "添加缓存,dataId对应的字段还没有全部处理完," +
                                                "repoId:[{}],taskId:[{}],dataId:[{}],dataContents:[{}],cachedSuccessContents:[{}]",
                                        repoIdStr, taskId, dataId, dataContentList, cachedSuccessContents);
                                // The new contents are appended to the already parked ones, and
                                // the whole list is written back.
                                cachedSuccessContents.addAll(dataContentList);
                                writeEmbDataCache(repoIdStr, dataId, cachedSuccessContents);
                            }
                        }

                        }
                    } catch (Exception e) {
                        String briefForFailure = "Embedding成功的数据处理异常";
                        String detailedForFailure = e.getMessage();
                        log.error(Constant.RepoSchema.LOG_PREFIX + "Embedding成功的数据处理异常,taskId:[{}],dataId:[{}]", taskId, dataId, e);
                        // 更新dataId对应字段为失败状态
                        updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1);

                        failedDataStatusCallBack(repoId, Sets.newHashSet(dataId), briefForFailure, detailedForFailure);
                    }
                });
    }

    // 过滤掉Failed的字段
    private static Map<String, List<EmbContent>> getDataIdContentListMapExcludeFailed(
            String repoIdStr, String taskId,
            Map<String, Set<String>> failedDataFieldMap, List<EmbContent> contentList, List<List<Float>> vectorList) {
        int contentSize = contentList.size();
        Map<String, List<EmbContent>> dataContentMap = Maps.newHashMapWithExpectedSize(contentSize);
        for (int i = 0; i < contentSize; i++) {
            EmbContent content = contentList.get(i);
            String dataId = content.getDataId();
            Set<String> failedFieldKeySet = failedDataFieldMap.get(dataId);

            if (CollectionUtils.isNotEmpty(failedFieldKeySet)) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "dataId有处理失败的字段,repoId:[{}],taskId:[{}],dataId:[{}],failed:[{}]",
                    repoIdStr, taskId, dataId, failedFieldKeySet);
            } else {
                // 如果正常就把向量填充好
                content.setVectors(vectorList.get(i));
                List<EmbContent> dataContentList = dataContentMap.getOrDefault(dataId, new ArrayList<>());
                dataContentList.add(content);
                dataContentMap.put(dataId, dataContentList);
            }
        }
        return dataContentMap;
    }


    /**
     * Marks every field of the task failed, reports the failure with the reply code and message,
     * and then lets the repo-wide buffer flush if nothing is left embedding.
     */
    public static void handleNotOkResult(Result2User result, EmbTaskDTO embTaskDTO, Map<String, Set<String>> dataIdFieldKeySetMap) {
        Long repoId = embTaskDTO.getRepoId();
        String repoIdStr = String.valueOf(repoId);
        String taskId = embTaskDTO.getTaskId();

        log.info(Constant.RepoSchema.LOG_PREFIX + "回调结果失败的数据开始处理,repoId:[{}],taskId:[{}]", repoIdStr, taskId);
        // The brief text carries the code, which may have been replaced by the body's error_code
        // in callback.
        String briefForFailure = "Embedding回调结果:" + result.getCode();
        String detailedForFailure = result.getErrMsg();

        // 全处理失败状态更新,直接重置字段缓存
        dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) ->
            updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1));
        failedDataStatusCallBack(repoId, dataIdFieldKeySetMap.keySet(), briefForFailure, detailedForFailure);

        // Rows already parked for the vector store are flushed once no field is still embedding.
        synchronized (REPO_EMB_LOCK) {
            if (CollectionUtils.isNotEmpty(readRepoEmbContentCache(repoIdStr))) {
                // An empty list adds nothing; the call only re-evaluates the flush condition. It
                // writes when 200 items are buffered or when zero fields are still embedding.
                batchVector(repoId, Lists.newArrayList());
            }
        }
    }

    /**
     * Reports the given dataIds as FAILED with a short and a detailed reason. Each call looks up
     * the repo number from the repo schema.
     */
    private static void failedDataStatusCallBack(Long repoId, Set<String> dataIdSet, String briefForFailure, String detailedForFailure) {
        KnoDataStatusParam dataStatusParam = new KnoDataStatusParam.KnoDataStatusParamBuilder()
            .repoId(repoId)
            .repoNumber(getRepoNumberByRepoId(repoId))
            .knoDataIds(Lists.newArrayList(dataIdSet))
            .status(KnoDataStatus.FAILED.getValue())
            .briefForFailure(briefForFailure)
            .detailedForFailure(detailedForFailure)
            .build();
        log.info(Constant.RepoSchema.LOG_PREFIX + "数据状态回调,失败回调 repoId:[{}],dataIdSize:[{}],param:[{}]", repoId, dataIdSet.size(), JSON.toJSONString(dataStatusParam));
        IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
        statusService.dataStatusCallBack(dataStatusParam);
    }

    /**
     * Reports SUCCESS for dataIds taken from the written VectorData, which is why they are Longs.
     */
    private static void successDataStatusCallBack(Long repoId, Set<Long> dataIdSet) {
        KnoDataStatusParam dataStatusParam = new KnoDataStatusParam.KnoDataStatusParamBuilder()
            .repoId(repoId)
            .repoNumber(getRepoNumberByRepoId(repoId))
            .knoDataIds(Lists.newArrayList(dataIdSet))
            .status(KnoDataStatus.SUCCESS.getValue())
            .build();
        log.info(Constant.RepoSchema.LOG_PREFIX + "数据状态回调,成功回调 repoId:[{}],dataIdSize:[{}],param:[{}]",
            repoId, dataIdSet.size(), JSON.toJSONString(dataStatusParam));
        IKnowledgeStatusService statusService = KnowledgeRepoServiceHelper.getStatusService();
        statusService.dataStatusCallBack(dataStatusParam);
    }

    /**
     * 缓存embedding完成的数据,缓存数据达到批量阈值或知识库已没有正在embedding的字段时,
     * 批量存入向量库并回调数据状态.
     */
    public static void batchVector(Long repoId, List<EmbContent> embContentList) {
        String repoIdStr = String.valueOf(repoId);
        int newDataSize = embContentList.size();
        synchronized (REPO_EMB_LOCK) {
            // `embedding` 正在做向量化的字段.
            EmbDataCacheDTO embDataCacheDTO = readRepoDataCache(String.valueOf(repoId));
            // Counted from the data cache as it stands now, after the caller's type-1 or -1
            // updates.
            long repoEmbeddingCount = getRepoEmbeddingCount(embDataCacheDTO);

            List<EmbContent> cachedRepoEmbContentList = readRepoEmbContentCache(repoIdStr);
            cachedRepoEmbContentList = (cachedRepoEmbContentList == null) ?
                    Lists.newArrayListWithExpectedSize(220) : cachedRepoEmbContentList;
            log.info(Constant.RepoSchema.LOG_PREFIX + "添加缓存,准备批量存入向量库的数据," +
                            "repoId:[{}],repoEmbeddingCount:[{}],cachedRepoEmbContentListSize:[{}],newDataSize:[{}]",
                    repoId, repoEmbeddingCount, cachedRepoEmbContentList.size(), newDataSize);
            cachedRepoEmbContentList.addAll(embContentList);
            // The buffer is written before the check, so contents below the threshold are still
            // there for the next call.
            writeRepoEmbContentCache(repoIdStr, cachedRepoEmbContentList);
            // 缓存数据达到200条 || 知识库已没有正在embedding的字段.
            if (cachedRepoEmbContentList.size() >= 200 || repoEmbeddingCount == 0) {
                // The buffer is removed before the write, so contents from a failed write are
                // reported failed and not retried from here.
                removeRepoEmbContentCache(repoIdStr);
                // Long.valueOf requires every dataId to be a numeric string; otherwise
                // NumberFormatException is thrown.
                List<VectorData> vectorDataList = convertToVectorData(cachedRepoEmbContentList);

                VectorDataAddParam vectorDataAddParam = VectorDataAddParam.newBuilder()
                        .withCollectonName(new VectorCollectionSchema(repoId))
                        .withVectorDataList(vectorDataList)
                        .build();
                VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
                Set<Long> dataIdSet = vectorDataList.stream().map(VectorData::getDataId).collect(Collectors.toSet());
                // Stays false both when batchAddData returns false and when it throws. Only in the
                // thrown case is the detail replaced by the exception message.
                boolean addSuccess = false;
                String briefForFailure = "写入向量库异常";
                String detailedForFailure = "写入向量库异常";
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                try {
                    log.info(Constant.RepoSchema.LOG_PREFIX + "开始将数据批量存入向量库,repoId:[{}],dataIdSize:[{}],dataSize:[{}]",
                            repoId, dataIdSet.size(), cachedRepoEmbContentList.size());
                    addSuccess = vectorService.batchAddData(vectorDataAddParam);
                } catch (Exception e) {
                    stopWatch.stop();
                    log.error(Constant.RepoSchema.LOG_PREFIX + "将数据批量存入向量库异常," +
                                    "耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],param:[{}]",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size(), JSON.toJSONString(vectorDataAddParam), e);
                    detailedForFailure = e.getMessage();
                }
                // Stops the watch only if the catch did not already stop it, since commons-lang3
                // throws IllegalStateException when stop is called on a stopped watch.
                if (stopWatch.isStarted()) {
                    stopWatch.stop();
                }

                // Regroups the whole buffer, which can hold rows from many earlier calls, not just
                // embContentList.
                Map<String, Set<String>> dataIdFieldKeySetMap = Maps.newHashMapWithExpectedSize(newDataSize);
                for (EmbContent embContent : cachedRepoEmbContentList) {
                    String dataId = embContent.getDataId();
                    String fieldKey = embContent.getFieldKey();
                    Set<String> fieldKeySet = dataIdFieldKeySetMap.getOrDefault(dataId, Sets.newHashSetWithExpectedSize(20));
                    fieldKeySet.add(fieldKey);
                    dataIdFieldKeySetMap.put(dataId, fieldKeySet);
                }
                if (addSuccess) {
                    // Type 0 removes each written field from toVector, adds the dataId to the
                    // success set, and clears its embedding, toVector and failed entries.
                    dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) ->
                            updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, 0));

                    log.info(Constant.RepoSchema.LOG_PREFIX + "将数据批量存入向量库完成," +
                                    "耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size());
                    successDataStatusCallBack(repoId, dataIdSet);
                } else {
                    // Type -1 marks every buffered field failed and drops the rows from embedding
                    // and toVector.
                    dataIdFieldKeySetMap.forEach((dataId, fieldKeySet) ->
                            updateCachedFieldKeys(repoIdStr, dataId, fieldKeySet, -1));

                    log.error(Constant.RepoSchema.LOG_PREFIX + "将数据批量存入向量库失败," +
                                    "耗时:[{}ms],repoId:[{}],dataIdSize:[{}],dataSize:[{}],param:[{}]",
                            stopWatch.getTime(), repoId, dataIdSet.size(), cachedRepoEmbContentList.size(), JSON.toJSONString(vectorDataAddParam));
                    failedDataStatusCallBack(repoId, dataIdFieldKeySetMap.keySet(), briefForFailure, detailedForFailure);
                }
            }
        }
    }

    /**
     * @param dataId             数据id
     * @param finishedFieldKeySet 已处理完成的字段Keys
     * @param updateType         更新类型 -1/0/1
     */
    public static EmbDataCacheDTO updateCachedFieldKeys(final String repoIdStr, final String dataId, final Set<String> finishedFieldKeySet, final int updateType) {
        EmbDataCacheDTO cachedDataInfo;
        synchronized (DATA_LOCK) {
            cachedDataInfo = readRepoDataCache(repoIdStr);

            Set<String> successDataIdSet = cachedDataInfo.getSuccessDataIdSet();
            Map<String, Set<String>> embeddingDataFieldMap = cachedDataInfo.getEmbeddingDataFieldMap();
            Map<String, Set<String>> toVectorDataFieldMap = cachedDataInfo.getToVectorDataFieldMap();
            Map<String, Set<String>> failedDataFieldMap = cachedDataInfo.getFailedDataFieldMap();

            // computeIfAbsent guarantees the three sets exist even for an unseen dataId. The -1
            // and 0 cases later remove the entries this may have created.
            Set<String> embeddingFieldKeySet = embeddingDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            Set<String> toVectorFieldKeySet = toVectorDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            Set<String> failedFieldKeySet = failedDataFieldMap.computeIfAbsent(dataId, k -> Sets.newHashSetWithExpectedSize(16));
            // 处理完的字段从哪个集合移除,加到哪个集合.
            Set<String> toRemoveFieldKeySet = Sets.newHashSet();
            Set<String> toAddFieldKeySet = Sets.newHashSet();
            // 完成tag
            String updateTag;

            switch (updateType) {
                case -1:
                    updateTag = "处理失败";
                    toAddFieldKeySet = failedFieldKeySet;
                    // 一个失败,一行都失败,直接置空.
                    embeddingDataFieldMap.remove(dataId);
                    toVectorDataFieldMap.remove(dataId);
                    break;
                case 0:
                    updateTag = "处理成功";
                    toRemoveFieldKeySet = toVectorFieldKeySet;
                    // `toAddFieldKeySet` - empty
                    break;
                case 1:
                    updateTag = "Embedding完成,等待存入向量库";
                    // Example: embedding {A:{f1,f2}} with type 1 and finished {f1} gives embedding
                    // {A:{f2}} and toVector {A:{f1}}.
                    toRemoveFieldKeySet = embeddingFieldKeySet;
                    toAddFieldKeySet = toVectorFieldKeySet;
                    break;
                default:
                    log.error(Constant.RepoSchema.LOG_PREFIX + "类型错误,updateType:[{}],repoId:[{}],dataId:[{}],finished:[{}]", updateType, repoIdStr, dataId, finishedFieldKeySet);
                    // Thrown before anything is written, so the cache stays as it was.
                    throw new RuntimeException();
            }

            log.info(Constant.RepoSchema.LOG_PREFIX + updateTag + ",更新前缓存中的FieldKeys,repoId:[{}],dataId:[{}],finished:[{}]," +
                            "embedding:[{}],toVector:[{}],successDataId:[{}],failed:[{}]",
                    repoIdStr, dataId, finishedFieldKeySet, embeddingFieldKeySet, toVectorFieldKeySet, successDataIdSet, failedFieldKeySet);

            // 去掉处理完的.
            if (updateType >= 0) {
                // This consistency check and the one below only log; the update still goes ahead.
                if (CollectionUtils.isEmpty(toRemoveFieldKeySet)
                    || !CollectionUtils.containsAll(toRemoveFieldKeySet, finishedFieldKeySet)) {
                    log.error(Constant.RepoSchema.LOG_PREFIX + updateTag + ",toRemove不全包含finished,repoId:[{}],dataId:[{}],toRemove:[{}],finished:[{}]",
                        repoIdStr, dataId, toRemoveFieldKeySet, finishedFieldKeySet);
                }
                // The sets are live members of the cached DTO, so removing from them changes what
                // is written back below.
                toRemoveFieldKeySet.removeAll(finishedFieldKeySet);
                // 一行数据的字段已全部移除
                if (CollectionUtils.isEmpty(toRemoveFieldKeySet)) {
                    log.info(Constant.RepoSchema.LOG_PREFIX + updateTag + ",一行数据已全部完成,repoId:[{}],dataId:[{}]", repoIdStr, dataId);
                }
            }

            // 转存到需要存的,和已经完成的还有失败的.
            if (updateType == 0) {
                // 成功状态全部清除.
                successDataIdSet.add(dataId);
                embeddingDataFieldMap.remove(dataId);
                toVectorDataFieldMap.remove(dataId);
                failedDataFieldMap.remove(dataId);
            } else {
                // 已添加完成状态.
                if (CollectionUtils.containsAny(toAddFieldKeySet, finishedFieldKeySet)) {
                    log.error(Constant.RepoSchema.LOG_PREFIX + updateTag + ",toAdd已包含finished,repoId:[{}],dataId:[{}],toAdd:[{}],finished:[{}]",
                        repoIdStr, dataId, toAddFieldKeySet, finishedFieldKeySet);
                }
                toAddFieldKeySet.addAll(finishedFieldKeySet);
            }

            // The DTO instance written here is the one returned, so callers read the state as of
            // this update.
            writeRepoDataCache(repoIdStr, cachedDataInfo);
        }
        return cachedDataInfo;
    }

    /**
     * Sums the sizes of all per-row embedding sets; for example {A:{f1,f2}, B:{f3}} gives 3. The
     * AtomicLong is only a mutable holder that the lambda can update.
     */
    public static long getRepoEmbeddingCount(EmbDataCacheDTO dataCacheDTO) {
        AtomicLong processingCount = new AtomicLong(0);
        Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
        embeddingDataFieldMap.forEach((dataId, fieldSet) -> processingCount.set(processingCount.get() + fieldSet.size()));
        return processingCount.get();
    }

    private static String getRepoNumberByRepoId(Long repoId) {
        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        RepoSchemaDTO schema = repoService.getSchemaByRepoId(repoId);
        return schema.getRepoNumber();
    }

    /**
     * Maps each content to a VectorData with its numeric dataId, fieldKey, fieldName and vectors,
     * keeping the list order.
     */
    public static List<VectorData> convertToVectorData(List<EmbContent> embContentList) {
        List<VectorData> dataList = Lists.newArrayListWithExpectedSize(embContentList.size());
        for (EmbContent content : embContentList) {
            VectorData vectorData = new VectorData(Long.valueOf(content.getDataId()), content.getFieldKey(), content.getFieldName(), content.getVectors());
            dataList.add(vectorData);
        }
        return dataList;
    }

    public static EmbTaskDTO readTaskCache(String taskId) {
        // The task cache is chosen by taskId and the entry key is the TASK_ prefix plus taskId.
        EmbTaskDTO cachedTaskInfo = readCache(taskId, TASK_CACHE + taskId, EmbTaskDTO.class);
        if (cachedTaskInfo == null) {
            log.error(Constant.RepoSchema.LOG_PREFIX + "读缓存,未读取到任务信息,taskId:[{}]", taskId);
        } else {
            log.debug(Constant.RepoSchema.LOG_PREFIX + "读缓存,读取到任务信息,taskId:[{}],taskInfo:[{}]", taskId, cachedTaskInfo);
        }
        return cachedTaskInfo;
    }

    /**
     * Setting content to null changes the caller's own EmbContent objects, so their text is gone
     * from the batch list as well as from the cached task.
     */
    public static void writeTaskCache(EmbTaskDTO embTaskDTO) {
        synchronized (TASK_LOCK) {
            String taskId = embTaskDTO.getTaskId();
            // 异步任务提交完成后可以把内容清空.
            for (EmbContent content : embTaskDTO.getContentList()) {
                content.setContent(null);
            }
            writeCache(taskId, TASK_CACHE + taskId, embTaskDTO);

            log.info(Constant.RepoSchema.LOG_PREFIX + "写缓存,任务信息,repoId:[{}],taskInfo:[{}]", embTaskDTO.getRepoId(), embTaskDTO);

        }
    }

    /**
     * Under DATA_LOCK, removes the task from the repo's taskId→dataIds map. The repo entry is
     * deleted when no task and no embedding or toVector fields remain; otherwise it is written
     * back. The task entry is then removed under TASK_LOCK.
     */
    public static void removeTaskAndDataCache(String repoIdStr, String taskId) {
        synchronized (DATA_LOCK) {
            EmbDataCacheDTO dataCacheDTO = readRepoDataCache(repoIdStr);

            Map<String, Set<String>> embeddingTaskDataMap = dataCacheDTO.getEmbeddingTaskDataMap();
            embeddingTaskDataMap.remove(taskId);
            if (embeddingTaskDataMap.isEmpty()) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "知识库Embedding异步任务全部处理完成,repoId:[{}]", repoIdStr);
                Map<String, Set<String>> embeddingDataFieldMap = dataCacheDTO.getEmbeddingDataFieldMap();
                Map<String, Set<String>> toVectorDataFieldMap = dataCacheDTO.getToVectorDataFieldMap();
                Set<String> allDataIdSet = dataCacheDTO.getAllDataIdSet();
                Set<String> successDataIdSet = dataCacheDTO.getSuccessDataIdSet();
                Map<String, Set<String>> failedDataFieldMap = dataCacheDTO.getFailedDataFieldMap();

                // Rows in the failed map or the success set do not keep the entry alive; only
                // pending embedding or toVector fields do.
                if (embeddingDataFieldMap.isEmpty() && toVectorDataFieldMap.isEmpty()) {
                    log.info(Constant.RepoSchema.LOG_PREFIX + "知识库没有还未处理完成的数据," +
                                    "repoId:[{}],allDataSize:[{}],successDataSize:[{}],failedSize:[{}]",
                            repoIdStr, allDataIdSet.size(), successDataIdSet.size(), failedDataFieldMap.size());
                    removeRepoDataCache(repoIdStr);
                } else {
                    log.warn(Constant.RepoSchema.LOG_PREFIX + "知识库还有未处理完成的数据," +
                                    "repoId:[{}],embeddingDataFieldMap:[{}],toVectorDataFieldMap:[{}],allDataSize:[{}],successDataSize:[{}],failedSize:[{}]",
                            repoIdStr, embeddingDataFieldMap, toVectorDataFieldMap, allDataIdSet.size(), successDataIdSet.size(), failedDataFieldMap.size());
                    writeRepoDataCache(repoIdStr, dataCacheDTO);
                }
            } else {
                log.info(Constant.RepoSchema.LOG_PREFIX + "知识库Embedding异步任务还未全部处理完成,repoId:[{}],embeddingTask:[{}]", repoIdStr, embeddingTaskDataMap);
                writeRepoDataCache(repoIdStr, dataCacheDTO);
            }
        }
        // Runs after DATA_LOCK has been released, so the two locks are never held together here.
        removeTaskCache(taskId);
    }

    public static void removeTaskCache(String taskId) {
        synchronized (TASK_LOCK) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "删缓存,任务信息,taskId:[{}]", taskId);

            removeCache(taskId, TASK_CACHE + taskId);
        }
    }

    public static EmbDataCacheDTO readRepoDataCache(String repoIdStr) {
        return readRepoDataCache(repoIdStr, false);
    }

    /**
     * With maybeFirst true, a missing entry returns null for the caller to create; with maybeFirst
     * false it is logged and KDBizException is thrown.
     */
    public static EmbDataCacheDTO readRepoDataCache(String repoIdStr, boolean maybeFirst) {
        EmbDataCacheDTO dataCacheDTO = readCache(repoIdStr, DATA_CACHE + repoIdStr, EmbDataCacheDTO.class);
        if (dataCacheDTO == null) {
            if (!maybeFirst) {
                log.error(Constant.RepoSchema.LOG_PREFIX + "读缓存,未读取到知识库对应的数据,repoId:[{}]", repoIdStr);
                throw new KDBizException("缓存中未读取到知识库对应的数据");
            }
        } else {
            log.debug(Constant.RepoSchema.LOG_PREFIX + "读缓存,知识库对应的数据,repoId:[{}],dataInfo:[{}]", repoIdStr, dataCacheDTO);
        }
        return dataCacheDTO;
    }

    public static void writeRepoDataCache(String repoIdStr, EmbDataCacheDTO dataCacheDTO) {
        synchronized (DATA_LOCK) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "写缓存,知识库对应的数据,repoId:[{}],dataInfo:[{}]", repoIdStr, dataCacheDTO);
            writeCache(repoIdStr, DATA_CACHE + repoIdStr, dataCacheDTO);
        }
    }

    public static void removeRepoDataCache(String repoIdStr) {
        synchronized (DATA_LOCK) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "删缓存,知识库对应的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, DATA_CACHE + repoIdStr);
        }
    }

    /**
     * Key prefix for the repo-wide buffer of embedded contents waiting for a bulk vector write.
     */
    public static final String REPO_EMB_CACHE = "REPO_EMB_";

    /**
     * Returns an empty list rather than null when nothing is buffered.
     */
    public static List<EmbContent> readRepoEmbContentCache(String repoIdStr) {
        JSONArray cachedJsonArr = readCache(repoIdStr, REPO_EMB_CACHE + repoIdStr, JSONArray.class);
        if (cachedJsonArr == null) {
            return Lists.newArrayList();
        } else {
            return cachedJsonArr.toJavaList(EmbContent.class);
        }
    }

    public static void writeRepoEmbContentCache(String repoIdStr, List<EmbContent> embContentList) {
        synchronized (REPO_EMB_LOCK) {
            Set<String> dataIdSet = embContentList.stream().map(EmbContent::getDataId).collect(Collectors.toSet());
            log.info(Constant.RepoSchema.LOG_PREFIX + "写缓存,准备批量存向量库的数据,repoId:[{}],dataIdSet:[{}]", repoIdStr, dataIdSet);
            writeCache(repoIdStr, REPO_EMB_CACHE + repoIdStr, embContentList);
        }
    }

    public static void removeRepoEmbContentCache(String repoIdStr) {
        synchronized (REPO_EMB_LOCK) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "删缓存,准备批量存向量库的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, REPO_EMB_CACHE + repoIdStr);
        }
    }

    /**
     * Key prefix for one row's parked contents. The key is the prefix plus the dataId, inside the
     * cache selected by repoIdStr.
     */
    public static final String REPO_DATA_EMB_CACHE = "REPO_DATA_EMB_";

    /**
     * Returns an empty list rather than null when nothing is parked for the row.
     */
    public static List<EmbContent> readEmbDataCache(String repoIdStr, String dataId) {
        JSONArray cachedJsonArr = readCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId, JSONArray.class);
        if (cachedJsonArr == null) {
            return Lists.newArrayList();
        } else {
            return cachedJsonArr.toJavaList(EmbContent.class);
        }
    }

    public static void writeEmbDataCache(String repoIdStr, String dataId, List<EmbContent> embContentList) {
        synchronized (REPO_DATA_EMB_LOCK) {
            Set<String> dataIdSet = embContentList.stream().map(EmbContent::getDataId).collect(Collectors.toSet());
            log.info(Constant.RepoSchema.LOG_PREFIX + "写缓存,emb完成准备完整存向量库的数据,repoId:[{}],dataIdSet:[{}]", repoIdStr, dataIdSet);
            writeCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId, embContentList);
        }
    }

    public static void removeEmbDataCache(String repoIdStr, String dataId) {
        synchronized (REPO_DATA_EMB_LOCK) {
            log.info(Constant.RepoSchema.LOG_PREFIX + "删缓存,emb完成准备完整存向量库的数据,repoId:[{}]", repoIdStr);
            removeCache(repoIdStr, REPO_DATA_EMB_CACHE + dataId);
        }
    }


    /**
     * cacheId selects the cache through EngineCache, and key selects the entry inside it.
     */
    public static <T> T readCache(String cacheId, String key, Class<T> clazz) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        return readCache(cache, key, clazz);
    }

    public static <T> T readCache(IAppCache cache, String key, Class<T> clazz) {
        return cache.get(key, clazz);
    }

    public static void writeCache(String cacheId, String key, Object value) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        cache.put(key, value);
    }

    public static void writeCache(IAppCache cache, String key, Object value) {
        cache.put(key, value);
    }

    public static void removeCache(String cacheId, String key) {
        IAppCache cache = EngineCache.getAppCache(cacheId);
        cache.remove(key);
    }

    public static void removeCache(IAppCache cache, String key) {
        cache.remove(key);
    }

}
