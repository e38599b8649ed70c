/*
 * Embeds one file's chunks by sending them to EmbeddingHandler in batches of the model's size and
 * storing the returned task id on each chunk. run first counts all chunks of the file, and a count
 * of zero marks the repository and the file as failed. Otherwise it loads the chunks in status A
 * or D; if there are none, it marks the file C with progress 1.0. Each batch is then submitted,
 * and a result code other than OK throws a KDBizException, which execute in the base class turns
 * into failure statuses.
 */
package kd.ai.gai.core.rag.embedding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.enuz.EmbeddingModel;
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
 * AI向量异步固定分发
 */
public class EmbeddingAsyncFixedBatchService  extends AbstractEmbeddingService {

    private static Log LOGGER = LogFactory.getLog(EmbeddingAsyncFixedBatchService.class);

    public EmbeddingAsyncFixedBatchService(EmbeddingModel embedding) {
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
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");
        String totalCountSql = sql.toString();
        // The count covers chunks in every status, so a file whose chunks are all finished reaches
        // the branch below and not the failure branch.
        int totalCount = DB.query(DBRoute.of("aidb"),totalCountSql,new Object[]{fileId},resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        if (totalCount > 0){
            //查询待处理的chunk信息
            DynamicObjectCollection chunks = QueryServiceHelper.query("gai_text_chunk", selectFields,
                    new QFilter[]{new QFilter("fileid", "=", fileId).and("status","in",new String[]{"A","D"})});
            // Reached when chunks exist but none is in A or D; the file entry gets status C,
            // progress 1.0 and the log "success".
            if (!Objects.nonNull(chunks) || chunks.size() <=0){
                // fileId不存在待处理chunk，判定为当前文件chunk处理完成
                LOGGER.info(String.format("【知识库-Embedding】Embedding，文件ID为:%s 块任务已完成，无需向量异步处理，repoId:%s",fileId,repoId));
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?  where fentryid=?",
                        new Object[]{"C",1.0f,"success",fileId});

                return;
            }
            int chunkSize = chunks.size();
            int batchSize = this.embedding.getBatchSize();
            // Ceiling division, used only in the progress log: 25 chunks with a batch size of 10
            // give 2 + 1 = 3 batches.
            int batchTotal = (chunkSize/batchSize)  + ((chunkSize%batchSize==0)?0:1);
            List<Long> chunkIds = new ArrayList<>(batchSize);
            List<String> contents = new ArrayList<>(batchSize);
            int count = 0;
            // i counts from 1, so i%batchSize==0 marks a full batch: with 25 chunks and size 10,
            // batches go out at i = 10 and 20, and the last 5 chunks go out at i = 25.
            for (int i=1;i <= chunkSize;i++){
                DynamicObject chunkInfo = chunks.get(i-1);
                if (Objects.nonNull(chunkInfo)){
                    long chunkId = chunkInfo.getLong("id");
                    // trim requires content_tag to be non-null for every chunk loaded.
                    String content = chunkInfo.getString("content_tag").trim();
                    contents.add(content);
                    chunkIds.add(chunkId);
                    if (i%batchSize==0 ||  i == chunkSize){
                        count++;
                        String process = String.format("批次：%s/%s",count,batchTotal);
                        LOGGER.info("【知识库-Embedding】开始异步任务，{} ,repoId:{},fileId:{}",process,repoId,fileId);

                        EmbeddingMessage message = new EmbeddingMessage();
                        message.setRepoId(repoId);
                        message.setFileId(fileId);
                        message.setLlm(embedding.getLlm());
                        message.setChunkIds(chunkIds);
                        message.setChunks(contents);
                        Result2User result = EmbeddingHandler.process(message);
                        String code = result.getCode();
                        // Any code other than OK throws at once; batches sent before this keep the
                        // task ids they were given.
                        if (!GaiErrorCode.OK.getCode().equals(code)){
                            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_EMBEDDING_ASYN_ERR,result.getErrMsg()));
                        }
                        String taskId = result.getTaskId();
                        // Every chunk in this batch is tagged with the task id returned for it
                        // before the lists are reused.
                        this.chunkBindingAiccTask(chunkIds,taskId);
                        LOGGER.info("【知识库-Embedding】异步调用embedding成功 repoId:{},taskId:{},chunkMilvesListSize:{}",repoId,taskId, chunkIds.size());
                        // Clearing both lists makes the next batch start empty while chunkIds and
                        // contents stay aligned by index.
                        chunkIds.clear();
                        contents.clear();
                    }
                }
            }
        }else{
            // 如果返回chunk信息为空，当前embedding任务结束，并将文档状态更新为失败
            String errMsg = String.format("【知识库-Embedding】chunk信息为空，任务失败，请检查文件中内容格式是否正确，repoId:%s，fileId:%s ", repoId, fileId);
            LOGGER.error(errMsg);

            // The same 2000-character cap as in the base class applies to the stored log.
            String logMsg = String.format("traceId: %s ,errorMsg:%s", RequestContext.get().getTraceId(), errMsg);
            logMsg = (logMsg.length() > 2000) ? logMsg.substring(0, 2000) : logMsg;
            DB.update(DBRoute.of("aidb"),"update t_gai_repo_info set fstatus=? where fid = ?",new Object[]{"D",repoId});
            // After the next update, the file entry ends at status G with the trace log.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                    new Object[]{"D", fileId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?  where fentryid=?",
                    new Object[]{"G",logMsg, fileId});
        }
    }

    /**
     * Sets ftaskid on all the given chunk rows in one statement: three ids give "in (?,?,?)" with
     * params {taskId, id1, id2, id3}.
     */
    private void chunkBindingAiccTask(List<Long> chunkIds, String taskId) {
        StringBuilder sql = new StringBuilder();
        sql.append("update t_gai_text_chunk set ftaskid=? ");
        sql.append("where fid in (");
        sql.append(String.join(",", Collections.nCopies(chunkIds.size(), "?")));
        sql.append(')');

        Object[] params = new Object[chunkIds.size() + 1]; // +1 for taskId
        params[0] = taskId; 
        for (int i = 0; i < chunkIds.size(); i++) {
            params[i + 1] = chunkIds.get(i); 
        }
        DB.update(DBRoute.of("aidb"), sql.toString(), params);
    }


}
