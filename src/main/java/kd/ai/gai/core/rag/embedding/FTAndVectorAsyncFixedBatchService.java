/*
 * Splits a file's text chunks into fixed-size batches. For each batch it can first write the
 * chunks to the full-text index, then sends them for asynchronous embedding and saves the returned
 * task id on each chunk. run reads the repo's isfulltext flag and the file's chunk rows, then
 * fills three reusable lists with chunk ids, trimmed contents and full-text records. At each batch
 * boundary it flushes them through sendEmbeddingMsg, which calls EmbeddingHandler and then
 * chunkBindingAiccTask. In the empty and failure cases, the file and repo status columns in the
 * aidb database are updated directly.
 */
package kd.ai.gai.core.rag.embedding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 分批发送服务
 */
public class FTAndVectorAsyncFixedBatchService extends AbstractEmbeddingService {
    private static Log LOGGER = LogFactory.getLog(FTAndVectorAsyncFixedBatchService.class);

    private final static String repo_select_field = String.join(",",
            "id", "isfulltext", "number", "name", "useorg", "repo_source", "desc", "status", "index_method", "type", "modifytime");

    /**
     * The model held by the base class supplies both the batch size used by run and the LLM placed
     * on each embedding message.
     */
    public FTAndVectorAsyncFixedBatchService(EmbeddingModel embedding) {
        super(embedding);
    }

    @Override
    protected String desc() {
        return "Embedding异步任务,批量分发服务";
    }

