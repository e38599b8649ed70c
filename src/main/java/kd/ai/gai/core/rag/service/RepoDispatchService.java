/*
 * Dispatches chunking and embedding work for a knowledge repository onto two static thread pools
 * that all callers share. dispatchTask loads the repository record and builds one chunk
 * configuration from its chunk strategy and index method. It then picks an action from the
 * repository status and each file's status: queue a chunk task, delete old chunk rows and
 * re-chunk, re-queue embedding only, or leave the file alone. Chunk tasks run ChunkServiceImpl on
 * the chunk pool, and embedding tasks resolve an EmbeddingModel from the LLM and run the matching
 * service on the embedding pool. When a task cannot be queued, the aidb tables are updated to mark
 * the repository as D and the file as D or G, and the caller's RequestContext is handed to the
 * pool with every task.
 */
package kd.ai.gai.core.rag.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.llm.EmbeddingParam;
import kd.ai.gai.core.enuz.EmbeddingModel;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkIdentifierType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoPreIdentifierRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.RepoConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.chunk.ChunkServiceImpl;
import kd.ai.gai.core.rag.embedding.EmbeddingExeServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.ThreadPoolImpl;

public class RepoDispatchService {

    private static Log LOGGER = LogFactory.getLog(RepoDispatchService.class);

    private static final String CHUNK_POOL_NAME = "ai-gai-pool-repo-chunk";

    /**
     * 执行任务池-嵌入
     */
    private static final String EMBEDDING_POOL_NAME = "ai-gai-pool-repo-embedding";

    /**
     * 最大线程数
     */
    private static final int POOL_MAX_SIZE = 10;
    /**
     * 最小线程数
     */
    private static final int POOL_CORE_SIZE = 3;
    /**
     * 保持存活时间 | 分钟
     */
    private static final long KEEP_ALIVE_LIVE = 5;
    /**
     * 任务队列大小
     */
    private static final int MAX_FIX_QUEUESIZE = 1000000;


    /**
     * Both executors are built once, when the class loads, with identical sizing; only their
     * thread names differ.
     */
    private static ExecutorService CHUNK_ES = createFixedThreadPool(CHUNK_POOL_NAME);
    private static ExecutorService EMBEDDING_ES = createFixedThreadPool(EMBEDDING_POOL_NAME);

    /**
     * Adapts the executor to the platform ThreadPool so that execute can take a RequestContext;
     * the callback lambda ignores its Boolean argument.
     */
    private static ThreadPool REPO_CHUNK_POOL = new ThreadPoolImpl(CHUNK_ES, null, aBoolean -> {
    });

    private static ThreadPool REPO_EMBEDDING_POOL = new ThreadPoolImpl(EMBEDDING_ES, null, aBoolean -> {
    });

    private static ExecutorService createFixedThreadPool(String POOL_NAME) {
        // The queue holds up to 1,000,000 tasks. ThreadPoolExecutor only starts threads beyond the
        // 3 core threads once the queue is full, so up to that point at most 3 tasks of each kind
        // run at the same time.
        LinkedBlockingQueue queue = new LinkedBlockingQueue(MAX_FIX_QUEUESIZE);

        ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE, KEEP_ALIVE_LIVE, TimeUnit.MINUTES, queue, new ThreadFactory() {
            // Each pool gets its own counter, so thread names run ai-gai-pool-repo-chunk-1, -2 and
            // so on, and the embedding pool counts separately.
            private AtomicInteger atomicInteger = new AtomicInteger(0);

            public Thread newThread(Runnable r) {
                return new Thread(r, POOL_NAME + "-" + this.atomicInteger.incrementAndGet());
            }
        }, new WaitingRejectedHandler());


