/*
 * Provides static operations on question-answering knowledge repositories: creating file-based or
 * business-data repositories, adding and deleting files, groups and chunks, and querying
 * repository, file and embedding-model information. Every public method runs its body through
 * GaiMService.execute, with a label built from the caller type. It then validates input and reads
 * the gai_repo_info record, writes rows through the ORM helpers or direct SQL on the aidb route,
 * and passes work to RepoDispatchService or to the vector and fulltext stores. The repository
 * status column is state shared by all methods: "A" after creation, "B" while a task runs, "D"
 * when a task could not start or a deletion failed. checkExistAndRunning refuses to change a
 * repository in state "B". The validation helpers collect every problem in one StringBuilder and
 * throw a single parameter error at the end.
 */
package kd.ai.gai.core.helper;

import static kd.ai.gai.core.enuz.repo.RepoChunkStrategy.BASE_FIXED_LENGTH;
import static kd.ai.gai.core.enuz.repo.RepoChunkStrategy.CUSTOMIZE;
import static kd.ai.gai.core.enuz.repo.RepoChunkStrategy.IDENTIFIER;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.aop.GaiMService;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.GaiEmbeddingData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.mservice.GaiDBRepoAddGroupChunkDataParams;
import kd.ai.gai.core.domain.mservice.GaiDBRepoDelChunkParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddGroupDataParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams.RepoDatabase;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams.RepoGroupDataInfoParam;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams.IdentifierStrategyContent;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams.RepoFileParam;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelGroupParams;
import kd.ai.gai.core.domain.vo.AddRepoGroupDatasVO;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoPreIdentifierRule;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * RAG微服务接口
 */
public class RagHelper {


    /**
     * Shared logger for the info and error lines written by every operation.
     */
    private static final Log logger = LogFactory.getLog(RagHelper.class);

    /**
     * Upper bound on a single uploaded file, in bytes: 100 * 1024 * 1024 = 104,857,600.
     * checkMustFilesParams accepts a size only when it is above 0 and no larger than this value.
     */
    private static final long max_file_size = 100 * 1024 * 1024;

    /**
     * Property paths into the doc_manage entry of gai_repo_info. Querying the repository entity
     * with them returns one row per document or group entry.
     */
    private static final String repos_file_id = "doc_manage.id";
    private static final String repos_file_name = "doc_manage.file_name";
    private static final String repos_file_status = "doc_manage.file_status";
    private static final String repos_file_path = "doc_manage.file_path";
    /**
     * Comma-joined select list for the entry queries:
     * "doc_manage.id,doc_manage.file_name,doc_manage.file_status,doc_manage.file_path".
     */
    private static final String repo_file_select_field = String.join(",",repos_file_id,repos_file_name,repos_file_status,repos_file_path);

    /**
     * Header fields read whenever a repository is loaded by id. It includes status (for
     * checkExistAndRunning), index_method and metric_type (to pick the vector store), isfulltext
     * and repo_source.
     */
    private static final String repo_select_field = String.join(",","id","isfulltext","metric_type","number","name","useorg","repo_source","desc","status","index_method","type","modifytime");

    /**
     * Identifier-type values accepted from callers. "preset" is stored as identifiertype 1 and
     * "custom" as identifiertype 2; any other value is rejected by checkIdentifierParams.
     */
    private static final String preset = "preset";
    private static final String custom = "custom";

