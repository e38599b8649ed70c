/*
 * Finishes an asynchronous embedding round trip for a knowledge-base file. process submits the
 * embedding request and caches the message, without chunk text, under the returned taskId.
 * callback later reads that cached message back by the same taskId and turns the returned vectors
 * into Chunks. It writes them to the vector store, marks the chunk rows as done and updates the
 * document status while holding a per-file distributed lock. Any failure in callback goes to
 * embeddingErrUpdate, which marks the repository, chunks and file as failed.
 */
package kd.ai.gai.core.engine.handler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Embedding处理器
 */
public class EmbeddingHandler {


    private static final Log logger = LogFactory.getLog(EmbeddingHandler.class);
    /**
     * Wait passed to tryLock before callback gives up on updating the document status: 10 * 1000 =
     * 10000.
     */
    private static final long LOCK_WAIT_TIME = 10 * 1000;
    /**
     * Prefix of the per-file lock key, so callbacks for different batches of the same file update
     * the document status one at a time.
     */
    private static final String LOCK_KEY_PER = "gai_embedding_call_";


    /**
     * 回调方法
     *
     * @param result 返回参数
     */
    public static void callback(Result2User result) {
        String taskId = result.getTaskId();
        try {
            // A non-OK result code skips all vector work and goes straight to the failure marking.
            if (!Errors.OK.getCode().equals(result.getCode())) {
                //异步调用结果异常
                embeddingErrUpdate(result, "【知识库-Embedding】异步调用结果异常");
                return;
            }

            IAppCache taskCache = EngineCache.getAppCache(taskId);
            // The key must match the one written in process ("EbTask" + taskId), or the cached
            // message is not found.
            String llmParsedMessageString = taskCache.get("EbTask" + taskId, String.class);
            logger.info("【知识库-Embedding】embedding异步调用回调缓存获取，taskId({}),content：{}", taskId, llmParsedMessageString);
            // With no cached message the callback returns quietly: nothing is written and no
            // status, success or failure, is changed.
            if (StringUtils.isEmpty(llmParsedMessageString)) {
                return;
            }
            EmbeddingMessage llmParsedMessage = JsonUtil.fromJson(llmParsedMessageString, EmbeddingMessage.class);

            long repoId = llmParsedMessage.getRepoId();
            long fileId = llmParsedMessage.getFileId();

            RepoVO repoInfo = RepoService.queryRepoMainInfo(repoId);
            // The repository's own metric type picks both the result parser and the vector store,
            // while process always submits with L2.
            VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();

            EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(llmParsedMessage.getLlm(),vectorMetricType);
            Result4Embedding result4Embedding = embeddingService.resultParse(result);


            llmParsedMessage.setVectors(result4Embedding.getVectorList());
            List<Chunk> ChunkMilvesList;
            List<Long> chunkIds = llmParsedMessage.getChunkIds();
            List<List<Float>> vectors = llmParsedMessage.getVectors();


            ChunkMilvesList = new ArrayList<>(chunkIds.size());
            // Vectors are paired with chunk ids by position, so the parsed vector list must be in
            // chunkIds order and hold at least one vector per id, or get(i) throws and the batch
            // is marked failed.
            for (int i = 0; i < chunkIds.size(); i++) {
                Chunk chunk = new Chunk(chunkIds.get(i), repoId, vectors.get(i));
                ChunkMilvesList.add(chunk);
            }

            //写入向量库

            if (MilvusService.enableVDB()) {
                logger.debug("【知识库-Embedding】向量数据,BOS-VDB模式 任务批次:{} ,大小:{} ,开始写入", taskId, chunkIds.size());
                VDBServiceManager.getStore(llmParsedMessage.getLlm(),vectorMetricType).bachInsert(ChunkMilvesList);
            } else {
                logger.debug("【知识库-Embedding】向量数据,任务批次:{} ,大小:{} ,开始写入", taskId, chunkIds.size());
                MilvusService.getExecutor(llmParsedMessage.getLlm(),vectorMetricType).bachInsert(ChunkMilvesList);
            }
            // 更新分段表状态
            StringBuilder sql = new StringBuilder();
            sql.append("update t_gai_text_chunk set fstatus = ? ");
            sql.append("where fid in (");
            // One placeholder per chunk; for ids 11, 12, 13 this yields "in (?,?,?)", and params
            // becomes ["C", 11, 12, 13], with the status first to match the SQL order.
            sql.append(String.join(",", Collections.nCopies(ChunkMilvesList.size(), "?")));
            sql.append(')');
            Object[] params = new Object[chunkIds.size() + 1];
            params[0] = "C";
            for (int i = 0; i < chunkIds.size(); i++) {
                params[i + 1] = chunkIds.get(i);
            }
            DB.update(DBRoute.of("aidb"), sql.toString(), params);


            logger.info("【知识库-Embedding】向量数据,任务批次:{} 写入成功", taskId);

            RequestContext rc = RequestContext.get();
            // Key built from tenant, account and file, e.g. tenant t1, account a1, file 42 gives
            // "gai_embedding_call_t1_a1_42".
            String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId()).concat("_").concat(String.valueOf(fileId));
            logger.info(String.format("【GPT-知识库】-文件embedding异步回调任务, 锁Key：%s", lockKey));

            DLock lock = getLock(lockKey);
            // On timeout the vectors and chunk statuses are already written, but the document
            // status is left unchanged and nothing is marked failed.
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                logger.error(String.format("【知识库-Embedding】embedding异步回调任务,获任务更新权超时，中断本次任务，知识库:%s, FileID: %s ", repoId, fileId));
                return;
            }