        // The ThreadLifeCycleManager wrapper, not the raw executor, is what gets returned and
        // later wrapped by ThreadPoolImpl.
        ExecutorService executorService = ThreadLifeCycleManager.wrapExecutorService(executor);
        return executorService;
    }

    /**
     * Written into flog for the file entries whose progress is reset after a redispatch.
     */
    private static final String run_msg = "running";

    /**
     * Returns false only when an exception escapes the dispatch logic. A repository that does not
     * exist loads as null, queues nothing and still returns true, and queueing failures inside
     * addChunkTask are handled there without changing this result.
     */
    public static boolean dispatchTask(long repoId) {
        LOGGER.info("【GPT-知识库】启动分块任务 ai-gai-pool-repo");
        try {
            DynamicObject repoInfo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            if (Objects.nonNull(repoInfo)){
                String repoStatus = repoInfo.getString("status");
                String indexMethod = repoInfo.getString("index_method");
                String strategy = repoInfo.getString("chunk_strategy");
                RepoChunkStrategy chunkStrategy = RepoChunkStrategy.parse(strategy);
                LLM llm = LLM.parse(indexMethod);

                //查询策略
                RepoChunkEmbeddingRule splitRule = RepoChunkEmbeddingRule.parse(llm, chunkStrategy);
                //不同「分块策略」,获得不同的分块执行配置

                RepoChunkOperateConfig repoChunkOperateConfig;
                // Only the identifier strategy reads the extra form fields; any other strategy
                // chunks with nothing but the split rule.
                if (chunkStrategy == RepoChunkStrategy.IDENTIFIER) {
                    repoChunkOperateConfig =identifierStrategyMethod(repoInfo, splitRule);
                } else {
                    repoChunkOperateConfig = new RepoChunkOperateConfig(splitRule);
                }
                DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
                // Switching on a null status string throws NullPointerException, which the outer
                // catch turns into a false return.
                switch (repoStatus) {
                    case "A": // A-新知识库 -全量文件加入执行队列
                        // For a new repository, every file entry is queued for chunking, whatever
                        // its own status; a null or empty collection queues nothing.
                        if (Objects.nonNull(docs) && docs.size() > 0) {
                            LOGGER.info("【GPT-知识库】新建库，repoId:{},加入执行任务:{}", repoId, docs.size());
                            //加入执行分块任务
                            docs.forEach(doc -> {
                                addChunkTask(repoId, repoChunkOperateConfig, doc);
                            });
                        }
                        break;
                    case "B": // B-任务运行中
                        LOGGER.info("【GPT-知识库】repoId:{},任务运行中", repoId);
                        break;
                    case "C": // C-已完成
                    case "D": { // D-失败
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s，重新分配任务", repoId));
                        // In this branch docs is iterated without a null check, so a null
                        // collection throws into the outer catch.
                        for (DynamicObject doc : docs) {
                            // The cast assumes the entry's primary key is a Long.
                            long fileId = (long) doc.getPkValue();
                            String fileStatus = doc.getString("file_status");

                            // File statuses not listed here, such as C or E, fall through with no
                            // action. A null status throws into the outer catch and stops the
                            // remaining files.
                            switch (fileStatus) {
                                case "A": // 未启动
                                    //加入执行分块任务
                                    addChunkTask(repoId, repoChunkOperateConfig, doc);
                                    break;
                                // Chunked or failed files are chunked again from the start: status
                                // goes back to A, their chunk rows are deleted, and a new chunk
                                // task is queued.
                                case "H": // 已分块
                                case "D": // 失败
                                    clearOldChunkAddNew(repoId, repoChunkOperateConfig, doc, fileId);
                                    break;
                                // Here only embedding is queued again, and the file's chunk rows
                                // are not deleted.
                                case "K": // 全文写入失败
                                case "G": // 嵌入失败
                                    excEmbeddingTask(repoId, llm, fileId);
                                    break;
                                case "I":
                                case "B": // 分块-运行中
                                case "F": // 嵌入中
                                    //任务执行中，不重新加入队列
                                    LOGGER.info(String.format("【GPT-知识库】repoId:%s,文件:%s,任务处于运行中，不加入执行任务队列", repoId, fileId));
                                    break;
                            }
                        }
                        // Runs once, after every file is handled. It matches rows by fid equal to
                        // repoId and by the statuses G, D and H as stored at this moment, which is
                        // after the per-file status updates above.
                        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set fprogress=?,flog=?  where fid=? and ffilestatus in (?,?,?)",
                                new Object[]{0.0F, run_msg, repoId, "G", "D", "H"});
                        break;
                    }
                    // An unknown status only logs, and the method still returns true.
                    default:
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s,数据状态未知：%s", repoId, repoStatus));
                }
                LOGGER.info("【GPT-知识库】启动分块任务-正在更新任务中 ai-gai-pool-repo");
            }
        } catch (Exception e) {
            // Covers load and parse failures and the KDBizException from identifierStrategyMethod;
            // nothing is queued for files not yet reached.
            LOGGER.error("【GPT-知识库】启动分块任务-任务启动失败 ai-gai-pool-repo 执行器，异常信息：{}", e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Builds the chunk config for the identifier strategy from the repository form fields.
     * Pre-processing rules are added in a fixed order: symbol replacement first, then URL removal.
     * Throws when identifiertype is neither 1 nor 2; dispatchTask then returns false.
     */
    private static RepoChunkOperateConfig identifierStrategyMethod(DynamicObject repoInfo, RepoChunkEmbeddingRule splitRule) {
        // The maximum chunk length is read for both identifier types and passed to either
        // constructor unchanged.
        int maxlength = repoInfo.getInt("chunk_maxlength");
        RepoChunkIdentifierType identifierType = null;
        String identifierContent = "";
        List<RepoChunkDataPreRule> preDataRule = new ArrayList<>();
        if (repoInfo.getBoolean("checkbox_replacesymbol")) {
            preDataRule.add(RepoChunkDataPreRule.REPLACE_CONTINUOUS);
        }
        if (repoInfo.getBoolean("checkbox_deleteurl")) {
            preDataRule.add(RepoChunkDataPreRule.DELETEURL);
        }
        int type = repoInfo.getInt("identifiertype");
        // Type 1 maps the preset combo value through RepoPreIdentifierRule to an identifier
        // string, then parses that string into the identifier type.
        if (type == 1) {
            String mark = repoInfo.getString("combo_presetidentifier");
            String identifier = RepoPreIdentifierRule.forVal(mark);
            identifierType = RepoChunkIdentifierType.parse(identifier);
            return new RepoChunkOperateConfig(splitRule, maxlength, identifierType, preDataRule);
        } else if (type == 2) {
            identifierContent = repoInfo.getString("text_customidentifier");
            identifierType = RepoChunkIdentifierType.CUSTOM;
            return new RepoChunkOperateConfig(splitRule, maxlength, identifierType, identifierContent, preDataRule);
        }
        throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_CHUNK_METHOD_ERR));
    }

    /**
     * The file is set to F before queueing, so a dispatch running at the same time treats it as in
     * progress. If queueing fails, addEmbeddingTask resets it to G.
     */
    private static void excEmbeddingTask(long repoId, LLM llm, long fileId) {
        //更改为嵌入中
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                new Object[]{"F", fileId});
        addEmbeddingTask(repoId, llm, fileId);
    }


    /**
     * The order matters: the status is reset to A and the old chunk rows are deleted before the
     * new task is queued, so the new chunk run does not find earlier rows for the file.
     */
    private static void clearOldChunkAddNew(long repoId, RepoChunkOperateConfig repoChunkOperateConfig, DynamicObject doc, long fileId) {
        //删除已存在分块数据，再加入分块任务
        //更改为未启动
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                new Object[]{"A", fileId});
        //删除已嵌入文本
        DB.update(DBRoute.of("aidb"), "delete t_gai_text_chunk where ffileid =?",
                new Object[]{fileId});
        addChunkTask(repoId, repoChunkOperateConfig, doc);
    }


    /**
     * Builds a per-file RepoConfig from the shared operate config and the file's source type. On
     * any failure it marks the repository D and the file D, then returns false; the callers in
     * this class ignore the return value.
     */
    private static boolean addChunkTask(long repoId, RepoChunkOperateConfig repoChunkOperateConfig, DynamicObject doc) {
        String filePath = doc.getString("file_path");
        String fileType = doc.getString("file_type");
        String fileSource = doc.getString("file_source");
        long fileId = (long) doc.getPkValue();
        try {
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId, fileId));
            // The source type depends on both the file source and the file type, so it is resolved
            // per file and not once per repository.
            RepoSourceType sourceType = RepoSourceType.parse(fileSource, fileType);
            RepoConfig repoConfig = new RepoConfig(repoChunkOperateConfig, sourceType);
            ChunkInput chunkInput = new ChunkInput(repoId, fileId, filePath, fileType, repoConfig);
            // Passes the caller's RequestContext along with the task.
            REPO_CHUNK_POOL.execute(new ChunkTask(chunkInput), RequestContext.get());

            LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId, fileId));
            return true;
        } catch (Exception e) {
            LOGGER.error("【知识库-分块】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                    new Object[]{"D", fileId});
            return false;
        }

    }


    /**
     * Same as addChunkTask, except that the config is built from the strategy string and LLM on
     * each call using only the split rule, so identifier length, type and pre-rules are never
     * applied.
     */
    private static boolean addChunkTaskByDB(long repoId, String strategy, LLM llm, DynamicObject doc) {
        String filePath = doc.getString("file_path");
        String fileType = doc.getString("file_type");
        String fileSource = doc.getString("file_source");
        long fileId = (long) doc.getPkValue();
        try {
            LOGGER.info(String.format("【GPT-知识库】加入分块任务-开始 repoId: %s,fileId:%s", repoId, fileId));
            RepoChunkStrategy chunkStrategy = RepoChunkStrategy.parse(strategy);
            RepoChunkEmbeddingRule repoChunkEmbeddingRule = RepoChunkEmbeddingRule.parse(llm, chunkStrategy);
            RepoSourceType sourceType = RepoSourceType.parse(fileSource, fileType);
            RepoChunkOperateConfig repoChunkOperateConfig = new RepoChunkOperateConfig(repoChunkEmbeddingRule);
            RepoConfig repoConfig = new RepoConfig(repoChunkOperateConfig, sourceType);
            ChunkInput chunkInput = new ChunkInput(repoId, fileId, filePath, fileType, repoConfig);
            REPO_CHUNK_POOL.execute(new ChunkTask(chunkInput), RequestContext.get());

            LOGGER.info(String.format("【GPT-知识库】加入分块任务-完成 repoId: %s,fileId:%s", repoId, fileId));
            return true;
        } catch (Exception e) {
            LOGGER.error("【知识库-分块】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                    new Object[]{"D", fileId});
            return false;
        }

    }

    /**
     * Holds an LLM and a repository id; its run resolves the embedding model for that LLM.
     */
    private static class DispatchEmbeddingByDBTask implements Runnable {

        private final LLM llm;
        private final long repoId;

        public DispatchEmbeddingByDBTask(LLM llm, long repoId) {
            this.llm = llm;
            this.repoId = repoId;
        }

        @Override
        public void run() {
            EmbeddingModel embedding = EmbeddingModel.parse(llm);
        }
    }


    /**
     * Queues one embedding task per file. On failure the file is marked G, so a later dispatchTask
     * on a C or D repository sends it back here through the K/G branch.
     */
    public static boolean addEmbeddingTask(long repoId, LLM llm, long fileId) {
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动任务 repoId:%s,fileId:%s", repoId, fileId));
            EmbeddingParam embeddingParam = new EmbeddingParam(repoId, fileId);
            REPO_EMBEDDING_POOL.execute(new EmbeddingTask(llm, embeddingParam), RequestContext.get());
            return true;
        } catch (Exception e) {
            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", repoId});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                    new Object[]{"G", fileId});
            return false;
        }

    }


    /**
     * Re-embeds a repository's files without chunking them again. A missing repository gives a
     * null repoInfo, and the resulting exception marks the repository D and returns false.
     */
    public static boolean addEmbeddingTaskByDB(long repoId, LLM llm) {
        try {
            LOGGER.info(String.format("【知识库-Embedding】启动DB向量化任务 repoId:%s", repoId));
             DynamicObject repoInfo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
            for (DynamicObject doc : docs) {
                long fileId = (long) doc.getPkValue();
                String fileStatus = doc.getString("file_status");

                switch (fileStatus) {
                    // A, B, D, G, H and K all go straight to embedding; statuses not listed are
                    // skipped.
                    case "A": // 未启动
                    case "B": // 分块-运行中
                    case "G": // 嵌入失败
                    case "D": // 失败
                    case "H": // 已分块
                    case "K": // 全文写入失败
                        // A failure for one file marks the repository D and that file G, then the
                        // loop moves on to the next file.
                        try {
                            excEmbeddingTask(repoId, llm, fileId);
                        } catch (Exception e) {
                            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
                            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                                    new Object[]{"D", repoId});
                            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?",
                                    new Object[]{"G", fileId});
                        }
                        break;
                    case "I":
                    case "F": // 嵌入中
                        //任务执行中，不重新加入队列
                        LOGGER.info(String.format("【GPT-知识库】repoId:%s,文件:%s,任务处于运行中，不加入执行任务队列", repoId, fileId));
                        break;
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("【知识库-Embedding】任务启动失败 {} 执行器，异常信息：{}", EMBEDDING_POOL_NAME, e.getMessage(), e);
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?",
                    new Object[]{"D", repoId});
            return false;
        }
    }

    /**
     * Runs one file's chunking on a chunk-pool thread with a ChunkServiceImpl created for that
     * run.
     */
    private static class ChunkTask implements Runnable {

        private final ChunkInput chunkInput;

        public ChunkTask(ChunkInput chunkInput) {
            this.chunkInput = chunkInput;
        }

        @Override
        public void run() {
            ChunkServiceImpl chunkService = new ChunkServiceImpl();
            chunkService.execute(chunkInput);
        }

    }

    /**
     * The model is parsed from the LLM only when the task runs, so a parse or service failure
     * happens on the worker thread and is not seen by addEmbeddingTask's catch.
     */
    private static class EmbeddingTask implements Runnable {

        private final LLM llm;

        private final EmbeddingParam embeddingParam;

        public EmbeddingTask(LLM llm, EmbeddingParam embeddingParam) {
            this.llm = llm;
            this.embeddingParam = embeddingParam;
        }

        @Override
        public void run() {
            EmbeddingModel embedding = EmbeddingModel.parse(llm);
            EmbeddingExeServiceFactory.getService(embedding).execute(embeddingParam);
        }
    }

}
