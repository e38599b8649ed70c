/*
 * Reads and updates knowledge-repository records in the gai_repo_info entity, its doc_manage file
 * entries and the gai_text_chunk rows, using the platform query helpers and raw SQL on the "aidb"
 * route. File metadata comes back as RepoFileVO, either from the database or from a JSON retrieval
 * result held in a chat session's app cache. Deletion removes a repository's stored attachments,
 * full-text entries, vectors (through the VDB store or a Milvus executor, chosen by
 * MilvusService.enableVDB) and chunk rows, and writes failure statuses on error. Embedding
 * progress moves upward: chunk status counts give a file's progress, file statuses decide the
 * repository status, and a successful Milvus flush comes before the repository is set to "C". A
 * separate check sets tasks to failed once two hours have passed.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import io.milvus.grpc.FlushResponse;
import io.milvus.param.Constant;
import io.milvus.param.R;
import io.milvus.param.collection.FlushParam;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.CustomGaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoOcrAsyncVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 知识库Service
 */
public class RepoService {

    private static Log log = LogFactory.getLog(RepoService.class);

    /**
     * Route name passed to DBRoute.of by every raw SQL call in this class, so all those statements
     * run against the same database.
     */
    private static final String DB_KEY = "aidb";

    /**
     * Loads the whole repository object with its doc_manage entries and maps each entry to a
     * RepoFileVO through the seven-argument constructor, which carries file type but no entry id.
     */
    public static RepoVO getRepoInfo(long repoId) {
        DynamicObject repoObj = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");

        String name = repoObj.getString("name");
        String number = repoObj.getString("number");
        Boolean enbaleFT = repoObj.getBoolean("isfulltext");
        String status = repoObj.getString("status");
        String indexMethod = repoObj.getString("index_method");
        String metricType = repoObj.getString("metric_type");
        // The stored metric and index-method strings become enums here, so every caller receives
        // parsed values instead of raw codes.
        VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
        String type = repoObj.getString("type");
        LLM llm = LLM.parse(indexMethod);
        RepoVO repo = new RepoVO(number, name, enbaleFT, status, type, llm, vectorMetricType);

        DynamicObjectCollection files = repoObj.getDynamicObjectCollection("doc_manage");
        List<RepoFileVO> fileVOList = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            String fileName = file.getString("file_name");
            String fileStatus = file.getString("file_status");
            String filePath = file.getString("file_path");
            String fileType = file.getString("file_type");
            String fileSource = file.getString("file_source");
            String url = file.getString("url");
            String title = file.getString("title");
            RepoFileVO repoFileVO = new RepoFileVO(fileName, fileStatus, filePath, fileType, fileSource, url, title);
            fileVOList.add(repoFileVO);
        }
        repo.setFiles(fileVOList);
        return repo;
    }

    /**
     * Selected by queryRepoMainInfo, which needs only the full-text flag, embedding model and
     * metric type.
     */
    private static final String[] repo_main_fields = new String[]{"number", "isfulltext", "metric_type", "index_method"};
    /**
     * Dotted names select doc_manage entry columns, so the query in delRepoChunkAndVectorByIds
     * returns rows that its loop reads one repository-file pair at a time.
     */
    private static final String repos_file_id = "doc_manage.id";
    private static final String repos_file_parh = "doc_manage.file_path";
    private static final String repos_file_status = "doc_manage.file_status";

    /**
     * Lighter than getRepoInfo: it queries only the main fields and builds RepoVO with just the
     * full-text flag, model and metric. It throws a RuntimeException when no repository matches
     * the id, so callers never receive null.
     */
    public static RepoVO queryRepoMainInfo(Long repoId) {
        String fieldSelect = String.join(",", repo_main_fields);
        DynamicObject repoInfo = QueryServiceHelper.queryOne("gai_repo_info", fieldSelect, new QFilter[]{new QFilter("id", QCP.equals, repoId)});
        if (repoInfo == null) {
            throw new RuntimeException("待导入的知识库主数据不存在，请检查");
        }
        Boolean enbaleFT = repoInfo.getBoolean("isfulltext");
        String indexMethod = repoInfo.getString("index_method");
        LLM llm = LLM.parse(indexMethod);
        String metricType = repoInfo.getString("metric_type");
        VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
        RepoVO repo = new RepoVO(enbaleFT, llm,vectorMetricType);
        return repo;
    }

    /**
     * Two lookups: the chunk row gives its fileid, then raw SQL reads that file entry by fentryid.
     * Returns null when no entry row matches.
     */
    public static RepoFileVO getFileByChunkId(long chunkId) {
        DynamicObject gaiChunk = QueryServiceHelper.queryOne("gai_text_chunk", "fileid",
                new QFilter[]{new QFilter("id", QCP.equals, chunkId)});
        long fileId = gaiChunk.getLong("fileid");
        String sql = "select ffilename,ffilesource,ftitle,furl,ffilepath,ffiletype,ffilestatus from t_gai_repo_doc_manage  where fentryid=? ";
        RepoFileVO fileVO = DB.query(DBRoute.of(DB_KEY), sql, new Object[]{fileId}, resultSet -> {
            if (resultSet.next()) {
                String filename = resultSet.getString("ffilename");
                String filesource = resultSet.getString("ffilesource");
                String title = resultSet.getString("ftitle");
                String url = resultSet.getString("furl");
                String filepath = resultSet.getString("ffilepath");
                String ffiletype = resultSet.getString("ffiletype");
                String filestatus = resultSet.getString("ffilestatus");
                return new RepoFileVO(filename, filestatus, filepath, ffiletype, filesource, url, title);
            }
            return null;
        });
        return fileVO;
    }

    /**
     * Chunk ids are reduced to distinct file ids before the file query. For example, chunks 11, 12
     * and 13 belonging to files 5, 5 and 7 give the set {5, 7} and the clause "in (?,?)". Rows
     * come back in database order, not chunk order, and an empty list is returned when no chunk is
     * found.
     */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        // 1.根据chunkIds查询文件id
        DynamicObjectCollection fileIds = QueryServiceHelper.query("gai_text_chunk", "fileid",
                new QFilter[]{new QFilter("id", QCP.in, chunkIds)});
        if(fileIds!=null&&fileIds.size()>0){
            Set<Long> ids = new HashSet<>();
            for (DynamicObject fileId : fileIds) {
                long id = fileId.getLong("fileid");
                ids.add(id);
            }
            // 2.查询文件元数据
            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            // One placeholder per distinct id keeps the clause in step with ids.toArray(), which
            // binds them by position.
            sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
            sql.append(')');
            List<RepoFileVO> fileVOs = DB.query(DBRoute.of(DB_KEY), sql.toString(), ids.toArray(), resultSet -> {
                // The chunk row count is only a capacity hint; it is at least the number of
                // distinct files.
                List<RepoFileVO> repoFileVOS = new ArrayList<>(fileIds.size());
                while (resultSet.next()) {
                    String filename = resultSet.getString("ffilename");
                    String filesource = resultSet.getString("ffilesource");
                    String url = resultSet.getString("furl");
                    String title = resultSet.getString("ftitle");
                    String filepath = resultSet.getString("ffilepath");
                    String filestatus = resultSet.getString("ffilestatus");
                    long fileEntryId = resultSet.getLong("fentryid");
                    RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource,filepath, url, title, fileEntryId);
                    repoFileVOS.add(repoFileVO);
                }
                return repoFileVOS;
            });
            return fileVOs;
        }
        return new ArrayList<>(1);



    }

    /**
     * The cached value is read only when both session id and task id are non-empty; the key is
     * cacheTag joined to taskId, so tag "t" and task "9" read key "t9". A non-empty cache is
     * trusted fully: if none of its entries matches fileIds, the result is empty and the database
     * is not consulted. Status is set to "" for cached files because the search data carries none.
     */
    public static List<RepoFileVO> getFilesWithTaskCache(List<Long> fileIds, String chatSessionId, String taskId, String cacheTag) {
        List<RepoFileVO> repoFileVOs = new ArrayList<>();
        String retrievalContent = "";
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(taskId)) {
            retrievalContent = EngineCache.getAppCache(chatSessionId).get(cacheTag + taskId, String.class);
        }
        log.info("从缓存获取files：{}", retrievalContent);
        if (StringUtils.isNotEmpty(retrievalContent)) {
            List<CustomGaiRepoSearchData> gaiRepoSearchDatas = JSON.parseArray(retrievalContent, CustomGaiRepoSearchData.class);
            Set<Long> fileSet = new HashSet<>();
            for (CustomGaiRepoSearchData gaiRepoSearchData : gaiRepoSearchDatas) {
                Long fileId = gaiRepoSearchData.getFileId();
                boolean isTargetFile = fileIds.contains(fileId);
                if(isTargetFile){
                    // Set.add returns false for a file already seen, so each file is listed once,
                    // using the first matching search entry's metadata.
                    boolean addStatus = fileSet.add(fileId);
                    if(addStatus){
                        String fileName = gaiRepoSearchData.getFileName();
                        String filePath = gaiRepoSearchData.getFilePath();
                        String source = gaiRepoSearchData.getSource();
                        String url = gaiRepoSearchData.getUrl();
                        String title = gaiRepoSearchData.getTitle();
                        RepoFileVO repoFileVO = new RepoFileVO(fileName, "", source, filePath, url, title, fileId);
                        repoFileVOs.add(repoFileVO);
                    }
                }
            }

        } else{
            // Reached when the cache value is empty or the session or task id is missing.
            repoFileVOs = getFilesByFileIds(fileIds);
            log.info("从缓存获取files为空，从数据库获取files: {}", repoFileVOs);
        }
        return repoFileVOs;
    }

    /**
     * Null or empty input returns early, before an "in ()" clause could be built. Each id,
     * repeated or not, gets its own placeholder bound in list order.
     */
    public static List<RepoFileVO> getFilesByFileIds(List<Long> fileIds) {
        if(fileIds==null || fileIds.size()==0){
            return new ArrayList<>(1);
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
        sql.append("where fentryid in (");
        sql.append(String.join(",", Collections.nCopies(fileIds.size(), "?")));
        sql.append(')');
        List<RepoFileVO> repoFileVOS = DB.query(DBRoute.of(DB_KEY), sql.toString(), fileIds.toArray(), resultSet -> {
            List<RepoFileVO> repoFileVOSResult = new ArrayList<>(fileIds.size());
            while (resultSet.next()) {
                String filename = resultSet.getString("ffilename");
                String filesource = resultSet.getString("ffilesource");
                String url = resultSet.getString("furl");
                String title = resultSet.getString("ftitle");
                String filepath = resultSet.getString("ffilepath");
                String filestatus = resultSet.getString("ffilestatus");
                long fileId = resultSet.getLong("fentryid");
                RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId);
                repoFileVOSResult.add(repoFileVO);
            }
            return repoFileVOSResult;
        });
        return repoFileVOS;
    }

    /**
     * Convenience overload that also deletes the stored attachment of each file.
     */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds) {
        delRepoChunkAndVectorByIds(repoIds, true);
    }

    /**
     * Processes each repository-file row in order: delete the attachment, delete full-text
     * entries, delete vectors, then delete chunk rows. Any exception marks the file "H" and the
     * repository "D", then is rethrown, so rows after the failing one are not processed.
     */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds, boolean delFile) {

        final String selectFields = String.join(",", "id", "index_method", "isfulltext","metric_type", repos_file_id, repos_file_parh, repos_file_status);
        // 1、根据知识库id查询知识库及其文件明细
        DynamicObjectCollection repos = QueryServiceHelper.query("gai_repo_info", selectFields,
                        new QFilter[]{new QFilter("id", QCP.in, repoIds)});

        for (DynamicObject repo : repos) {
            String path = repo.getString(repos_file_parh);
            Long repoId = repo.getLong("id");
            Long repoFileId = repo.getLong(repos_file_id);
            String indexMethod = repo.getString("index_method");
            boolean isfulltext= repo.getBoolean("isfulltext");
            LLM llm = LLM.parse(indexMethod);
            String metricType = repo.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            try {
                // The attachment is removed first, so if a later step fails, the catch block
                // records a failure for a file whose stored attachment is already gone.
                if (delFile && StringUtils.isNotEmpty(path)) {
                    FileServiceFactory.getAttachmentFileService().delete(path);// 删除文件
                }
                // 1、根据知识库id查询文本块chunkId
                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id",
                        new QFilter[]{new QFilter("repoid", QCP.equals, repoId)});// 知识库id

                List<Long> ids = dids.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                // With no chunks, the index and vector steps are skipped; only the attachment
                // delete may already have run.
                if (ids==null||ids.size()==0) {
                    log.info("知识库[{}]文本块数为0",repoId);
                }else{
                    // 2、根据知识库id和文件id删ES
                    if(isfulltext){
                        // Full-text deletion is limited to the current file within the repository
                        // and runs only when the repository has full-text enabled.
                        RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, new Long[]{repoFileId});
                        long fulltextDel = RepoFulltextService.getInstance().deleteByQuery(deleteParam);// 全文检索同步删除
                        log.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},fileId:{}",fulltextDel,repoId,repoFileId);
                    }
                    // 3、根据文本块id删向量
                    log.info("【知识库】删除-向量数据 repoId:{},fileId:{},ids:{}", repoId, repoFileId, JsonUtil.toJson(ids));
                    boolean del;
                    // The same switch picks the store in updateRepoStatus, so deletion and
                    // flushing act on the same backend.
                    if (MilvusService.enableVDB()) {
                        del = VDBServiceManager.getStore(llm, vectorMetricType)
                                .delByIdList(ids);
                    } else {
                        del = MilvusService.getExecutor(llm, vectorMetricType)
                                .delByIdList(ids);
                    }

                    // Chunk rows are deleted only after the vector store confirms deletion; when
                    // the vector delete fails, the rows stay in place.
                    if (del) {
                        log.info("【知识库】删除-文件 repoId:{},fileId:{}", repoId, repoFileId);
                        // 删除文本块
                        DeleteServiceHelper.delete("gai_text_chunk", new QFilter[]{new QFilter("fileid", QCP.equals, repoFileId)});
                    }else{
                        // Thrown inside the try, so the catch block still writes the H and D
                        // statuses before the exception leaves the method.
                        throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR,
                                "文件-向量值删除失败，检查向量库服务"));
                    }
                }

            } catch (Exception e) {
                // The message stored in flog is prefixed text plus the exception message, and the
                // same text is logged with the stack trace.
                String errMsg= "【知识库】文档删除异常："+e.getMessage();
                log.error(errMsg, e);
                // 更新文件状态
                DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?",
                        new Object[]{"H",errMsg, repoFileId});//H为删除失败
                // 更新知识库状态
                DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
                // Rethrowing after the status updates lets the caller see the failure while the
                // database already shows it.
                throw e;
            }

        }
    }


    /**
     * Sets status and log text for the listed file entries, limited to entries of the given
     * repository through fid. The first three parameters are fixed and the ids follow from index
     * 3; for example, ids {4, 8} give "in (?,?)" and parameters [status, msg, repoId, 4, 8].
     */
    public static void updateRepoDocSqlStatus(Long repoId, Long[] fileIds, String fileStatus, String errMsg) {
        StringBuilder updatesql = new StringBuilder();
        updatesql.append("update t_gai_repo_doc_manage set ffilestatus=?,flog=? ");
        updatesql.append("where fid = ? ");
        updatesql.append("and fentryid in (");
        updatesql.append(String.join(",", Collections.nCopies(fileIds.length, "?")));
        updatesql.append(')');

        Object[] sqlParams = new Object[fileIds.length+3];
        sqlParams[0] = fileStatus;
        sqlParams[1] = errMsg;
        sqlParams[2] = repoId;

        for (int i=0; i<fileIds.length; i++){
            sqlParams[i+3] = fileIds[i];
        }
        DB.execute(DBRoute.of(DB_KEY), updatesql.toString(), sqlParams);

    }

    /**
     * The stored entry progress and the progress computed from chunk counts are combined with max,
     * so the recorded progress never goes down; stored 0.6 and computed 0.4 write 0.6. At 1 or
     * more the file becomes "C" with progress 1 and log "success", and the repository status is
     * then re-evaluated.
     */
    public static void updateRepoDocStatus(LLM embeddingModel, long repoId, long fileId) {
        String fileIdFiled = String.format("%s.%s", "doc_manage", "id");
        String fileProcessFiled = String.format("%s.%s", "doc_manage", "progress");
        // The filter on repository id and entry id narrows the flattened result to the single
        // entry whose progress is read.
        DynamicObject repoInfo = QueryServiceHelper.queryOne("gai_repo_info", fileProcessFiled,
                        new QFilter[]{
                                new QFilter("id", QCP.equals, repoId).and(fileIdFiled, QCP.equals,fileId)});

        BigDecimal fileProcess = repoInfo.getBigDecimal(fileProcessFiled);

        float process = algoRepoTaskFileProcess(fileId);
        float lastProcess = Math.max(fileProcess.floatValue(), process);
        if (lastProcess < 1) {
            // Rows already in G, K or C are excluded, so a finished or failed file is not reset to F
            // by a late progress update.
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=? and ffilestatus not in (?,?,?)",
                    new Object[]{"F", lastProcess,"running", fileId, "G", "C", "K"});
            log.info("【知识库-Embedding】知识库:{},fileId:{}文件未完成向量化，进度：{}% ", repoId,fileId,lastProcess*100F);
        } else {
            // Unlike the running update, this one has no status guard, so it overwrites whatever
            // status the entry holds.
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?",
                    new Object[]{"C", 1f,"success", fileId});
            log.info("【知识库-Embedding】知识库:{},fileId:{} 文件完成 ", repoId,fileId);
        }
        // 更新知识库状态
        updateRepoStatus(embeddingModel, repoId);
    }

    /**
     * The repository stays unchanged while any of its entries has a file_status other than "C".
     * Once none is left, the Milvus path flushes the collection and sets "C" on success or "D" on
     * failure; the VDB path sets "C" directly. The executor is chosen by the passed embedding
     * model together with the metric type stored on the repository.
     */
    public static void updateRepoStatus(LLM embeddingModel, long repoId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("id", QCP.equals, repoId)
                .and(String.format("%s.%s", "doc_manage", "file_status"), "!=", "C")};
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info", qFilters);

        if (noSuccess) {
            log.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", repoId));
        } else {
            RepoVO repoVO = queryRepoMainInfo(repoId);
            VectorMetricType vectorMetricType = repoVO.getVectorMetricType();
            if (!MilvusService.enableVDB()) {
                // 刷新向量集合
                String collectionName = MilvusService.getExecutor(embeddingModel, vectorMetricType).getCollectionName();
                // The sync flush waiting timeout makes the flush call wait for completion up to
                // the library's maximum, so success means the data has been flushed.
                FlushParam flushParam = FlushParam.newBuilder()
                        .addCollectionName(collectionName)
                        .withSyncFlushWaitingTimeout(Constant.MAX_WAITING_FLUSHING_TIMEOUT)
                        .build();
                R<FlushResponse> flushResponseR = MilvusService.getExecutor(embeddingModel, vectorMetricType)
                        .getClient().flush(flushParam);
                // R holds its status as an int code, so it is compared with the code of
                // R.Status.Success.
                if (flushResponseR.getStatus() == R.Status.Success.getCode()) {
                    log.info("【知识库-Embedding】知识库:{} 向量化刷新成功", repoId);
                    DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                            new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
                    log.info("【知识库-Embedding】知识库:{} 完成 ", repoId);
                } else {
                    log.error("【知识库-Embedding】知识库:{},向量化刷新失败，信息：{} ", repoId, JsonUtil.toJson(flushResponseR));
                    DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                            new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
                }
            } else {
                DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
                log.info("【知识库-Embedding】repoId:{},任务完成，更新知识库状态为可用", repoId);
            }
        }
    }


    /**
     * Share of the repository's file entries in status "C", rounded to two decimals; a repository
     * with no entries gives 0. For example, 2 of 3 gives 66.67, which rounds to 67 and returns
     * 0.67.
     */
    public static float algoRepoTaskProcess(long repoId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_repo_doc_manage ");
        sql.append("where fid = ? ");

        String totalCountSql = sql.toString();
        int totalCount = DB.query(DBRoute.of(DB_KEY), totalCountSql, new Object[]{repoId}, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0f;
        if (totalCount != 0) {

            // Appending to the same builder reuses the "where fid = ?" clause, so the second query
            // binds repoId and then "C".
            sql.append("and ffilestatus = ? ;");

            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of(DB_KEY), countSql, new Object[]{repoId, "C"}, resultSet -> {
                resultSet.next();
                return resultSet.getInt(1);
            });

            process = Math.round(sucessCount * 100f / totalCount) / 100f;

        }
        return process;
    }

    /**
     * Share of a file's chunk rows in status "C", computed the same way, with two-decimal
     * rounding. Rounding can reach 1.0 early: 199 of 200 gives 99.5, which rounds to 100, so
     * updateRepoDocStatus treats the file as complete.
     */
    public static float algoRepoTaskFileProcess(long fileId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");

        String totalCountSql = sql.toString();
        int totalCount = DB.query(DBRoute.of(DB_KEY), totalCountSql, new Object[]{fileId}, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0f;
        if (totalCount != 0) {
            sql.append("and fstatus = ? ;");

            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of(DB_KEY), countSql, new Object[]{fileId, "C"}, resultSet -> {
                resultSet.next();
                return resultSet.getInt(1);
            });

            // Math.round on the percentage, then division by 100, keeps two decimals; 7 of 8 gives
            // 87.5, which rounds to 88 and returns 0.88.
            process = Math.round(sucessCount * 100f / totalCount) / 100f;

        }
        return process;
    }


    /**
     * modiftTime is in epoch milliseconds. A process of 1 or more sets the repository to "C".
     * Otherwise, once 7,200,000 ms (two hours) have passed, the repository becomes "D", entries in
     * "B" become "D" and entries in "F" become "G", all with the same log message. Within the two
     * hours nothing is written.
     */
    public static void checkRepoTaskTime(long repoId, float process, long modiftTime) {

        long currentTime = System.currentTimeMillis();
        if (process >= 1f) {
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=? ,fmodifytime=?  where fid=?",
                    new Object[]{"C", new Timestamp(currentTime), repoId});
            log.info("【GPT-知识库】repoId:{},任务完成，更新知识库状态为可用", repoId);
        } else if (currentTime - modiftTime>= 1000 * 60 * 60 * 2) {
            // 超时
            log.info("【GPT-知识库】repoId:{},任务执行超时，更新知识库状态为失败", repoId);
            String logMsg = "任务执行超时，请重新执行【文档处理】执行任务";
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fid=? and ffilestatus=?",
                    new Object[]{"D", logMsg, repoId, "B"});// 待解析 更新
            DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fid=? and ffilestatus=?",
                    new Object[]{"G", logMsg, repoId, "F"});// 处理中 更新

        }


    }

    /**
     * Finds the repository that holds the given file entry and returns its id, embedding model and
     * parsed chunk strategy.
     */
    public static RepoOcrAsyncVO getRepoInfoByFileId(long fileId) {
        final String selectFields = String.join(",", "id", "index_method", "chunk_strategy");
        // 根据文件id查询所属知识库
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", selectFields,
                new QFilter[]{new QFilter("doc_manage.id", QCP.equals, fileId)});

        String indexMethod = repo.getString("index_method");
        Long repoId = repo.getLong("id");
        LLM llm = LLM.parse(indexMethod);
        String chunkStrategy = repo.getString("chunk_strategy");
        RepoChunkStrategy strategy = RepoChunkStrategy.parse(chunkStrategy);
        RepoOcrAsyncVO repoOcrAsyncVO = new RepoOcrAsyncVO(repoId, llm, strategy);
        return repoOcrAsyncVO;
    }


    /**
     * True when at least one of the given repositories has isfulltext other than "1". False means
     * every matched repository has full-text enabled, or none matched.
     */
    public static boolean noEnableFT(List<Long> repoIds) {
        boolean noEnableFT = QueryServiceHelper.exists("gai_repo_info", new QFilter[]
                {new QFilter("id", QCP.in, repoIds)
                        .and("isfulltext", "!=", "1")});
        return noEnableFT;
    }
    /**
     * Counts enabled rows in gai_repo_info through the ORM with the given query key; any enabled
     * row makes the result true.
     */
    public static boolean isUsingOldKnowledge(){
        int count = ORM.create().count("AI.GAI.REPO_INFO.count", "gai_repo_info", new QFilter("enable", QCP.equals, "1").toArray());
        return count>0;
    }
}
