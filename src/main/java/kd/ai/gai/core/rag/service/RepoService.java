/*
 * Creates, extends, lists and deletes knowledge repositories, each stored as a gai_repo_info
 * record with a doc_manage collection of file entries, and lists the embedding models a repository
 * can use. Each public operation runs its body through GaiMService.execute with a label built from
 * the call type. Creating a repository and adding files both validate input, write rows and then
 * call RepoDispatchService.dispatchTask. They then set the repository status by direct SQL: B when
 * the task starts, D when it does not. Status B blocks adding files and deleting until it changes.
 * Validation problems are collected in one StringBuilder and raised together as a single params
 * error.
 */
package kd.ai.gai.core.rag.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.aop.GaiMService;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.GaiEmbeddingData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoPreIdentifierRule;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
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

public class RepoService {

    private static final Log logger = LogFactory.getLog(RepoService.class);
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; checkMustFilesParams rejects any file larger than
     * this or with a size of zero or less.
     */
    private static final long max_file_size = 100 * 1024 * 1024;//文件最大尺寸
    /**
     * Entry field paths under doc_manage; queryRepoFilesInfo reads each returned row as one file
     * entry through these paths.
     */
    private static final String repos_file_id = "doc_manage.id";
    private static final String repos_file_name = "doc_manage.file_name";
    private static final String repos_file_status = "doc_manage.file_status";
    private static final String repos_file_path = "doc_manage.file_path";
    private static final String repo_file_select_field = String.join(",",
            repos_file_id,repos_file_name,repos_file_status,repos_file_path);
    /**
     * Fields loaded by the queryOne calls in addRepoFiles and deleteRepoById; of these, status,
     * type and repo_source drive the checks.
     */
    private static final String repo_select_field = String.join(",",
            "id","number","name","isfulltext","useorg","repo_source",
            "desc","status","index_method","type","modifytime");
    /**
     * Accepted identifierType values. createRepo stores custom text with identifiertype 2, and a
     * mapped preset value with identifiertype 1.
     */
    private static final String preset = "preset";
    private static final String custom = "custom";

