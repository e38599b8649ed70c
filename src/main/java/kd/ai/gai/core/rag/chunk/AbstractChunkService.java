/*
 * Runs one file's chunking job under a distributed lock keyed by tenant, account and file, and
 * moves the file's status row in the aidb tables as the job progresses. execute validates the
 * input, waits up to LOCK_WAIT_TIME for the lock, then calls preExecute, the subclass's run and
 * postExecute in that order. preExecute validates the configuration and file type and marks the
 * file B. postExecute marks it F and queues an embedding task for the configured model. An
 * exception in any step marks both the repository and the file D with a truncated trace message,
 * and the lock is released once acquired.
 */
package kd.ai.gai.core.rag.chunk;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 分块服务抽象类
 */
public abstract class AbstractChunkService implements IChunk {
    private static Log LOGGER = LogFactory.getLog(AbstractChunkService.class);
    /**
     * The wait bound passed to tryLock before the job gives up.
     */
    private static final long LOCK_WAIT_TIME = 3000L;
    private static final String LOCK_KEY_PER = "gai_chunk_";

    @Override
    public boolean preExecute(ChunkInput chunkInput) {
        LOGGER.info("【知识库-文件分块】，分块文件信息:{}", SerializationUtils.toJsonString(chunkInput));
        // Validation runs before the status update, so invalid input throws without the file being
        // marked B.
        checkData(chunkInput);
        long fileId = chunkInput.getFileId();
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"B", fileId});
        return true;
    }

    private void checkData(ChunkInput chunkInput) {
        if (null == chunkInput || chunkInput.getFileId() <= 0 || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }
        if (null == chunkInput.getRepoConfig()) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_EMBEDDING_ERR));
        }
        // The file type must equal one of the entries in Constant.RepoInfo.handle_file_type.
        if (!Arrays.asList(Constant.RepoInfo.handle_file_type).contains(chunkInput.getFileType())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR));
        }
    }

    @Override
    public void execute(ChunkInput chunkInput) {
        // These checks repeat here because the lock key needs a valid file id, while preExecute
        // runs only after the lock is held.
        if (null == chunkInput || chunkInput.getFileId() <= 0 || StringUtils.isEmpty(chunkInput.getFilePath())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_FILE_ERR));
        }
        // 加锁
        RequestContext rc = RequestContext.get();
        // Tenant code and account id are joined with no separator. Example: tenant t1, account a1
        // and file 42 give gai_chunk_t1a1_42.
        String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat(rc.getAccountId())
                .concat("_").concat(String.valueOf(chunkInput.getFileId()));
        LOGGER.info(String.format("【GPT-知识库】-文件分块任务, 锁Key：%s", lockKey));
        DLock lock = getLock(lockKey);
        // If the lock is not obtained within the wait, the method returns before the try block, so
        // no status changes and unlock is not called.
        if (!lock.tryLock(LOCK_WAIT_TIME)) {
            // 加锁失败
            LOGGER.info(String.format("【GPT-知识库】分块任务任务,获任务执行权失败，中断本次任务，知识库:%s, FileID: %s "
                    , chunkInput.getRepositoryId(), chunkInput.getFileId()));
            return;
        }
        try {
            // The order matters: postExecute queues embedding, so it must run only after run has
            // produced the chunks.
            preExecute(chunkInput);
            run(chunkInput);
            postExecute(chunkInput);
        } catch (Exception e) {
            LOGGER.error(String.format
                            ("【知识库-chunk】任务，异常 任务信息:%s", JSON.toJSONString(chunkInput))
                    , e);
            String logMsg = String.format("traceId: %s ,errorMsg:%s",
                    RequestContext.get().getTraceId(), e.getMessage());
            // Caps the message at 2000 characters before it is written to the flog column.
            logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;
            // 知识库状态置为异常
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", chunkInput.getRepositoryId()});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=?",
                    new Object[]{"D", logMsg, chunkInput.getFileId()});
        } finally {
            LOGGER.info(String.format("【GPT-知识库】-文件【%s】分块任务完成, 释放锁：%s", chunkInput.getFileId(), lockKey));
            lock.unlock();
        }
    }

    @Override
    public void postExecute(ChunkInput chunkInput) {
        long fileId = chunkInput.getFileId();
        long repoId = chunkInput.getRepositoryId();
        // preExecute has already rejected a null repoConfig, but a null chunk configuration inside
        // it would throw here and take the error path.
        LLM llm = chunkInput.getRepoConfig().getRepoChunkOperateConfig().getLlm();
        LOGGER.info(String.format("【知识库-chunk】准备加入 Embedding 任务，repoId:%s", repoId));
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=? where fentryid=?",
                new Object[]{"F", fileId});
        // Runs inside execute's try block, so if queuing fails the file is re-marked D even though
        // it was just set to F.
        RepoDispatchService.addEmbeddingTask(repoId, llm, fileId);
    }

    /**
     * Package-private hook that does the actual chunking; an exception thrown here skips
     * postExecute and sends execute to its error path.
     */
    abstract void run(ChunkInput chunkInput);

    private DLock getLock(String lockKey) {
        DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】分块任务锁", lockKey));
        lock.fastMode();
        return lock;
    }
}