            try {
                // Runs under the per-file lock so concurrent batch callbacks for the same file do
                // not overlap when updating the document status.
                RepoService.updateRepoDocStatus(llmParsedMessage.getLlm(), repoId, fileId);
            } catch (Exception e) {
                throw e;
            } finally {
                logger.info("【知识库-Embedding】embedding异步回调任务,文件:【{}】，任务批次：【{}】完成, 释放锁：{}", fileId, taskId, lockKey);
                // Unlocking in finally releases the lock even when the status update throws.
                lock.unlock();
            }
        } catch (Exception e) {
            // 记录日志
            String errMsg = "【知识库-Embedding】callback异常" + e.getMessage();
            logger.error(errMsg, e);
            // Every exception above, including a rethrown status-update error, ends here and marks
            // the work as failed.
            embeddingErrUpdate(result, errMsg);
        }
    }


    /**
     * Marks an embedding task as failed: it finds the repository and file through any chunk row
     * carrying the taskId, sets the repository and that task's chunks to "D", and sets the file
     * entry to "G".
     */
    private static void embeddingErrUpdate(Result2User result, String exeMsg) {
        String taskId = result.getTaskId();
        // If no chunk row has this taskId, infoVo is null and the following getLong calls throw
        // out of this method.
        DynamicObject infoVo = QueryServiceHelper.queryOne("gai_text_chunk", String.join(",", "repoid", "fileid"),
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        long repoId = infoVo.getLong("repoid");
        long fileId = infoVo.getLong("fileid");

        String resultToJson = SerializationUtils.toJsonString(result);
        String logMsg = String.format("traceId: %s ,errMsg:%s - %s", RequestContext.get().getTraceId(), exeMsg, resultToJson);
        // The stored log is capped at 2000 characters; a 2500-character message keeps only its
        // first 2000.
        logMsg = logMsg.length() > 2000 ? logMsg.substring(0, 2000) : logMsg;

        logger.error("【知识库-Embedding】模型AICC回调,异常: {}, repoId:{},fileId:{},结果:{}", exeMsg, repoId, fileId, resultToJson);
        // 修改状态为失败
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", "D", new Timestamp(System.currentTimeMillis()), repoId);
        // 更新分段状态为失败
        DB.update(DBRoute.of("aidb"), "update t_gai_text_chunk set fstatus=?  where ftaskid =? ", "D", taskId);
        //文件状态
        DB.update(
                DBRoute.of("aidb"),
                "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fentryid=? and ffilestatus not in (?,?,?)",
                "G", logMsg, fileId, "D", "G", "H"
        );
    }

    /**
     * @param message embedding消息体
     * @return Result2User
     * @see Result2User
     */
    public static Result2User process(EmbeddingMessage message) {
        // Submission always uses the L2 executor; the repository's metric is applied only when the
        // result is parsed in callback.
        EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(message.getLlm(),VectorMetricType.L2);
        Result2User result2User = embeddingService.embeddingAsync(message);
        String taskId = result2User.getTaskId();
        // The taskId is set before caching so the cached message carries it, and the chunk text is
        // dropped to keep the cache entry small.
        message.setTaskId(taskId);
        message.setChunks(null);

        IAppCache taskCache = EngineCache.getAppCache(taskId);

        // 缓存消息（不含分段文本），供回调时按taskId取回
        taskCache.put("EbTask" + taskId, JsonUtil.messageToJson(message));
        logger.info("【知识库-Embedding】异步调用回调缓存，taskId({}),content：{}", taskId, JsonUtil.messageToJson(message));

        return result2User;
    }

    /**
     * 获取分布式锁
     *
     * @param lockKey 锁key
     * @return 分布式锁
     */
    private static DLock getLock(String lockKey) {
        logger.info(String.format("【GPT-知识库】- embedding异步回调任务, 锁Key：%s", lockKey));
        DLock lock = DLock.create(lockKey, String.format("锁:%s,【GPT-知识库】embedding异步回调任务锁", lockKey));
        // fastMode is set on every lock created here before it is returned to the caller.
        lock.fastMode();

        return lock;
    }



}