    @Override
    protected void run(EmbeddingParam param) {
        long fileId = param.getFileId();
        long repoId = param.getRepoId();

        // The queryOne result is used without a null check, so run requires the repo row to exist.
        DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", "isfulltext", new QFilter[]{new QFilter("id", "=", repoId)});
        boolean isfulltext = repoObj.getBoolean("isfulltext");

        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");
        String totalCountSql = sql.toString();
        // Counts every chunk row of the file whatever its status; the handler calls next() once
        // and reads the single count(1) value.
        int totalCount = DB.query(DBRoute.of("aidb"), totalCountSql, new Object[]{fileId}, (ResultSet resultSet) -> {
            resultSet.next();
            return resultSet.getInt(1);
        });


        // A positive count with no rows in status A or D means the chunks exist but none are
        // pending, which leads to the completion branch below rather than the failure branch.
        if (totalCount > 0) {
            DynamicObjectCollection chunks = QueryServiceHelper.query(
                    "gai_text_chunk",
                    "id,repoid,status,fileid,pageid,taskid,order,content_tag",
                    new QFilter[]{new QFilter("fileid", "=", fileId).and("status", "in", new String[]{"A", "D"})});

            if (Objects.nonNull(chunks) && chunks.size() > 0) {
                int chunkSize = chunks.size();
                int batchSize = embedding.getBatchSize();
                // Ceiling division for the progress label: 25 chunks with a batch size of 10 give
                // 2 + 1 = 3 batches, flushed at i = 10, 20 and 25.
                int batchTotal = chunkSize / batchSize + (chunkSize % batchSize == 0 ? 0 : 1);

                // These lists are reused across batches and cleared after each flush, so each
                // flush carries only the chunks added since the previous boundary.
                List<Long> chunkIds = new ArrayList<>(batchSize);
                List<String> contents = new ArrayList<>(batchSize);
                List<RepoFulltextData> ftdatas = new ArrayList<>(batchSize);

                int count = 0;
                // i is 1-based so that i % batchSize == 0 marks the end of a full batch, while the
                // i == chunkSize test flushes the shorter final batch.
                for (int i = 1; i <= chunkSize; i++) {
                    DynamicObject chunkInfo = (DynamicObject) chunks.get(i - 1);
                    if (Objects.nonNull(chunkInfo)) {
                        long chunkId = chunkInfo.getLong("id");
                        // The same trimmed text goes into both the embedding request and the
                        // full-text record.
                        String content = chunkInfo.getString("content_tag").trim();
                        contents.add(content);
                        chunkIds.add(chunkId);

                        // build - fulltext data
                        ftdatas.add(new RepoFulltextData(repoId, fileId, chunkId, content));

                        if (i % batchSize == 0 || (i == chunkSize)) {
                            count++;
                            // Produces a label such as 批次：2/3, which is written to the logs here
                            // and in sendEmbeddingMsg.
                            String process = String.format("批次：%s/%s", count, batchTotal);

                            // With full-text on, the full-text write must succeed before the batch
                            // is embedded. On failure that batch is not embedded, the file gets
                            // status K (full text failed), the repo D, and later batches still run.
                            if (isfulltext) {
                                LOGGER.info("【知识库-Embedding】开始异步任务- ES写入开始，{} ,repoId:{},fileId:{},size:{}", process, repoId, fileId, ftdatas.size());
                                boolean batchSaveFT = RepoFulltextService.getInstance().batchSave(ftdatas);
                                // Full-text records are dropped right after the save attempt,
                                // whether or not it succeeded, so a failed batch is not retried
                                // with the next one.
                                ftdatas.clear();
                                LOGGER.info("【知识库-Embedding】开始异步任务-ES写入完成，执行状态：{} ,repoId:{},fileId:{}", batchSaveFT, repoId, fileId);
                                if (batchSaveFT) {
                                    sendEmbeddingMsg(fileId, repoId, chunkIds, contents, process);
                                }else {
                                    String errMsg = String.format("【知识库-Embedding】ES服务异常，写入数据失败，repoId:%s，文件ID为:%s ", repoId, fileId);
                                    LOGGER.error(errMsg);
                                    // The stored log carries the request's trace id so the status
                                    // row can be matched to these log lines.
                                    String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), errMsg);
                                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?", new Object[]{"K", logMsg, fileId});
                                }
                            }else {
                                LOGGER.info("【知识库-Embedding】开始异步任务-未开启全文检索，执行向量写入，repoId:{},fileId:{}", repoId, fileId);
                                sendEmbeddingMsg(fileId, repoId, chunkIds, contents, process);
                            }

                            // Cleared in both branches, so the ids and contents of a batch whose
                            // full-text write failed are discarded rather than carried into the
                            // next batch.
                            chunkIds.clear();
                            contents.clear();
                        }
                    }
                }
            } else {
                LOGGER.info(String.format("【知识库-Embedding】Embedding，文件ID为:%s 块任务已完成，无需向量异步处理，repoId:%s", fileId, repoId));
                // Completion case: the file is set to C with progress 1.0 and log text success,
                // and no embedding is sent.
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?", new Object[]{"C", 1.0f, "success", fileId});
            }
        } else {
            // 无chunk数据，任务失败，更新知识库与文件状态并记录原因
            String errMsg = String.format("【知识库-Embedding】chunk信息为空，任务失败，请检查文件中内容格式是否正确，repoId:%s，fileId:%s ", repoId, fileId);
            LOGGER.error(errMsg);
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), errMsg);
            // The log text is capped at 2000 characters before it is stored in flog.
            logMsg = logMsg.length() > 2000? logMsg.substring(0, 2000) : logMsg;
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",new Object[]{"D", repoId});
            // The file gets status G here, distinct from the K used for a full-text write failure.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?", new Object[]{"G", logMsg, fileId});
        }
    }


    /**
     * Sends one batch to EmbeddingHandler.process and binds the returned task id to that batch's
     * chunks. A non-OK result code throws KDBizException, which propagates out of run's loop.
     * Later batches are then not sent, and the failed batch's chunks are not updated.
     */
    private void sendEmbeddingMsg(long fileId, long repoId, List<Long> chunkIds, List<String> contents, String process) {
        LOGGER.info("【知识库-Embedding】开始异步任务-vactor 开始，{} ,repoId:{},fileId:{}", process, repoId, fileId);
        EmbeddingMessage message = new EmbeddingMessage();
        message.setRepoId(repoId);
        message.setFileId(fileId);
        message.setLlm(embedding.getLlm());
        message.setChunkIds(chunkIds);
        message.setChunks(contents);

        Result2User result = EmbeddingHandler.process(message);
        String code = result.getCode();
        if (!GaiErrorCode.OK.getCode().equals(code)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_EMBEDDING_ASYN_ERR, result.getErrMsg()));
        }

        String taskId = result.getTaskId();
        // 异步任务与chunk的绑定
        chunkBindingAiccTask(chunkIds, taskId);

        LOGGER.info("【知识库-Embedding】异步调用-vactor成功 repoId:{},taskId:{},chunkMilvesListSize:{}", repoId, taskId, chunkIds.size());
    }

    /**
     * Writes taskId into ftaskid for all given chunk ids with one UPDATE. For three ids the SQL
     * ends in where fid in (?,?,?) and params is [taskId, id1, id2, id3]. taskId takes slot 0
     * because it binds the first placeholder. From run the list is never empty, since a chunk is
     * added before each flush.
     */
    private void chunkBindingAiccTask(List<Long> chunkIds, String taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append("update t_gai_text_chunk set ftaskid=? ");
        sql.append("where fid in (");
        sql.append(String.join(",", Collections.nCopies(chunkIds.size(), "?")));
        sql.append(')');

        Object[] params = new Object[chunkIds.size() + 1];
        params[0] = taskId;
        for (int j = 0; j < chunkIds.size(); j++) {
            params[j + 1] = chunkIds.get(j);
        }
        DB.update(DBRoute.of("aidb"), sql.toString(), params);
    }
}