    /**
     * Normalises and validates the parameters, builds the repository with one doc_manage entry per
     * file, and saves it. It then dispatches the processing task and returns the id, number and
     * name only when the task starts. If dispatch fails, the saved record is kept with status D
     * and RAG_REPO_TASK_ERR is thrown.
     */
    public static RepoDataInfo createRepo(RepoServiceCallType callType,
                                          GaiRepoCreateParams params) {
        return GaiMService.execute(
                String.format("%s-创建问答知识库", callType), params,
                p -> {
                    RequestContext rc = RequestContext.get();
                    long currUserId = rc.getCurrUserId();
                    String repoName = params.getName();//知识库名称
                    String repoType = params.getType();//知识库类型
                    long useOrg = params.getUseOrg();//使用组织
                    String indexMethod = params.getIndexMethod();//索引方式
                    String desc = params.getDesc();
                    String chunkStrategy = params.getChunkStrategy();//切分方式
                    List<GaiRepoCreateParams.RepoFileParam> fileInfos = params.getFileInfos();//文件信息

                    // An empty strategy defaults to base fixed length before validation, so
                    // checkMustParams never reports chunkStrategy as missing.
                    if (StringUtils.isEmpty(chunkStrategy)) {
                        chunkStrategy = RepoChunkStrategy.BASE_FIXED_LENGTH.getType();
                    }

                    GaiRepoCreateParams.IdentifierStrategyContent identifierStrategyContent = params.getIdentifierStrategyContent();
                    // Defaults used when no identifier content is given. With the IDENTIFIER
                    // strategy, the empty identifierType then fails the preset/custom check in
                    // checkIdentifierParams.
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

                    // Resolved before validation because checkIdentifierParams matches the chunk
                    // length range against this exact model number. An unknown or empty method is
                    // replaced by the first usable model, not rejected.
                    indexMethod = indexMethodModify(indexMethod);
                    // 校验必传参数
                    checkMustParams(repoName, repoType, useOrg, fileInfos, chunkStrategy, indexMethod, chunkMaxLenth, identifierType, identifierContent);

                    // 创建知识库实体
                    DynamicObject repoInfo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
                    // The number comes from the coding rule of the entity, using the new, still
                    // empty object.
                    String repoNumber = CodeRuleServiceHelper.getNumber(repoInfo.getDataEntityType().getName(), repoInfo, null);
                    // The id is generated before saving so the same value can be logged, passed to
                    // dispatchTask, used in the status updates and returned.
                    long repoId = ORM.create().genLongId("gai_repo_info");
                    repoInfo.set("id", repoId);
                    repoInfo.set("name", repoName);
                    repoInfo.set("number", repoNumber);
                    repoInfo.set("useorg", useOrg);
                    repoInfo.set("type", repoType);
                    repoInfo.set("chunk_strategy", chunkStrategy);
                    repoInfo.set("creator", currUserId);
                    repoInfo.set("desc", desc);
                    //启用状态
                    repoInfo.set("enable", "1");
                    repoInfo.set("index_method", indexMethod);
                    //初始化
                    repoInfo.set("status", "A");
                    repoInfo.set("repo_source", "ms");
                    // Validation has already thrown on a null or empty file list, so this stores
                    // the number of files being created.
                    repoInfo.set("file_total", (fileInfos != null) ? fileInfos.size() : 0);
                    // Only the identifier strategy stores a chunk maximum, identifier settings and
                    // pre-processing flags; other strategies leave these fields unset.
                    if (chunkStrategy.equals(RepoChunkStrategy.IDENTIFIER.getType())) {
                        repoInfo.set("chunk_maxlength", chunkMaxLenth);
                        // identifierType was already validated as preset or custom by
                        // checkIdentifierParams.
                        if (identifierType.equals(custom)) {
                            repoInfo.set("text_customidentifier", identifierContent);
                            repoInfo.set("identifiertype", 2);
                        } else if (identifierType.equals(preset)) {
                            String identifierVal = RepoPreIdentifierRule.forIdentifier(identifierContent);
                            repoInfo.set("combo_presetidentifier", identifierVal);
                            repoInfo.set("identifiertype", 1);
                        }
                        if (preDataRule != null) {
                            matchPreRules(preDataRule, repoInfo);
                        }
                    }

                    // Each file becomes an entry starting at status A, with file_source derived
                    // from the repository type and file type by getFileSource.
                    DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
                    logger.info("【GPT-微服务服务】创建问答知识库-入库开始，repoId:{}", repoId);
                    for (GaiRepoCreateParams.RepoFileParam f : fileInfos) {
                        DynamicObject doc = docs.addNew();
                        doc.set("file_name", f.getFileName());
                        doc.set("file_type", f.getFileType());
                        doc.set("file_path", f.getFilePath());
                        doc.set("file_size", f.getFileSize());
                        doc.set("file_status", "A");
                        String currenFileSource = getFileSource(repoType, f.getFileType());
                        doc.set("file_source", currenFileSource);
                    }
                    // The record and its entries are saved before dispatch, because dispatchTask
                    // receives only the repository id.
                    SaveServiceHelper.save(new DynamicObject[]{repoInfo});
                    logger.info("【GPT-微服务服务】创建问答知识库-入库完成，repoId:{}", repoId);
                    // The status is changed with direct SQL on t_gai_repo_info in the aidb route,
                    // not through the saved entity.
                    boolean start = RepoDispatchService.dispatchTask(repoId);
                    if (start) {
                        DB.update(DBRoute.of("aidb"),
                                "update t_gai_repo_info set fstatus=? where fid = ?",
                                new Object[]{"B", repoId});
                        logger.info("【GPT-微服务服务】问答知识库，repoId:{}-任务启动成功", repoId);
                        return new RepoDataInfo(repoId, repoNumber, repoName);
                    } else {
                        DB.update(DBRoute.of("aidb"),
                                        "update t_gai_repo_info set fstatus=? where fid = ?",
                        new Object[]{"D", repoId});
                        throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_TASK_ERR));
                    }
                });
    }

    /**
     * Picks the embedding model number to store. The requested number is kept if it matches a
     * usable model; otherwise the first usable model wins. For example, with usable models [m1,
     * m2], a request of "m2" gives "m2", while "x" or an empty value gives "m1". When no model is
     * usable, RAG_REPO_EMBEDDING_LLM_ERR is raised.
     */
    private static String indexMethodModify(String indexMethod) {

        List<GaiEmbeddingData> useableEmbeddings = getGaiUseableEmbedding();
        if (useableEmbeddings.isEmpty()) {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EMBEDDING_LLM_ERR);
        }

        if (!StringUtils.isEmpty(indexMethod)) {
            boolean isvalid = false;
            for (GaiEmbeddingData modelData : useableEmbeddings) {
                if (modelData.getNumber().equals(indexMethod)) {
                    isvalid = true;
                    break;
                }
            }
            if (!isvalid) {
                indexMethod = useableEmbeddings.get(0).getNumber();
            }
        } else {
            indexMethod = useableEmbeddings.get(0).getNumber();
        }
        return indexMethod;
    }

    /**
     * Sets the flag for each recognised pre-processing rule value. Unknown values are ignored,
     * repeated values set the same flag again, and flags are only ever set to true here.
     */
    private static void matchPreRules(String[] preRules, DynamicObject repoInfo) {
        for (String preRule : preRules) {
            if (RepoChunkDataPreRule.REPLACE_CONTINUOUS.getVal().equals(preRule)) {
                repoInfo.set("checkbox_replacesymbol", true);
            }
            if (RepoChunkDataPreRule.DELETEURL.getVal().equals(preRule)) {
                repoInfo.set("checkbox_deleteurl", true);
            }
        }
    }

    /**
     * Lists the file entries of a repository, one GaiRepoFileData per returned row. An unknown id
     * or a repository without rows yields an empty list, not an error.
     */
    public static List<GaiRepoFileData> queryRepoFilesInfo(RepoServiceCallType callType,
                                                           long repoId) {
        return GaiMService.execute(
                String.format("%s-查询知识库文件列表信息", callType), repoId,
                p -> {
                    DynamicObjectCollection repoObjs = QueryServiceHelper.query("gai_repo_info", repo_file_select_field,
                            new QFilter[]{new QFilter("id", "=", p)});
                    if (repoObjs != null && repoObjs.size() > 0) {
                        List<GaiRepoFileData> files = new ArrayList<>(repoObjs.size());
                        for (DynamicObject repoObj : repoObjs) {
                            Long fileId = repoObj.getLong(repos_file_id);
                            String name = repoObj.getString(repos_file_name);
                            String path = repoObj.getString(repos_file_path);
                            String status = repoObj.getString(repos_file_status);
                            GaiRepoFileData repoFileDTO = new GaiRepoFileData(
                                    fileId, name, path, status);
                            files.add(repoFileDTO);
                        }
                        return files;
                    } else {
                        return Collections.emptyList();
                    }
                });
    }

    /**
     * Uses the same filter as getGaiUseableEmbedding: active, of embedding type, and present in
     * the AICC instance list. The order follows LLM.values(), so the first entry here is the
     * default indexMethodModify falls back to.
     */
    public static List<GaiEmbeddingData> queryIndexMethod(RepoServiceCallType callType) {
        return GaiMService.execute(
                String.format("%s-查询知识库索可用引方式", callType), null,
                o -> {
                    LLM[] llms = LLM.values();
                    List<String> instanceList = AiccService.getAiccInstanceList();
                    List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
                    for (LLM llm : llms) {
                        if (llm.isActive()
                                && llm.getModelType() == LLM.ModelType.EMBEDDING
                                && instanceList.contains(llm.getNumber())) {
                            list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
                        }
                    }
                    return list;
                });
    }

    /**
     * Appends files to an existing repository that is not running, and dispatches processing
     * again. It returns true only when the task starts. Otherwise the status is set to D, with
     * file_total still raised, and RAG_REPO_TASK_ERR is thrown.
     */
    public static boolean addRepoFiles(RepoServiceCallType callType,
                                       GaiRepoAddFileParams params) {
        return GaiMService.execute(
                String.format("%s-新增知识库文件", callType), params,
                p -> {
                    long repoId = params.getRepoId();
                    List<GaiRepoCreateParams.RepoFileParam> fileInfos = params.getFileInfos();
                    //知识库是否存在
                    DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info",
                            repo_select_field,
                            new QFilter[]{new QFilter("id", "=", repoId)});
                    checkExistAndRunning(repoObj);
                    //添加文件，不需要知识库参数，校验文件相关参数即可
                    StringBuilder msg = new StringBuilder();
                    String repoType = repoObj.getString("type");
                    // Only the file checks apply here; they throw RAG_REPO_PARAMS_ERR on any
                    // problem, so the code below always has a non-empty list.
                    checkMustFilesParams(msg, repoType, fileInfos);
                    String status = repoObj.getString("status");
                    if ("B".equals(status)) {
                        logger.info("【知识库】任务运行中，请完成后再操作。");
                        GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_RUNNING_ERR);
                    }
                    int size = fileInfos.size();
                    // One id per file from the gai_repo_info id generator; each becomes the
                    // FENTRYID of an inserted row, matched by index.
                    long[] ids = ORM.create().genLongIds("gai_repo_info", size);
                    // Rows are inserted directly into the entry table with FID set to the
                    // repository id, instead of saving the entity.
                    String sql = "INSERT INTO T_GAI_REPO_DOC_MANAGE (" +
                            "FID,FENTRYID,FFILENAME,FFILESTATUS,FFILEPATH,FFILESIZE,FFILETYPE,FCREATEDATE,FFILESOURCE) " +
                            "VALUES (?,?,?,?,?,?,?,?,?)";
                    for (int i = 0; i < fileInfos.size(); i++) {
                        GaiRepoCreateParams.RepoFileParam fileParam = fileInfos.get(i);
                        insertOneFile(repoId, repoType, ids[i], sql, fileParam);
                    }
                    //调度任务
                    boolean start = RepoDispatchService.dispatchTask(repoId);
                    // file_total is read after the inserts and raised by the number of added
                    // files. For example, 3 stored plus 2 added writes 5. The new total is written
                    // whether or not the task started.
                    DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info",
                            "file_total",
                            new QFilter[]{new QFilter("id", "=", repoId)});
                    int repoFileTotal = repo.getInt("file_total");
                    if (start) {
                        DB.update(DBRoute.of("aidb"),
                                "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?",
                                new Object[]{"B", repoFileTotal + size, repoId});
                    } else {
                        DB.update(DBRoute.of("aidb"),
                                "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?",
                                new Object[]{"D", repoFileTotal + size, repoId});
                        GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
                    }
                    return true;
                });
    }

    /**
     * Deletes a repository that exists and is not running. It first removes chunk and vector data
     * through the other RepoService class, named by its full package because the simple name is
     * the same as this one, and then deletes the record.
     */
    public static boolean deleteRepoById(RepoServiceCallType callType,
                                         long repoId) {
        return GaiMService.execute(
                String.format("%s-删除知识库", callType), repoId,
                p -> {
                    // 知识库是否存在
                    DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info",
                            repo_select_field,
                            new QFilter[]{new QFilter("id", "=", p)});
                    checkExistAndRunning(repoObj);
                    // repo_source "dev", in any letter case, sets the flag passed to the vector
                    // removal. Repositories created by createRepo have source "ms", so they pass
                    // false.
                    boolean del = "dev".equalsIgnoreCase(repoObj.getString("repo_source"));
                    // 删除向量库数据
                    kd.ai.gai.core.service.RepoService.delRepoChunkAndVectorByIds(new Object[]{p}, del);
                    // 删除知识库
                    IDataEntityType repoEntityType = EntityMetadataCache.getDataEntityType("gai_repo_info");
                    DeleteServiceHelper.delete(repoEntityType, new Object[]{p});
                    return true;
                });
    }

    /**
     * Collects every problem with the create parameters into one message. The organisation counts
     * as valid only if a non-empty property map comes back for it. checkMustFilesParams is called
     * last because it both adds file problems and throws if the message is non-empty. For example,
     * an empty name and type with valid files throws "repoName,type,参数不合规".
     */
    private static void checkMustParams(String repoName, String repoType, long useOrg, List<GaiRepoCreateParams.RepoFileParam> fileInfos
            , String chunkStrategy, String indexMethod, int chunkMaxLength, String identifierType, String identifierContent) {
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isEmpty(repoName)) {
            msg.append("repoName,");
        }
        if (StringUtils.isEmpty(repoType)) {
            msg.append("type,");
        }

        if (!StringUtils.isEmpty(chunkStrategy) &&
                (!RepoChunkStrategy.BASE_FIXED_LENGTH.getType().equals(chunkStrategy)
                        && !RepoChunkStrategy.CUSTOMIZE.getType().equals(chunkStrategy)
                        && !RepoChunkStrategy.IDENTIFIER.getType().equals(chunkStrategy))) {
            msg.append("chunkStrategy,");
        }

        List<String> propList = new ArrayList<>();
        propList.add("number");
        Map<String, Object> orgInfo = OrgUnitServiceHelper.getOrgProperty(useOrg, propList);
        if (orgInfo == null || orgInfo.isEmpty()) {
            msg.append("useOrg,");
        }
        if (RepoChunkStrategy.IDENTIFIER.getType().equals(chunkStrategy)) {
            checkIdentifierParams(msg, indexMethod, chunkMaxLength, identifierType, identifierContent);
        }
        checkMustFilesParams(msg, repoType, fileInfos);
    }

    /**
     * Appends identifier problems to msg. An identifierType other than preset or custom is
     * reported alone, and the rest is skipped. Otherwise, the first IDENTIFIER rule whose model
     * number equals indexMethod sets an inclusive range for chunkMaxLength; if no rule matches,
     * the length is not checked. A preset identifierContent must equal a RepoPreIdentifierRule
     * identifier, and custom content longer than 20 characters is rejected, so exactly 20 passes.
     */
    private static void checkIdentifierParams(StringBuilder msg, String indexMethod, int chunkMaxLength, String identifierType, String identifierContent) {
        if (!identifierType.equals(preset) && !identifierType.equals(custom)) {
            msg.append("identifierType,");
            return;
        } else {
            for (RepoChunkEmbeddingRule rule : RepoChunkEmbeddingRule.VALUE) {
                if (rule.getChunkStrategy() == RepoChunkStrategy.IDENTIFIER) {
                    if (indexMethod.equals(rule.getLlm().getNumber())) {
                        if (chunkMaxLength > rule.getMaxSize() || chunkMaxLength < rule.getMinSize()) {
                            msg.append(String.format("[不支持的chunkMaxLength，对于 %s ，chunkMaxLength取值范围需在 %d 和 %d 之间],", indexMethod, rule.getMinSize(), rule.getMaxSize()));
                        }
                        break;
                    }
                }
            }

            if (identifierType.equals(preset)) {
                boolean isvaild = false;
                for (RepoPreIdentifierRule rule : RepoPreIdentifierRule.VALUES) {
                    if (rule.getIdentifier().equals(identifierContent)) {
                        isvaild = true;
                        break;
                    }
                }
                if (!isvaild) {
                    msg.append("[没有对应的预置标识符与identifierContent匹配],");
                }
            } else {
                if (identifierContent.length() > 20) {
                    msg.append("[自定义标识符identifierContent长度需小于20],");
                }
            }

        }
    }

    /**
     * Checks the file list and throws RAG_REPO_PARAMS_ERR if msg is non-empty after the checks.
     * Because msg is shared, earlier problems added by checkMustParams also cause the throw here.
     * Sizes must be within (0, max_file_size]. For kd_code_gen every file type must contain
     * "json"; for other types every file type must appear in Constant.RepoInfo.handle_file_type. A
     * null or empty list adds "fileInfos,".
     */
    private static void checkMustFilesParams(StringBuilder msg, String repoType, List<GaiRepoCreateParams.RepoFileParam> fileInfos) {
        if (fileInfos != null && !fileInfos.isEmpty()) {
            boolean outOfRange = fileInfos.stream().anyMatch(f -> f.getFileSize() > max_file_size || f.getFileSize() <= 0);
            if (outOfRange) {
                msg.append("文件大小不满足：大于0MB或小于等于100MB 要求,");
            }


            if ("kd_code_gen".equals(repoType)) {
                boolean typefail = fileInfos.stream().allMatch(f -> f.getFileType().contains("json"));
                if (!typefail) {
                    msg.append("代码生成知识库，文件类型必须都为json,");
                }
            } else {

                boolean typefail = fileInfos.stream().allMatch(f -> Arrays.asList(Constant.RepoInfo.handle_file_type).contains(f.getFileType()));
                if (!typefail) {
                    msg.append("问答知识库，文件类型必须为：text,pdf,json,doc,docx");
                }
            }

        } else {
            msg.append("fileInfos,");
        }
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append("参数不合规");
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR, msg.toString());
        }

    }

    /**
     * Inserts one entry row. The parameter order must follow the column list in sql: repository
     * id, entry id, name, status A, path, size, type, current time and derived source.
     */
    private static void insertOneFile(long repoId, String repoType, long id, String sql, GaiRepoCreateParams.RepoFileParam fileParam) {
        String currenFileSource = getFileSource(repoType, fileParam.getFileType());
        DB.update(DBRoute.of("aidb"), sql,
                new Object[]{
                        repoId, id, fileParam.getFileName(), "A",
                        fileParam.getFilePath(), fileParam.getFileSize(), fileParam.getFileType()
                        , new Timestamp(System.currentTimeMillis()), currenFileSource});
    }

    /**
     * Throws RAG_REPO_EXEIT_ERR when the repository query found nothing, and RAG_REPO_RUNNING_ERR
     * when its status is B.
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
     * Same filter as queryIndexMethod, without the GaiMService wrapper, so it can be called inside
     * createRepo's own execution.
     */
    private static List<GaiEmbeddingData> getGaiUseableEmbedding() {
        LLM[] llms = LLM.values();
        List<String> instanceList = AiccService.getAiccInstanceList();
        List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
        for (LLM llm : llms) {
            if (llm.isActive()
                    && llm.getModelType() == LLM.ModelType.EMBEDDING
                    && instanceList.contains(llm.getNumber())) {
                list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
            }
        }
        return list;
    }

    /**
     * kd_code_gen maps to "code"; qa with a file type containing "json" maps to "html"; every
     * other case maps to "doc". For example, qa with "pdf" gives "doc", and qa with "json" gives
     * "html".
     */
    private static String getFileSource(String repoType, String fileType) {
        String currenFileSource;
        if ("kd_code_gen".equals(repoType)) {
            currenFileSource = "code";
        } else if ("qa".equals(repoType) && fileType.contains("json")) {
            currenFileSource = "html";
        } else {
            currenFileSource = "doc";
        }
        return currenFileSource;
    }
}
