/*
 * Runs one file's embedding job under a distributed lock built from tenant, account and file id,
 * so a concurrent run for the same file is turned away. execute takes the lock, then calls
 * preExecute, the subclass's run and postExecute in that order. Any exception from those three
 * calls is logged and turned into status writes on the repository, the file entry and the
 * unfinished chunks, and is not rethrown. postExecute marks the repository C once none of its
 * files is left in a status other than C.
 */
package kd.ai.gai.core.rag.embedding;

import java.sql.Timestamp;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractEmbeddingService implements IEmbedding {

    private static Log LOGGER = LogFactory.getLog(AbstractEmbeddingService.class);
    /**
     * Columns of gai_text_chunk that subclasses select when they load chunks; content_tag is the
     * text later sent for embedding.
     */
    protected static final String selectFields  = "id,repoid,status,fileid,pageid,taskid,order,content_tag";
    protected EmbeddingModel embedding;
    /**
     * How long execute waits in tryLock; if the lock stays busy, execute returns without running
     * the job.
     */
    private static final long LOCK_WAIT_TIME = 3000;
    private static final String LOCK_KEY_PER = "gai_embedding_";

    protected AbstractEmbeddingService(EmbeddingModel embedding) {
        this.embedding = embedding;
    }

    /**
     * Label that is written into the release log in execute's finally block.
     */
    protected abstract String desc();

    @Override
    public boolean preExecute(EmbeddingParam param) {
        LOGGER.info(String.format("【知识库-Embedding】数据embedding开始，param:%s ,",SerializationUtils.toJsonString(param)));
        if (param==null || embedding==null){
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_PARAM_ERR));
        }
        return true;
    }

    @Override
    public void execute(EmbeddingParam embeddingParam) {

        if (embeddingParam==null){
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_PARAM_ERR));
        }
        long fileId = embeddingParam.getFileId();
        long repoId = embeddingParam.getRepoId();
        RequestContext rc = RequestContext.get();
        // Example: tenant T1, account A1 and file 42 give gai_embedding_T1A1_42, because tenant
        // and account are joined with no separator.
        String lockKey = LOCK_KEY_PER
                .concat(rc.getTenantCode())
                .concat(rc.getAccountId())
                .concat("_")
                .concat(String.valueOf(fileId));
        LOGGER.info(String.format("【GPT-知识库】-文件Embedding任务, 锁Key：%s",lockKey));
        DLock lock = getLock(lockKey);
        // The early return comes before the try block, so the unlock in finally runs only for a
        // lock that was acquired.
        if (!lock.tryLock(LOCK_WAIT_TIME)) {
            LOGGER.info(String.format("【知识库-Embedding】embedding任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s ",repoId, fileId));
            return;
        }
        try {
            // 执行Embedding
            this.preExecute(embeddingParam);
            this.run(embeddingParam);
            this.postExecute(embeddingParam);
        } catch (Exception e) {
            LOGGER.error(String.format("【知识库-Embedding】调用模型,异常:repoId:%s,fileId:%s ,请重试", repoId, fileId), e);
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), e.getMessage());
            // Keeps the stored flog text within 2000 characters.
            logMsg = (logMsg.length() > 2000) ? logMsg.substring(0, 2000) : logMsg;
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"D",new Timestamp(System.currentTimeMillis()),repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?",
                    new Object[]{"G",logMsg, fileId});
            // Chunks already in status C keep it, so only unfinished chunks are set to D.
            DB.update(DBRoute.of("aidb"), "update t_gai_text_chunk set fstatus=?  where ffileid =? and fstatus !=?",
                    new Object[]{"D", fileId,"C"});

        } finally {
            LOGGER.info("【知识库-Embedding】-文件【{}】{}完成, 释放锁：{}",fileId,desc(),lockKey);
            lock.unlock();
        }
    }

    @Override
    public void postExecute(EmbeddingParam embeddingParam) {
        long repoId = embeddingParam.getRepoId();
        // exists is true while the repository has any doc_manage entry whose file_status is not C,
        // so the repository becomes C only when every one of its files is C.
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info",
                new QFilter[]{new QFilter("id", "=", repoId)
                        .and(String.format("%s.%s", "doc_manage", "file_status"), "!=", "C")});
        if (noSuccess) {
            LOGGER.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", repoId));
        } else {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
            LOGGER.info(String.format("【知识库-Embedding】知识库:%s,完成 ", repoId));
        }
    }

    protected abstract void run(EmbeddingParam param);

    /**
     * Builds the lock that execute uses; fastMode is set before any tryLock call.
     */
    private static DLock getLock(String lockKey) {
        LOGGER.info(String.format("【GPT-知识库】-embadding任务, 锁Key：%s",lockKey));
        DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】分块任务锁", lockKey));
        lock.fastMode();
        return lock;
    }
}