    /**
     * 创建问答知识库
     *
     * @param callType 调用方
     * @param params   问答知识库参数
     * @return 知识库基础信息
     */
    public static RepoDataInfo createRepo(RepoServiceCallType callType, final GaiRepoCreateParams params) {
        // The lambda reads from the captured params rather than its own argument; both refer to
        // the same object passed to execute.
        return GaiMService.execute(String.format("%s-创建问答知识库", callType), params, param -> {
            RequestContext rc = RequestContext.get();
            long currUserId = rc.getCurrUserId();
            String repoName = params.getName();
            String repoType = params.getType();
            long useOrg = params.getUseOrg();
            String indexMethod = params.getIndexMethod();
            String desc = params.getDesc();
            String chunkStrategy = params.getChunkStrategy();
            String metricType = params.getMetricType();
            List<RepoFileParam> fileInfos = params.getFileInfos();
            // A missing chunk strategy defaults to the fixed-length strategy, so later checks
            // always see a non-empty value.
            if (StringUtils.isEmpty(chunkStrategy)) {
                chunkStrategy = RepoChunkStrategy.BASE_FIXED_LENGTH.getType();
            }
            IdentifierStrategyContent identifierStrategyContent = params.getIdentifierStrategyContent();
            // These defaults apply when no identifier content is sent. With the identifier
            // strategy, an empty identifierType then fails checkIdentifierParams with an
            // "identifierType," message.
            int chunkMaxLenth = 0;
            String identifierType = "";
            String identifierContent = "";
            String[] preDataRule = null;
            if (identifierStrategyContent != null) {
                chunkMaxLenth = identifierStrategyContent.getChunkMaxLenth();
                identifierType = identifierStrategyContent.getIdentifierType();
                identifierContent = identifierStrategyContent.getIdentifierContent();
                preDataRule = identifierStrategyContent.getPreDataRule();
            }
            // The index method is normalised before validation: it throws when no embedding model
            // is usable, and otherwise replaces an unknown or empty method with the first usable
            // one.
            indexMethod = indexMethodModify(indexMethod);
            // The fulltext index is initialised before parameter validation. A request that later
            // fails validation has still triggered this initialisation.
            if(params.isEnableFT()){
                RepoFulltextService.getInstance().initRepoIndex();
            }
            // Every problem found here ends in a single RAG_REPO_PARAMS_ERR thrown from
            // checkMustFilesParams. The fileInfos loop below can therefore rely on a non-empty
            // list.
            checkMustParams(repoName, repoType, useOrg, fileInfos, chunkStrategy, indexMethod, chunkMaxLenth, identifierType, identifierContent);

            DynamicObject repoInfo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
            // The business number comes from the code rule configured for the entity, and the
            // primary key is generated separately from the gai_repo_info id sequence.
            String repoNumber = CodeRuleServiceHelper.getNumber(repoInfo.getDataEntityType().getName(), repoInfo, null);
            long repoId = ORM.create().genLongId("gai_repo_info");
            repoInfo.set("id", repoId);
            repoInfo.set("name", repoName);
            repoInfo.set("number", repoNumber);
            repoInfo.set("useorg", useOrg);
            repoInfo.set("type", repoType);
            repoInfo.set("chunk_strategy", chunkStrategy);
            // When no metric type is given, "l2" is stored. The delete methods later parse this
            // value to reach the matching vector store.
            repoInfo.set("metric_type", StringUtils.isEmpty(metricType)?"l2":metricType);
            repoInfo.set("creator",currUserId);
            repoInfo.set("desc", desc);
            repoInfo.set("enable", "1");
            repoInfo.set("isfulltext", params.isEnableFT());
            repoInfo.set("index_method",indexMethod);
            // The record starts in status "A". The dispatch result below switches it to "B" (task
            // running) or "D" (task not started).
            repoInfo.set("status","A");
            repoInfo.set("repo_source", "ms");
            repoInfo.set("file_total", fileInfos != null ? fileInfos.size() : 0);

            // Identifier-specific columns are written only for the identifier strategy.
            // identifiertype 2 stores the custom text as given; 1 stores the preset identifier
            // mapped through RepoPreIdentifierRule.forIdentifier.
            if(chunkStrategy.equals(IDENTIFIER.getType())){
                repoInfo.set("chunk_maxlength", chunkMaxLenth);
                if(identifierType.equals(custom)){
                    repoInfo.set("text_customidentifier",identifierContent);
                    repoInfo.set("identifiertype",2);
                }else if(identifierType.equals(preset)){
                    String identifierVal = RepoPreIdentifierRule.forIdentifier(identifierContent);
                    repoInfo.set("combo_presetidentifier", identifierVal);
                    repoInfo.set("identifiertype",1);
                }
                // Preprocessing rules are recorded only for the identifier strategy. Other
                // strategies leave both checkboxes at their entity defaults.
                if(preDataRule != null){
                    matchPreRules(preDataRule,repoInfo);
                }
            }

            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
            logger.info("【GPT-微服务服务】创建问答知识库-入库开始，repoId:{}", repoId);
            // Each file becomes one doc_manage entry with status "A". Its file_source is derived
            // from the repository type and file type, for example "code" for every file of a
            // kd_code_gen repository.
            for (final RepoFileParam f : fileInfos) {
                DynamicObject doc = docs.addNew();
                doc.set("file_name", f.getFileName());
                doc.set("file_type", f.getFileType());
                doc.set("file_path", f.getFilePath());
                doc.set("file_size", f.getFileSize());
                doc.set("file_status", "A");
                String currenFileSource = getFileSource(repoType, f.getFileType());
                doc.set("file_source", currenFileSource);
            }
            // The repository and its entries are saved in one call before dispatch, so the
            // dispatched task can find them by repoId.
            SaveServiceHelper.save(new DynamicObject[]{repoInfo});
            logger.info("【GPT-微服务服务】创建问答知识库-入库完成，repoId:{}", repoId);

            // The status update is a direct SQL update on the aidb route rather than a second ORM
            // save. On failure the record stays in "D" and the caller receives RAG_REPO_TASK_ERR
            // instead of the repository info.
            boolean start = RepoDispatchService.dispatchTask(repoId);
            if (start) {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
                logger.info("【GPT-微服务服务】问答知识库，repoId:{}-任务启动成功", repoId);
                return new RepoDataInfo(repoId, repoNumber, repoName);
            } else {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_TASK_ERR));
            }

        });
    }

    /**
     * Returns the requested embedding model number when it is among the usable ones, and otherwise
     * the first usable one. Example: usable [M1, M2], request "M2" gives "M2"; request "M9" or an
     * empty request gives "M1". When the usable list is empty it throws
     * RAG_REPO_EMBEDDING_LLM_ERR.
     */
    private static String indexMethodModify(String indexMethod) {
        List<GaiEmbeddingData> useableEmbeddings = getGaiUseableEmbedding();
        if(useableEmbeddings.isEmpty()){
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EMBEDDING_LLM_ERR);
        }
        if(StringUtils.isEmpty(indexMethod)){
            indexMethod = useableEmbeddings.get(0).getNumber();
        } else {
            boolean isvalid = false;
            for (GaiEmbeddingData modelData : useableEmbeddings) {
                if(modelData.getNumber().equals(indexMethod)){
                    isvalid = true;
                    break;
                }
            }
            if(!isvalid){
                indexMethod = useableEmbeddings.get(0).getNumber();
            }
        }
        return indexMethod;
    }

    /**
     * Both preprocessing checkboxes are first reset to false, and then each matching rule value
     * turns its checkbox on. Unknown values are ignored, and a value repeated in the array has no
     * further effect.
     */
    private static void matchPreRules(String[] preRules,DynamicObject repoInfo) {
        repoInfo.set("checkbox_replacesymbol",false);
        repoInfo.set("checkbox_deleteurl",false);
        for (String preRule : preRules) {
            if(RepoChunkDataPreRule.REPLACE_CONTINUOUS.getVal().equals(preRule)){
                repoInfo.set("checkbox_replacesymbol",true);
            }
            if(RepoChunkDataPreRule.DELETEURL.getVal().equals(preRule)){
                repoInfo.set("checkbox_deleteurl",true);
            }
        }
    }

    /**
     * 根据知识库ID查询知识库信息
     *
     * @param callType 调用方
     * @param repoId   问答知识库ID
     * @return 知识库基础信息
     */
    public static GaiRepoData queryRepoInfo(RepoServiceCallType callType, final long repoId) {
        // Fallback values used by the finally block when the query throws before assigning them.
        // With status "B" and a modify time of 0, the age test below then passes.
        String repoStatus = "B";
        float repoProcess = 0;
        long repoModiftTime = 0L;
        try {
            // The result is built from the stored header fields plus a progress value computed by
            // RepoService.algoRepoTaskProcess, not stored on the record.
            GaiRepoData repoData = GaiMService.execute(String.format("%s-查询知识库信息", callType), repoId, queryId -> {
                DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field,
                        new QFilter[] {
                        new QFilter("id", "=", queryId)});
                long id = repoObj.getLong("id");
                String status = repoObj.getString("status");
                String number = repoObj.getString("number");
                String name = repoObj.getString("name");
                Long useorg = repoObj.getLong("useorg");
                String desc = repoObj.getString("desc");
                String indexMethod = repoObj.getString("index_method");
                boolean enableFT = repoObj.getBoolean("isfulltext");
                String type = repoObj.getString("type");
                // modifytime is converted to epoch milliseconds so the finally block can compare
                // it with System.currentTimeMillis.
                long modifytime = repoObj.getDate("modifytime").getTime();
                float process = RepoService.algoRepoTaskProcess(queryId);
                return new GaiRepoData(id, number, name, useorg, indexMethod, enableFT, type, desc, status, process, modifytime);
            });
            repoStatus = repoData.getStatus();
            repoProcess = repoData.getProcess();
            repoModiftTime = repoData.getLastModifytime();
            return repoData;
        } finally {
            // The finally block runs whether the query succeeded or threw. If the repository is
            // still running (status "B") or its progress is below 1, and it was last modified at
            // least 2 * 3600 * 1000 = 7,200,000 ms (two hours) ago, RepoService.checkRepoTaskTime
            // receives the id, progress and modify time.
            long currentTime = System.currentTimeMillis();
            if (( "B".equals(repoStatus) || repoProcess < 1 )
                    && currentTime-repoModiftTime >= 2*3600*1000) {
                RepoService.checkRepoTaskTime(repoId,repoProcess,repoModiftTime);
            }
        }
    }

    /**
     * 根据条件查询知识库文件信息
     *
     * @param callType 调用方
     * @param repoId   问答知识库ID
     * @return 文件信息集合
     */
    public static List<GaiRepoFileData> queryRepoFilesInfo(RepoServiceCallType callType, final long repoId) {
        // Querying the repository entity with entry fields yields one row per doc_manage entry,
        // and each non-blank row becomes a GaiRepoFileData with id, name, path and status.
        return GaiMService.execute(String.format("%s-查询知识库文件列表信息", callType), repoId, queryId -> {
            DynamicObjectCollection repoObjs = QueryServiceHelper.query("gai_repo_info", repo_file_select_field,
                    new QFilter[] {
                    new QFilter("id", "=", queryId)});
            List<GaiRepoFileData> files;
            if (repoObjs != null && repoObjs.size() > 0) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs) {
                    Long fileId = repoObj.getLong(repos_file_id);
                    String name = repoObj.getString(repos_file_name);
                    String path = repoObj.getString(repos_file_path);
                    String status = repoObj.getString(repos_file_status);
                    // A row whose entry id is 0 and whose name and status are both empty carries
                    // no document, so it is skipped rather than returned as a blank file.
                    if (fileId == 0L && StringUtils.isEmpty(name) && StringUtils.isEmpty(status)) {
                        continue;
                    }
                    GaiRepoFileData repoFileDTO = new GaiRepoFileData(fileId, name, path, status);
                    files.add(repoFileDTO);
                }
            } else {
                // No rows gives an immutable empty list, so callers must not add to the result.
                files = Collections.emptyList();
            }
            return files;
        });
    }

    /**
     * 查询知识库索引可用引方式
     *
     * @param callType 调用方
     * @return 知识库索引可用引方式
     */
    public static List<GaiEmbeddingData> queryIndexMethod(RepoServiceCallType callType) {
        // Uses the same filter as getGaiUseableEmbedding: active, embedding-type, and registered
        // in the AICC instance list. Results follow the declaration order of LLM.values().
        return GaiMService.execute(String.format("%s-查询知识库索可用引方式", callType), null, arg -> {
            LLM[] llms = LLM.values();
            List<String> instanceList = AiccService.getAiccInstanceList();
            List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && instanceList.contains(llm.getNumber())) {
                    list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
                }
            }
            return list;
        });
    }

    /**
     * 新增知识库中文件
     *
     * @param callType 调用方
     * @param params   知识库文档参数
     * @return true-表示执行成功，false-表示执行失败
     */
    public static boolean addRepoFiles(RepoServiceCallType callType, final GaiRepoAddFileParams params) {
        // The repository must exist and must not be in status "B". The file list is then checked
        // against size and type rules before anything is written.
        return GaiMService.execute(String.format("%s-新增知识库文件", callType), params, arg -> {
            long repoId = params.getRepoId();
            List<RepoFileParam> fileInfos = params.getFileInfos();
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field,
                    new QFilter[] {
                    new QFilter("id", "=", repoId)});
            checkExistAndRunning(repoObj);
            StringBuilder msg = new StringBuilder();
            String repoType = repoObj.getString("type");
            // The builder starts empty here, so only file-related problems (size, type, missing
            // list) cause the parameter error.
            checkMustFilesParams(msg,repoType,fileInfos);

            int size = fileInfos.size();
            // One id is generated per file in a single batch, and ids[i] becomes the entry id of
            // fileInfos[i].
            long[] ids = ORM.create().genLongIds("gai_repo_info", size);
            String sql = "INSERT INTO T_GAI_REPO_DOC_MANAGE (FID,FENTRYID,FFILENAME,FFILESTATUS,FFILEPATH,FFILESIZE,FFILETYPE,FCREATEDATE,FFILESOURCE) VALUES (?,?,?,?,?,?,?,?,?)";

            for (int i = 0; i < fileInfos.size(); i++) {
                RepoFileParam fileParam = fileInfos.get(i);
                insertOneFile(repoId, repoType, ids[i], sql, fileParam);
            }

            // After the new entry rows are in place, dispatch is attempted. The stored file_total
            // is then re-read and raised by the number of added files, for example 3 existing + 2
            // new = 5.
            boolean start = RepoDispatchService.dispatchTask(repoId);
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total",
                    new QFilter[] {
                    new QFilter("id", "=", repoId)});
            int repoFileTotal = repo.getInt("file_total");
            if (start) {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"B", repoFileTotal+size, repoId});
            } else {
                // When dispatch fails, the count is still raised and the status set to "D" before
                // the error is thrown. The inserted entry rows stay in place.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"D", repoFileTotal+size, repoId});
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }
            return Boolean.TRUE;
        });
    }

    /**
     * 通过知识库ID删除知识库
     *
     * @param callType 调用方
     * @param repoId   问答知识库ID
     * @return true-表示执行成功，false-表示执行失败
     */
    public static boolean deleteRepoById(RepoServiceCallType callType, final long repoId) {
        // Existence and the running check are enforced before anything is removed.
        return GaiMService.execute(String.format("%s-删除知识库", callType), repoId, id -> {
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {new QFilter("id", "=", id)});
            checkExistAndRunning(repoObj);
            // The flag is true only for repositories whose repo_source is "dev" in any letter
            // case, and it is passed to RepoService together with the id.
            boolean del = "dev".equalsIgnoreCase(repoObj.getString("repo_source"));
            // Chunks and vectors are removed through RepoService before the repository entity
            // itself is deleted.
            RepoService.delRepoChunkAndVectorByIds(new Object[] {id}, del);
            IDataEntityType repoEntityType = EntityMetadataCache.getDataEntityType("gai_repo_info");
            DeleteServiceHelper.delete(repoEntityType, new Object[] {id});
            return Boolean.TRUE;
        });
    }

    /**
     * 通过文件ID删除知识库中文件
     *
     * @param callType      调用方
     * @param delFileParams 知识库文档参数
     * @return true-表示执行成功，false-表示执行失败
     */
    public static boolean deleteRepoFiles(RepoServiceCallType callType, final GaiRepoDelFileParams delFileParams) {
        return GaiMService.execute(String.format("%s-删除知识库中文件", callType), delFileParams, params -> {
            long repoId = params.getRepoId();
            long[] fileIds = params.getFileIds();
            // A non-positive repository id or a null or empty id array is rejected before any
            // lookup.
            if (repoId <= 0 || fileIds == null || fileIds.length <= 0) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR);
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {new QFilter("id", "=", repoId)});
            checkExistAndRunning(repoObj);

            // The stored index method and metric type select the vector store that holds this
            // repository's embeddings. The LLM is also passed to updateRepoStatus at the end.
            String indexMethod = repoObj.getString("index_method");
            LLM llm = LLM.parse(indexMethod);
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            // Chunk ids are collected first so the matching vectors can be removed by id before
            // the chunk rows disappear.
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id",
                    new QFilter[] {new QFilter("repoid", "=", repoId)
                            .and("fileid", "in", fileIds)});
            if (dids != null) {
                List<Long> ids = dids.stream()
                        .map(row -> row.getLong("id"))
                        .collect(Collectors.toList());
                logger.info("【GPT-RAG-微服务服务】删除知识库中文件,块IDS:{}",ids);
                if (!ids.isEmpty()) {
                    // When the platform vector database is enabled, its store for the model and
                    // metric is used; otherwise the Milvus executor for the same pair is used.
                    if (MilvusService.enableVDB()) {
                        VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                    } else {
                        MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                    }
                }
            }

            DeleteServiceHelper.delete("gai_text_chunk", new QFilter[] {
                    new QFilter("repoid", "=", repoId)
                            .and("fileid", "in", fileIds)});
            if (repoObj.getBoolean("isfulltext")) {
                // Fulltext entries are removed by repository and file ids, and only for
                // repositories created with fulltext enabled. The primitive ids are boxed to the
                // Long[] the parameter takes.
                RepoFulltextService.getInstance().deleteByQuery(new RepoFulltextDeleteParam(repoId, Arrays.stream(fileIds).boxed().toArray(Long[]::new)));
            }

            // 原文件路径需在删除文件记录前查询
            String repoSource = repoObj.getString("repo_source");
            DynamicObjectCollection repoObjPaths = null;
            // Stored paths are needed only for repositories of source "dev", the only case in
            // which the stored files are removed at the end.
            if ("dev".equalsIgnoreCase(repoSource)) {
                repoObjPaths = QueryServiceHelper.query("gai_repo_info", repos_file_path,
                        new QFilter[] {new QFilter("id", "=", repoId)
                                .and(repos_file_id, "in", fileIds)});
            }

            // Builds "delete t_gai_repo_doc_manage where fid = ? and fentryid in (?,?,?)" with one
            // placeholder per file id. For three ids the parameters are [repoId, id1, id2, id3].
            StringBuilder sql = new StringBuilder();
            sql.append("delete ").append("t_gai_repo_doc_manage").append(" ");
            sql.append("where fid = ? ");
            sql.append("and fentryid in (");
            sql.append(String.join(",", Collections.nCopies(fileIds.length, "?")));
            sql.append(')');
            Object[] sqlParams = new Object[fileIds.length + 1];
            sqlParams[0] = repoId;
            for (int i=0; i<fileIds.length; i++) {
                sqlParams[i+1] = fileIds[i];
            }
            DB.execute(DBRoute.of("aidb"), sql.toString(), sqlParams);
            // 修改总文件数
            String docCountSql = "select count(1) " +
                    " from " + "t_gai_repo_doc_manage" +
                    " where fid=? ";
            // count(1) without grouping returns exactly one row, so one next() positions on the
            // count.
            int totalCount = DB.query(DBRoute.of("aidb"), docCountSql, new Object[] {repoId}, resultSet -> {
                resultSet.next();
                return resultSet.getInt(1);
            });
            // The file total is reset from the rows that remain rather than decremented, so ids
            // that matched no entry do not lower it.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set ffiletotal=? where fid = ?", new Object[]{totalCount, repoId});

            // Stored attachments are removed last, after all database rows, using the paths
            // captured before the entry rows were deleted.
            if ("dev".equalsIgnoreCase(repoSource)) {
                if (repoObjPaths != null) {
                    for (DynamicObject repoObjPath : repoObjPaths) {
                        String path = repoObjPath.getString(repos_file_path);
                        FileServiceFactory.getAttachmentFileService().delete(path);
                    }
                }
            } else {
                logger.info("【GPT-RAG-微服务服务】删除知识库中文件，非开发平台创建来源，不处理原文件");
            }

            // The repository status is recomputed through RepoService once chunks, vectors and
            // entries are gone.
            RepoService.updateRepoStatus(llm, repoId);
            return Boolean.TRUE;
        });
    }


    /**
     * 创建业务数据类型问答知识库
     *
     * @param callType 调用方
     * @param params   问答知识库（业务数据型）入库参数
     * @return 问答知识库(业务数据型)基础信息
     */
    public static RepoDataInfo createRepoByDatabase(RepoServiceCallType callType, final GaiRepoCreateDBParams params) {
        return GaiMService.execute(String.format("%s-创建问答知识库-DB型", callType), params, arg -> {
            RequestContext rc = RequestContext.get();
            long currUserId = rc.getCurrUserId();
            String repoName = params.getName();
            long useOrg = params.getUseOrg();
            String indexMethod = params.getIndexMethod();
            String desc = params.getDesc();
            String metricType = params.getMetricType();
            // Business-data repositories are always of type "qa" with the customise chunk
            // strategy. Chunks come from the caller's texts instead of being cut from files.
            String repoType = "qa";
            String chunkStrategy = CUSTOMIZE.getType();
            List<RepoGroupDataInfoParam> groupInfos = params.getGroupInfos();

            // Unlike createRepo, a non-empty requested index method is kept as given and is not
            // matched against the usable list. Only an empty one falls back to the first usable
            // model.
            List<GaiEmbeddingData> useableEmbeddings = getGaiUseableEmbedding();
            if (useableEmbeddings == null || useableEmbeddings.isEmpty()) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EMBEDDING_LLM_ERR);
            }
            if(StringUtils.isEmpty(indexMethod)){
                indexMethod = useableEmbeddings.get(0).getNumber();
            }

            if(params.isEnableFT()){
                RepoFulltextService.getInstance().initRepoIndex();
            }


            DynamicObject repoInfo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
            String repoNumber = CodeRuleServiceHelper.getNumber(repoInfo.getDataEntityType().getName(), repoInfo, null);
            long repoId = ORM.create().genLongId("gai_repo_info");
            repoInfo.set("id", repoId);
            repoInfo.set("name", repoName);
            repoInfo.set("number", repoNumber);
            repoInfo.set("useorg", useOrg);
            repoInfo.set("type", repoType);
            repoInfo.set("chunk_strategy", chunkStrategy);
            repoInfo.set("creator", currUserId);
            repoInfo.set("desc", desc);
            repoInfo.set("metric_type",StringUtils.isEmpty(metricType)?"l2":metricType);
            repoInfo.set("enable", "1");
            repoInfo.set("index_method", indexMethod);
            repoInfo.set("isfulltext", params.isEnableFT());
            repoInfo.set("status", "A");
            // The source "ms_db" marks repositories created through this method, while createRepo
            // uses "ms".
            repoInfo.set("repo_source", "ms_db");
            repoInfo.set("file_total", groupInfos != null ? groupInfos.size() : 0);
            RepoDataInfo repoDataInfo = new RepoDataInfo(repoId, repoNumber, repoName);
            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
            logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库开始，repoId:{}", repoId);
            if (groupInfos != null && groupInfos.size() > 0) {
                // Any group whose data list is null rejects the whole request before entries or
                // chunks are created.
                if (groupInfos.stream().anyMatch(f -> f.getGroupDatas() == null)) {
                    GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR, "分组数据不为空,参数不合规");
                }
                List<GaiRepoGroupData> resultGroupDatas = new ArrayList<>(groupInfos.size());
                for (final RepoGroupDataInfoParam f : groupInfos) {
                    DynamicObject doc = docs.addNew();
                    // The group id comes from the gai_text_chunk id sequence. It is used both as
                    // the doc_manage entry id and as the fileId of each chunk, which links the
                    // chunks to the group for later deletion.
                    long groupId = DB.genLongId("gai_text_chunk");
                    doc.set("id", groupId);
                    doc.set("file_name", f.getGroupName());
                    doc.set("file_status", "A");
                    doc.set("file_source", "db");
                    doc.set("file_type", "db");
                    List<Chunk> chunks = new ArrayList<>(10);
                    List<RepoDatabase> groupDatas = f.getGroupDatas();
                    // The returned group list reports each new group with status "A".
                    resultGroupDatas.add(new GaiRepoGroupData(groupId, f.getGroupName(), "A"));
                    for (int i = 0; i < groupDatas.size(); i++) {
                        RepoDatabase repoDatabase = groupDatas.get(i);
                        Chunk chunk = new Chunk();
                        chunk.setRepositoryId(repoId);
                        chunk.setFileId(groupId);
                        chunk.setBusinessId(repoDatabase.getBusinessId());
                        chunk.setSource("db");
                        chunk.setChunk(repoDatabase.getChunk());
                        chunks.add(chunk);
                        ChunkService.batchConditionInsert(chunks);
                    }
                    // The group's chunks are inserted before the repository record is saved.
                    ChunkService.batchInsert(chunks);
                }
                // The repository and its group entries are saved only after all groups' chunks are
                // inserted.
                SaveServiceHelper.save(new DynamicObject[]{repoInfo});
                logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库完成，repoId:{}", repoId);

                repoDataInfo.setGroupDatas(resultGroupDatas);
                // 触发向量化任务
                LLM llm = LLM.parse(indexMethod);
                // Embedding is started through the DB-specific dispatcher with the parsed model.
                // Its result sets status "B", or "D" followed by RAG_REPO_TASK_ERR.
                boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId, llm);
                if (!start) {
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_TASK_ERR));
                } else {
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
                    logger.info("【GPT-微服务服务】问答知识库-业务数据型，repoId:{}-任务启动成功", repoId);
                }
            } else {
                // With no groups, the empty repository is saved in status "A" and no embedding
                // task is started.
                SaveServiceHelper.save(new DynamicObject[]{repoInfo});
                logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库完成，repoId:{}", repoId);
            }
            return repoDataInfo;
        });
    }

    /**
     * 新增知识库-DB型分组
     *
     * @param callType 调用方
     * @param params   新增知识库DB型分组参数
     * @return 新增的分组信息
     */
    public static AddRepoGroupDatasVO addRepoGroupDatas(RepoServiceCallType callType, final GaiRepoAddGroupDataParams params) {
        return GaiMService.execute(String.format("%s-新增知识库-DB型分组数据", callType), params, arg -> {
            long repoId = params.getRepoId();
            List<RepoGroupDataInfoParam> groupInfos = params.getGroupInfos();
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {
                    new QFilter("id", "=", repoId)});
            // The repository must exist and be idle, and the group list must pass
            // checkMustGroupInfosParams, before any row is written.
            checkExistAndRunning(repoObj);
            StringBuilder msg = new StringBuilder();
            checkMustGroupInfosParams(msg,groupInfos);
            AddRepoGroupDatasVO addRepoGroupDatasVO = new AddRepoGroupDatasVO();
            addRepoGroupDatasVO.setRepoId(repoId);
            int size = groupInfos.size();
            List<GaiRepoGroupData> groupDatas = new ArrayList<>(size);
            // Group entry ids come from the gai_repo_info id sequence in one batch, and ids[i] is
            // both the entry id and the chunk fileId of groupInfos[i].
            long[] ids = ORM.create().genLongIds("gai_repo_info", size);
            for (int i = 0; i < groupInfos.size(); i++) {
                RepoGroupDataInfoParam groupDataInfoParam = groupInfos.get(i);
                insertOneGroupData(repoId,ids[i],groupDataInfoParam);
                groupDatas.add(new GaiRepoGroupData(ids[i],groupDataInfoParam.getGroupName(), "A"));
            }
            addRepoGroupDatasVO.setGroupDatas(groupDatas);
            String indexMethod = repoObj.getString("index_method");

            LLM llm = LLM.parse(indexMethod);
            // The embedding task is started once for the whole batch of new groups, using the
            // repository's stored index method.
            boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId,llm);

            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total",
                    new QFilter[] {
                    new QFilter("id", "=", repoId)});
            // As with files, file_total is raised by the number of added groups, whether or not
            // the task started.
            int repoFileTotal = repo.getInt("file_total");
            if (start) {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"B", repoFileTotal+size, repoId});
            } else {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"D", repoFileTotal+size, repoId});
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }

            return addRepoGroupDatasVO;
        });
    }

    /**
     * 新增知识库-DB型分块
     *
     * @param callType  调用方
     * @param params    新增知识库DB型分块参数
     */
    public static boolean addRepoGroupChunkDatas(RepoServiceCallType callType, final GaiDBRepoAddGroupChunkDataParams params) {
        return GaiMService.execute(String.format("%s-新增知识库-DB型分块数据", callType), params, arg -> {
            Long repoId = params.getRepoId();
            Long groupId = params.getGroupId();
            List<RepoDatabase> groupChunks = params.getGroupChunks();
            // The three inputs are checked separately so the error names the missing one.
            if(repoId == null){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库不为空"));
            }
            if(groupId == null){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库分组ID不为空"));
            }
            if(groupChunks == null || groupChunks.size() <= 0){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库块数据不为空"));
            }

            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {
                    new QFilter("id", "=", repoId)});
            checkExistAndRunning(repoObj);
            // The target group's entry is marked "B" before its new chunks are inserted. The
            // repository and group ids are not checked against each other here.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"B", groupId});
            addDBGroupChunk(repoId, groupId, groupChunks);
            String indexMethod = repoObj.getString("index_method");
            LLM llm = LLM.parse(indexMethod);
            // file_total is left unchanged because no group is added; only the repository status
            // follows the dispatch result.
            boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId,llm);

            if (start) {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
            } else {
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }

            return Boolean.TRUE;
        });
    }

    /**
     * 查询问答知识库-DB型中分组数据
     *
     * @param callType   调用方
     * @param repoId	 问答知识库ID
     * @return  分组集合
     */
    public static List<GaiRepoGroupData> queryRepoGroupDatasInfo(RepoServiceCallType callType, final long repoId) {
        return GaiMService.execute(String.format("%s-查询知识库-DB型列表信息", callType), repoId, queryId -> {
            DynamicObjectCollection repoObjs = QueryServiceHelper.query("gai_repo_info", repo_file_select_field, new QFilter[] {
                    new QFilter("id", "=", queryId)});
            List<GaiRepoGroupData> files;
            // A single row goes through the blank-entry check, so a repository without groups
            // yields an empty list.
            if (repoObjs != null && repoObjs.size() == 1) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs) {
                    Long fileId = repoObj.getLong(repos_file_id);
                    String name = repoObj.getString(repos_file_name);
                    String status = repoObj.getString(repos_file_status);
                    if (fileId == 0L && StringUtils.isEmpty(name) && StringUtils.isEmpty(status)) {
                        continue;
                    }
                    GaiRepoGroupData repoFileDTO = new GaiRepoGroupData(fileId,name, status);
                    files.add(repoFileDTO);
                }
            } else if (repoObjs != null && repoObjs.size() > 1) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs) {
                    Long fileId = repoObj.getLong(repos_file_id);
                    String name = repoObj.getString(repos_file_name);
                    String status = repoObj.getString(repos_file_status);
                    GaiRepoGroupData repoFileDTO = new GaiRepoGroupData(fileId,name, status);
                    files.add(repoFileDTO);
                }
            } else {
                // The empty result is immutable.
                files = Collections.emptyList();
            }
            return files;
        });
    }

    /**
     * 删除问答知识库-DB型中分组数据
     *
     * @param callType   调用方
     * @param delGroupParams  删除分组数据参数
     * @return  true-表示执行成功，false-表示执行失败
     */
    public static boolean deleteRepoGroupDatas(RepoServiceCallType callType, final GaiRepoDelGroupParams delGroupParams) {
        return GaiMService.execute(String.format("%s-删除知识库-DB型中分组数据", callType), delGroupParams, params -> {
            Long repoId = params.getRepoId();
            Long[] groupIds = params.getGroupIds();
            // Inputs are checked before the repository is loaded. repoId is unboxed here, so it
            // must not be null.
            if (repoId <= 0 || groupIds == null || groupIds.length <= 0) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR);
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {new QFilter("id", "=", repoId)});
            checkExistAndRunning(repoObj);
            String indexMethod = repoObj.getString("index_method");
            boolean isfulltext = repoObj.getBoolean("isfulltext");
            LLM llm = LLM.parse(indexMethod);
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            // 1、查询待删除的块ID
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id",
                    new QFilter[] {new QFilter("repoid", "=", repoId)
                            .and("fileid", "in", groupIds)});
            // Ids of every chunk in the listed groups, used to target the vector deletion.
            List<Long> ids = dids.stream()
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            logger.info("【RAG】向量数据待删除，IDS:{}",ids);
            // 2、数据全文、向量数据删除
            try {
                // Fulltext and vector deletion happen only when the groups hold chunks. Groups
                // without chunks skip straight to removing their entry rows.
                if (ids != null && ids.size() > 0) {
                    if(isfulltext) {
                        RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, groupIds);
                        long fulltextDel = RepoFulltextService.getInstance().deleteByQuery(deleteParam);
                        logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},groupIds:{}",fulltextDel,repoId,groupIds);
                    }
                    logger.info("【知识库】删除-向量数据 repoId:{},groupIds:{},ids:{}",repoId,groupIds,JsonUtil.toJson(ids));
                    boolean milvusDel = false;
                    if (MilvusService.enableVDB()) {
                        logger.info("delete Repo Group Datas data bos-vdb");
                        milvusDel = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                    } else {
                        logger.info("delete Repo Group Datas data gai-vdb");
                        milvusDel = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                    }
                    // A failed vector deletion throws before the chunk rows are removed, so chunk
                    // rows and vectors stay consistent. The catch block then records the failure.
                    if(!milvusDel){
                        throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR,"文件-向量值删除失败，检查向量库服务"));
                    }
                    logger.info("【知识库】删除-文件 repoId:{},groupIds:{}",repoId,groupIds);
                    DeleteServiceHelper.delete("gai_text_chunk", new QFilter[] {new QFilter("repoid", "=", repoId).and("fileid", "in", groupIds)});
                } else {
                    logger.info("知识库[{}]文本块数为0",repoId);
                }

                // 3、删除分组记录并修改状态
                StringBuilder sql = new StringBuilder();
                sql.append("delete ").append("t_gai_repo_doc_manage").append(" ");
                sql.append("where fid = ? ");
                sql.append("and fentryid in (");
                sql.append(String.join(",", Collections.nCopies(groupIds.length, "?")));
                sql.append(')');

                Object[] sqlParams = new Object[groupIds.length + 1];
                sqlParams[0] = repoId;
                for (int i=0; i<groupIds.length; i++) {
                    sqlParams[i+1] = groupIds[i];
                }
                DB.execute(DBRoute.of("aidb"), sql.toString(), sqlParams);

                // 修改总文件数
                String docCountSql = "select count(1) " +
                        " from " + "t_gai_repo_doc_manage" +
                        " where fid=? ";
                // file_total is reset to the number of entry rows left.
                int totalCount = DB.query(DBRoute.of("aidb"), docCountSql, new Object[]{repoId}, resultSet -> {
                    resultSet.next();
                    return resultSet.getInt(1);
                });
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set ffiletotal=? where fid = ?", new Object[]{totalCount, repoId});

                RepoService.updateRepoStatus(llm,repoId);
                return Boolean.TRUE;
            } catch (Exception e) {
                String errmsg = String.format("数据删除异常,请检查相关服务,%s",e.getMessage());
                logger.error(errmsg,e);
                RepoService.updateRepoDocSqlStatus(repoId,groupIds,"H",errmsg);
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
                throw e;
            }
        });
    }

    /**
     * 删除问答知识库-DB型中块数据
     *
     * @param callType   调用方
     * @param delChunkParams  删除块数据参数
     * @return  true-表示执行成功，false-表示执行失败
     */
    public static boolean deleteDBRepoChunkDatas(RepoServiceCallType callType, final GaiDBRepoDelChunkParams delChunkParams) {
        return GaiMService.execute(String.format("%s-删除知识库-DB型中块数据", callType), delChunkParams, params -> {
            Long repoId = params.getRepoId();
            Long groupId = params.getGroupId();
            Long[] chunkIds = params.getChunkIds();
            if(repoId == null){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库不为空"));
            }
            if(groupId == null){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库分组ID不为空"));
            }
            if(chunkIds == null || chunkIds.length <= 0){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR,"知识库块ID不为空"));
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[] {
                    new QFilter("id", "=", repoId)});
            checkExistAndRunning(repoObj);
            boolean isfulltext = repoObj.getBoolean("isfulltext");
            String indexMethod = repoObj.getString("index_method");
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            LLM llm = LLM.parse(indexMethod);
            // The filter keeps only chunks that belong to both the repository and the given group.
            // Chunk ids from other groups are ignored, and ids is empty when none match.
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id",
                    new QFilter[] {new QFilter("repoid", "=", repoId)
                            .and("fileid", "=", groupId)
                            .and("id", "in", chunkIds)});
            List<Long> ids = dids.stream()
                    .map(row -> row.getLong("id"))
                    .collect(Collectors.toList());
            logger.info("【RAG】知识库向量数据待删除，IDS:{}",ids);
            if(!ids.isEmpty()){
                if(isfulltext) {
                    // Fulltext deletion is narrowed to the single group and the requested chunk
                    // ids.
                    RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, new Long[]{groupId},chunkIds);
                    long fulltextDel = RepoFulltextService.getInstance().deleteByQuery(deleteParam);
                    logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},groupId:{},chunkIds:{}",fulltextDel,repoId,
                            new Long[]{groupId},chunkIds);
                }
                boolean milvusDel = false;
                if (MilvusService.enableVDB()) {
                    milvusDel = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                } else {
                    milvusDel = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                }
                // On vector failure the group is marked "H" and the repository "D" before
                // throwing. The chunk rows are then left in place.
                if(!milvusDel){
                    String errMsg = "分组中块数据-向量值删除失败，请检查向量库服务";
                    RepoService.updateRepoDocSqlStatus(repoId,new Long[]{groupId},"H",errMsg);
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                            new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR,errMsg));
                }
                logger.info("【RAG】知识库删除-块数据 repoId:{},groupId:{},chunkIds:{}",repoId,groupId,JsonUtil.toJson(ids));
                DeleteServiceHelper.delete("gai_text_chunk", new QFilter[] {
                        new QFilter("repoid", "=", repoId).and("fileid", "=", groupId).and("id", "in", chunkIds)});
            }
            // The repository status is recomputed even when no chunk matched and nothing was
            // deleted.
            RepoService.updateRepoStatus(llm,repoId);
            return Boolean.TRUE;
        });
    }


    /**
     * Collects missing or invalid field names into one builder and never throws itself. The final
     * checkMustFilesParams call throws if anything was collected, including problems found here.
     */
    private static void checkMustParams(String repoName, String repoType, long useOrg,List<RepoFileParam> fileInfos,
                                        String chunkStrategy,String indexMethod,int chunkMaxLength,String identifierType,String identifierContent) {
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isEmpty(repoName)) {
            msg.append("repoName,");
        }
        if (StringUtils.isEmpty(repoType)) {
            msg.append("type,");
        }
        // An empty strategy is not reported here; only a non-empty value outside the three known
        // strategies is.
        if (!StringUtils.isEmpty(chunkStrategy) &&
                !BASE_FIXED_LENGTH.getType().equals(chunkStrategy) &&
                !CUSTOMIZE.getType().equals(chunkStrategy) &&
                !IDENTIFIER.getType().equals(chunkStrategy)) {
            msg.append("chunkStrategy,");
        }
        List<String> propList = new ArrayList<>();
        propList.add("number");
        // The organisation counts as valid when the org service returns a non-empty property map
        // for the id. Only the "number" property is requested.
        Map<String, Object> orgInfo = OrgUnitServiceHelper.getOrgProperty(useOrg, propList);
        if (orgInfo == null || orgInfo.isEmpty()) {
            msg.append("useOrg,");
        }

        // Identifier settings are checked only for the identifier strategy.
        if(IDENTIFIER.getType().equals(chunkStrategy)){
            checkIdentifierParams(msg,indexMethod,chunkMaxLength,identifierType,identifierContent);
        }

        checkMustFilesParams(msg,repoType,fileInfos);
    }


    /**
     * Appends a message for each invalid identifier setting. An identifierType other than "preset"
     * or "custom" stops the check early, so length and content are not examined in that case.
     */
    private static void checkIdentifierParams(StringBuilder msg, String indexMethod,int chunkMaxLength,String identifierType,String identifierContent) {
        if(!identifierType.equals(preset) && !identifierType.equals(custom)){
            msg.append("identifierType,");
            return;
        }
        // The first identifier-strategy rule for the repository's embedding model sets the
        // inclusive length range. If a rule allowed 100 to 500, then 600 and 99 would each add a
        // message while 100 and 500 would pass. With no matching rule the length is not checked.
        for ( RepoChunkEmbeddingRule rule : RepoChunkEmbeddingRule.VALUE){
            if(rule.getChunkStrategy() == IDENTIFIER && indexMethod.equals(rule.getLlm().getNumber())){
                if(chunkMaxLength > rule.getMaxSize() || chunkMaxLength < rule.getMinSize()){
                    msg.append(String.format("[不支持的chunkMaxLength，对于 %s ，chunkMaxLength取值范围需在 %d 和 %d 之间],"
                            ,indexMethod,rule.getMinSize(),rule.getMaxSize()));
                }
                break;
            }
        }
        // A preset identifier must equal the identifier of one RepoPreIdentifierRule value.
        if(identifierType.equals(preset)){
            boolean isvaild = false;
            for (RepoPreIdentifierRule rule : RepoPreIdentifierRule.VALUES) {
                if(rule.getIdentifier().equals(identifierContent)){
                    isvaild = true;
                    break;
                }
            }
            if(!isvaild){
                msg.append("[没有对应的预置标识符与identifierContent匹配],");
            }
        } else {
            // A custom identifier of up to 20 characters is accepted; 21 or more adds a message.
            if(identifierContent.length() > 20){
                msg.append("[自定义标识符identifierContent长度需小于20],");
            }
        }
    }

    /**
     * Checks a group list for the add-groups call and throws RAG_REPO_PARAMS_ERR with every
     * collected message, ending in "参数不合规".
     */
    private static void checkMustGroupInfosParams(StringBuilder msg, List<RepoGroupDataInfoParam> groupInfos) {
        if (groupInfos != null && !groupInfos.isEmpty()) {
            // The name check uses allMatch, so the request fails only when every group name is
            // empty; one named group is enough to pass.
            boolean groupNameFail = groupInfos.stream().allMatch(f-> StringUtils.isEmpty(f.getGroupName()));
            if (groupNameFail) {
                msg.append("数据分组名不为空,");
            }
            // This fails if any group has no data list, or if no group has any data. A single
            // empty group among filled ones passes this check.
            boolean groupDatasFail = groupInfos.stream().anyMatch(f-> f.getGroupDatas() == null)
                    || groupInfos.stream().allMatch(f-> f.getGroupDatas().size() <= 0);
            if (groupDatasFail) {
                msg.append("分组数据不为空,");
            }
        } else {
            msg.append("groupInfos不为空,");
        }
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append("参数不合规");
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR,msg.toString());
        }
    }

    /**
     * Checks the shared builder after appending file problems. Problems appended earlier by
     * checkMustParams therefore also cause the throw here.
     */
    private static void checkMustFilesParams(StringBuilder msg, String repoType, List<RepoFileParam> fileInfos) {
        if (fileInfos != null && !fileInfos.isEmpty()) {
            // A size of 0, a negative size, or a size above 104,857,600 bytes marks the whole list
            // as out of range.
            boolean outOfRange = fileInfos.stream().anyMatch(f -> f.getFileSize() > max_file_size || f.getFileSize() <= 0);
            if (outOfRange) {
                msg.append("文件大小不满足：大于0MB或小于等于100MB 要求,");
            }

            // For kd_code_gen repositories every file type must contain "json" as a substring. For
            // other types each file type must appear exactly in
            // Constant.RepoInfo.handle_file_type.
            if ("kd_code_gen".equals(repoType)){
                boolean typefail = fileInfos.stream().allMatch(f -> f.getFileType().contains("json"));
                if (!typefail) {
                    msg.append("代码生成知识库，文件类型必须都为json,");
                }
            } else {
                boolean typefail = fileInfos.stream().allMatch(
                        f -> Arrays.asList(Constant.RepoInfo.handle_file_type).contains(f.getFileType()));
                if (!typefail) {
                    msg.append("问答知识库，文件类型必须为：text,pdf,json,");
                }
            }

        } else {
            // A null or empty file list is reported as "fileInfos,", which always causes the throw
            // below.
            msg.append("fileInfos,");
        }
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append("参数不合规");
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR,msg.toString());
        }
    }

    /**
     * Writes one doc_manage row for a group, with status "A" and type and source "db" (no path or
     * size), then inserts its chunks with fileId set to the new entry id.
     */
    private static void insertOneGroupData(long repoId, long id, RepoGroupDataInfoParam groupDataInfoParam) {
        String sql = "INSERT INTO T_GAI_REPO_DOC_MANAGE (FID,FENTRYID,FFILENAME,FFILESTATUS,FFILETYPE,FCREATEDATE,FFILESOURCE) VALUES (?,?,?,?,?,?,?)";
        DB.update(DBRoute.of("aidb"), sql, new Object[]{repoId, id, groupDataInfoParam.getGroupName(), "A", "db", new Timestamp(System.currentTimeMillis()), "db"});
        // 分片插入
        List<RepoDatabase> groupDatas = groupDataInfoParam.getGroupDatas();
        List<Chunk> chunks = new ArrayList<>(10);
        for (int i = 0; i < groupDatas.size(); i++) {
            RepoDatabase repoDatabase = groupDatas.get(i);
            Chunk chunk = new Chunk();
            chunk.setRepositoryId(repoId);
            chunk.setFileId(id);
            chunk.setBusinessId(repoDatabase.getBusinessId());
            chunk.setSource("db");
            chunk.setChunk(repoDatabase.getChunk());
            chunks.add(chunk);
            ChunkService.batchConditionInsert(chunks);
        }
        // 批量入库
        ChunkService.batchInsert(chunks);
    }

    /**
     * Writes one doc_manage row through the caller's INSERT statement, with status "A", the
     * current time and a source derived by getFileSource. The parameter order must match the
     * column list of that statement.
     */
    private static void insertOneFile(long repoId, String repoType, long id, String sql, RepoFileParam fileParam) {
        String currenFileSource = getFileSource(repoType, fileParam.getFileType());
        DB.update(DBRoute.of("aidb"), sql,
                new Object[]{repoId, id, fileParam.getFileName(), "A",
                        fileParam.getFilePath(), fileParam.getFileSize(), fileParam.getFileType(),
                        new Timestamp(System.currentTimeMillis()), currenFileSource});
    }

    /**
     * Builds one chunk per business row, tied to the repository and group and with source "db". No
     * doc_manage row is written, so the group entry must already exist.
     */
    private static void addDBGroupChunk(long repoId, long groupId, List<RepoDatabase> groupDatas) {
        // 分片插入
        List<Chunk> chunks = new ArrayList<>(10);
        for (int i = 0; i < groupDatas.size(); i++) {
            RepoDatabase repoDatabase = groupDatas.get(i);
            Chunk chunk = new Chunk();
            chunk.setRepositoryId(repoId);
            chunk.setFileId(groupId);
            chunk.setBusinessId(repoDatabase.getBusinessId());
            chunk.setSource("db");
            chunk.setChunk(repoDatabase.getChunk());
            chunks.add(chunk);
            ChunkService.batchConditionInsert(chunks);
        }
        // 批量入库
        ChunkService.batchInsert(chunks);
    }

    /**
     * A null record means the repository does not exist (RAG_REPO_EXEIT_ERR). Status "B" means a
     * task is still running (RAG_REPO_RUNNING_ERR). Every other status passes.
     */
    private static void checkExistAndRunning(DynamicObject repoObj) {
        if (repoObj != null) {
            String status = repoObj.getString("status");
            if ("B".equals(status)) {
                logger.info("【知识库】任务运行中，请完成后再操作。");
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_RUNNING_ERR);
            }
        } else {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EXEIT_ERR);
        }
    }

    /**
     * A model is usable when it is active, is of embedding type, and its number appears in the
     * AICC instance list. The list keeps LLM declaration order, so "first usable" in the callers
     * means the earliest such constant.
     */
    private static List<GaiEmbeddingData> getGaiUseableEmbedding() {
        LLM[] llms = LLM.values();
        List<String> instanceList = AiccService.getAiccInstanceList();
        List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
        for (LLM llm : llms) {
            if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && instanceList.contains(llm.getNumber())) {
                list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
            }
        }
        return list;
    }

    /**
     * Example: a kd_code_gen repository gives "code" for any file, a qa repository gives "html"
     * for a type containing "json" and "doc" for "pdf", and any other repository type gives "doc".
     */
    private static String getFileSource(String repoType, String fileType) {
        String currenFileSource;
        if ("kd_code_gen".equals(repoType)){
            currenFileSource = "code";
        } else if ("qa".equals(repoType) && fileType.contains("json")){
            currenFileSource = "html";
        } else {
            currenFileSource = "doc";
        }
        return currenFileSource;
    }
}
