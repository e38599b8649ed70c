/*
 * Builds text repositories through RagHelper with full-text indexing enabled, waits for the
 * asynchronous build by polling its status, and checks that the chunk table, the vector store and
 * the full-text index hold the same chunk ids at each step. One test runs the whole lifecycle
 * under each vector store type, chosen by a system property; another deletes a repository's only
 * file, one feeds a broken PDF, and one runs a stored flow whose Repo node retrieves from the
 * repository. The REPO_CONFIG reranker is set for the class and put back afterwards, because
 * hybrid search needs one.
 */
package kd.ai.gai.core.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.util.FlowUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A file repository is built through RagHelper (parse, chunk, async embedding into the vector store,
 * full-text index), searched in each mode behind the licence check of RagService.search, a file added and deleted,
 * deleted, and used by a flow.
 */
class RepoLifecycleTest {

    /**
     * create passes this model's number and the cosine metric, so vectorIds looks in the same
     * store the build wrote to.
     */
    private static final LLM MODEL = LLM.BAIDU_EMBEDDING_V1;
    private static final VectorMetricType METRIC = VectorMetricType.COSINE;
    /** About 800 characters in three paragraphs, cut into chunks of at most 300; only the first paragraph names
     *  报销 and 发票, all of them 公司. */
    private static final String TEXT = "公司报销制度：差旅费用须在出差结束后十五天内提交报销单，并附上发票原件和行程单。住宿标准为每晚五百元以内，"
            + "超出部分由员工自行承担。市内交通优先乘坐公共交通，确需乘坐出租车的需在报销单中写明事由。"
            + "报销单由部门经理审批后交财务部复核，复核通过后十个工作日内付款，发票丢失的报销不予受理。"
            + "预借的差旅备用金应当在报销时一并冲账，出差中产生的招待费用需事先取得总经理书面同意后才能列支。\n\n\n"
            + "公司考勤制度：每天上午九点上班，下午六点下班，中午休息一个小时。员工上下班需要在门禁系统打卡，"
            + "忘记打卡的应当在当天提交补卡申请并由直属主管确认。迟到超过三十分钟记为旷工半天，一个月内累计迟到三次的取消当月全勤奖。"
            + "因公外出不能打卡的，需要提前在系统中登记外出事由和时间，回到公司后及时销假。"
            + "每月五日前人力资源部核对上月考勤记录，有异议的员工应当在三个工作日内提出复核，逾期视为确认。"
            + "节假日值班安排由各部门在假期前一周确定，值班人员可以在假期结束后一个月内调休。\n\n\n"
            + "公司设备制度：公司为员工配发笔记本电脑，电脑必须启用全盘加密，离开座位时必须锁屏。设备遗失应当在二十四小时内报告"
            + "信息技术部，并配合完成远程擦除。员工离职时须归还全部设备，设备损坏的按折旧后的价值赔偿。"
            + "未经批准不得在电脑上安装来路不明的软件，也不得把公司数据拷贝到个人存储设备。"
            + "信息技术部每季度抽查一次设备的加密和补丁状态，检查不合格的电脑将被暂停接入公司网络直到整改完成。";
    /**
     * Its words 报销 and 发票 appear only in the first paragraph, so every search mode must rank that
     * chunk first.
     */
    private static final String QUERY = "出差报销要附发票吗";
    /** A file added to the built repository and deleted again. */
    private static final String ROOMS = "公司会议室须提前一天在行政系统中预订，使用后须擦净白板并关闭投影仪。";

    /**
     * Hold the existing REPO_CONFIG row's id and reranker; configId stays null when the row is
     * created here, which tells restoreReranker to delete it.
     */
    private static Long configId;
    private static String oldReranker;

    /** Hybrid search needs a reranker in the repository configuration (REPO_CONFIG); the old one is put back after. */
    @BeforeAll
    static void useReranker() {
        DynamicObject row = QueryServiceHelper.queryOne("gai_repo_config", "id,reranker",
                new QFilter[]{new QFilter("number", "=", "REPO_CONFIG")});
        if (row == null) {
            DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("gai_repo_config");
            cfg.set("number", "REPO_CONFIG");
            cfg.set("reranker", "BAIDU_RERANK");
            SaveServiceHelper.save(new DynamicObject[]{cfg});
        } else {
            configId = row.getLong("id");
            oldReranker = row.getString("reranker");
            // An existing row is changed by direct SQL on the aidb route, through the freranker
            // and fid columns, rather than through a save.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_config set freranker=? where fid=?", new Object[]{"BAIDU_RERANK", configId});
        }
    }

    @AfterAll
    static void restoreReranker() {
        // A row created by useReranker is deleted; an existing one gets its old reranker back,
        // even when that was null.
        if (configId == null) {
            DeleteServiceHelper.delete("gai_repo_config", new QFilter[]{new QFilter("number", "=", "REPO_CONFIG")});
        } else {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_config set freranker=? where fid=?", new Object[]{oldReranker, configId});
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"gai-vdb", "bos-vdb"})
    void aTextRepoIsBuiltFoundInEachModeAndDeletedFromEveryStore(String vdbType) throws Exception {
        // The previous value is kept so the finally block can restore or clear it for later tests.
        String old = System.getProperty(MilvusService.VDB_TYPE_KEY);
        System.setProperty(MilvusService.VDB_TYPE_KEY, vdbType);
        try {
            long repoId = create("handbook.txt", "text", TEXT.getBytes(StandardCharsets.UTF_8));
            // waitForEnd also stops on D, so a failed build fails this check at once instead of
            // after 30 s.
            assertEquals("C", waitForEnd(repoId).getStatus());
            List<GaiRepoFileData> files = RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId);
            assertEquals("C", files.get(0).getStatus());

            Set<Long> chunkIds = chunkIds(repoId);
            // About 800 characters cut into chunks of at most 300 give at least three chunks.
            assertTrue(chunkIds.size() >= 3, "chunks of at most 300 characters");
            List<Long> repoIds = Collections.singletonList(repoId);
            // Both helpers search for 公司, which every chunk holds, with a limit of 100, so they
            // return every chunk of the repository.
            assertEquals(chunkIds, vectorIds(repoIds), "every chunk has its vector");
            assertEquals(chunkIds, fullTextIds(repoIds), "every chunk is in the full-text index");

            // the licensed entry refuses (no licence here); the searches it runs after its check:
            GaiRagSearchParams licensed = new GaiRagSearchParams();
            licensed.setRepoIds(repoIds);
            licensed.setInput(QUERY);
            licensed.setTopK(3);
            // Without a licence search throws code ai.gai.20007 before searching, so the three
            // modes are then called directly.
            KDBizException refused = assertThrows(KDBizException.class, () -> RagService.search(RepoServiceCallType.MSERVICE, licensed));
            assertEquals("ai.gai.20007", refused.getErrorCode().getCode());
            List<List<GaiRepoSearchData>> modes = Arrays.asList(
                    RagService.vectorSearch(repoIds, QUERY, 3, 0f),
                    RagService.keywordSearch(repoIds, QUERY, 3, 0f),
                    RagService.hybridSearch(repoIds, QUERY, 3, 0f));
            // In each mode the top hit holds both 报销 and 发票, the next hit, if any, lacks 发票, and
            // the top hit reports its file, the source doc and the UTF-8 byte size of TEXT.
            for (List<GaiRepoSearchData> hits : modes) {
                GaiRepoSearchData first = hits.get(0);
                assertTrue(first.getChunk().contains("报销") && first.getChunk().contains("发票"), first.getChunk());
                assertTrue(hits.size() == 1 || !hits.get(1).getChunk().contains("发票"), "one chunk holds the words");
                assertEquals(files.get(0).getFileId(), first.getFileId());
                assertEquals("doc", first.getSource());
                assertEquals(Long.valueOf(TEXT.getBytes(StandardCharsets.UTF_8).length), first.getFileSize());
            }
            // Only the vector results are checked for descending similarity.
            for (int i = 1; i < modes.get(0).size(); i++) {
                assertTrue(modes.get(0).get(i - 1).getSimilarity() >= modes.get(0).get(i).getSimilarity(), "best first");
            }

            // a file added to the built repository is chunked, embedded and indexed; deleting it takes all that away
            GaiRepoAddFileParams add = new GaiRepoAddFileParams();
            add.setRepoId(repoId);
            add.setFileInfos(Collections.singletonList(upload("rooms.txt", "text", ROOMS.getBytes(StandardCharsets.UTF_8))));
            // Adding starts the same asynchronous build, so the repository status is polled again.
            assertTrue(RagHelper.addRepoFiles(RepoServiceCallType.MSERVICE, add));
            assertEquals("C", waitForEnd(repoId).getStatus());
            GaiRepoFileData added = RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).stream()
                    .filter(f -> "rooms.txt".equals(f.getName())).findFirst().get();
            assertEquals("C", added.getStatus());
            Set<Long> withAdded = chunkIds(repoId);
            assertTrue(withAdded.size() > chunkIds.size());
            assertEquals(withAdded, vectorIds(repoIds));
            assertEquals(withAdded, fullTextIds(repoIds));
            // 会议室预订 appears only in ROOMS, so the keyword hit must come from the added file.
            assertEquals(added.getFileId(), RagService.keywordSearch(repoIds, "会议室预订", 3, 0f).get(0).getFileId());
            GaiRepoDelFileParams del = new GaiRepoDelFileParams();
            del.setRepoId(repoId);
            del.setFileIds(new long[]{added.getFileId()});
            assertTrue(RagHelper.deleteRepoFiles(RepoServiceCallType.MSERVICE, del));
            // After the delete the repository lists one file, and its chunk, vector and full-text
            // ids are back to the original set.
            assertEquals(1, RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).size());
            assertEquals(chunkIds, chunkIds(repoId));
            assertEquals(chunkIds, vectorIds(repoIds));
            assertEquals(chunkIds, fullTextIds(repoIds));
            assertTrue(RagService.keywordSearch(repoIds, "会议室预订", 3, 0f).isEmpty());

            // Deleting the repository empties all three stores.
            assertTrue(RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId));
            assertTrue(chunkIds(repoId).isEmpty());
            assertTrue(vectorIds(repoIds).isEmpty());
            assertTrue(fullTextIds(repoIds).isEmpty());
        } finally {
            // Runs even when an assertion failed, so the other vdb type and later tests see the
            // original setting.
            if (old == null) {
                System.clearProperty(MilvusService.VDB_TYPE_KEY);
            } else {
                System.setProperty(MilvusService.VDB_TYPE_KEY, old);
            }
        }
    }

    @Test
    void aRepositoryWhoseFilesAreAllDeletedListsNoFile() throws Exception {
        long repoId = create("only.txt", "text", TEXT.getBytes(StandardCharsets.UTF_8));
        assertEquals("C", waitForEnd(repoId).getStatus());
        GaiRepoDelFileParams del = new GaiRepoDelFileParams();
        del.setRepoId(repoId);
        del.setFileIds(new long[]{RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).get(0).getFileId()});
        assertTrue(RagHelper.deleteRepoFiles(RepoServiceCallType.MSERVICE, del));
        // Deleting the only file leaves an empty list rather than an error.
        assertTrue(RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).isEmpty());
    }

    @Test
    void aFileThatCannotBeParsedEndsFailed() throws Exception {
        long repoId = create("broken.pdf", "pdf", "this is no pdf".getBytes(StandardCharsets.UTF_8));
        // The file's status is asserted: a chunk task that fails at once can end before createRepo sets the
        // repository to "B" after dispatching, which then overwrites the repository's "D".
        long end = System.currentTimeMillis() + 30_000L;
        GaiRepoFileData file = RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).get(0);
        // Polls the file until it reaches D, for at most 30 s.
        while (!"D".equals(file.getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            file = RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId).get(0);
        }
        assertEquals("D", file.getStatus());
        // A failed parse leaves no chunks behind.
        assertTrue(chunkIds(repoId).isEmpty());
    }

    /**
     * A stored flow (gai_process row, Base64 JSON) whose Repo node retrieves from the repository and whose RepoReply
     * node answers over the chunks, run through FlowUtils in each build. It runs in the assistant chat, behind the
     * assistant's own licence check (the Repo node checks the repository licence in the other environments).
     */
    @ParameterizedTest
    @ValueSource(strings = {"PROPERTY", "VARIABLE"})
    void aFlowRetrievesFromTheRepositoryAndAnswersOverTheChunks(String mode) throws Exception {
        long repoId = create("handbook.txt", "text", TEXT.getBytes(StandardCharsets.UTF_8));
        assertEquals("C", waitForEnd(repoId).getStatus());
        JSONObject flow;
        try (InputStream in = RepoLifecycleTest.class.getResourceAsStream("repo.flow.json")) {
            flow = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        // A fresh id from the ORM, so each parameterized run stores its own row.
        long processId = ORM.create().genLongId("gai_process");
        flow.put("defId", processId);
        flow.put("paramMode", mode);
        // The first action is taken to be the Repo node, and its repoList is pointed at the new
        // repository.
        flow.getJSONArray("actions").getJSONObject(0).put("repoList", Collections.singletonList(repoId));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_process");
        row.set("id", processId);
        row.set("number", "flow_repo_reply_" + processId);
        row.set("name", flow.getString("name"));
        row.set("enable", "1");
        row.set("flow", Base64.getEncoder().encodeToString(flow.toJSONString().getBytes(StandardCharsets.UTF_8)));
        SaveServiceHelper.save(new DynamicObject[]{row});

        // A new Assistant with no settings and a null third argument; the session id comes from
        // this context.
        Context context = Context.create(SLIDEENV.ASSISTANT, new Assistant(), null);
        String session = context.getChatSessionId();
        StartFlowMessage start = new StartFlowMessage();
        start.setProcessId(processId);
        start.setChatSessionId(session);
        start.setUserInput(QUERY);
        start.setInParams(new HashMap<>());
        FlowUtils.startFlow(context, start);
        String result = FlowCacheData.getCache(session, session + "_" + processId);
        // This run can end after startFlow returns, so the cache is polled for up to 20 s.
        for (long end = System.currentTimeMillis() + 20_000L; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            result = FlowCacheData.getCache(session, session + "_" + processId);
        }
        assertNotNull(result, "the flow ends");
        JSONObject outputs = JSON.parseObject(result).getJSONObject("data");
        String found = outputs.getString("found");
        // found holds the retrieved chunk text together with the repository id.
        assertTrue(found.contains("发票") && found.contains(String.valueOf(repoId)), found);
        String answer = outputs.getString("answer");
        // the chat stand-in repeats the user message: the RepoReply prompt with the retrieved chunk and the question
        assertTrue(answer.contains("发票原件") && answer.contains(QUERY), answer);
        // Deletes the repository once the checks have passed.
        RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId);
    }

    private static long create(String name, String type, byte[] content) {
        GaiRepoCreateParams params = new GaiRepoCreateParams();
        params.setName("repo test " + name);
        params.setType("qa");
        // Type qa, org 100000, the model's number and the cosine metric; full-text is enabled so
        // that fullTextIds has documents to find.
        params.setUseOrg(100000L);
        params.setIndexMethod(MODEL.getNumber());
        params.setMetricType("cosine");
        params.setEnableFT(true);
        params.setFileInfos(Collections.singletonList(upload(name, type, content)));
        // createRepo returns once the build is dispatched, so callers wait with waitForEnd.
        return RagHelper.createRepo(RepoServiceCallType.MSERVICE, params).getRepoId();
    }

    private static GaiRepoCreateParams.RepoFileParam upload(String name, String type, byte[] content) {
        // The nanoTime directory gives each upload its own path, so a file name used again does
        // not collide; the stored path is returned.
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "/test/repo/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(content)));
        GaiRepoCreateParams.RepoFileParam file = new GaiRepoCreateParams.RepoFileParam();
        file.setFileName(name);
        file.setFileType(type);
        file.setFilePath(path);
        // The size is the byte count of the content, not the character count.
        file.setFileSize(content.length);
        return file;
    }

    /** Polls the repository until it is done (C) or failed (D), at most 30 s. */
    private static GaiRepoData waitForEnd(long repoId) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000L;
        GaiRepoData repo = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
        // After 30 s it returns whatever status it read last, so callers assert the status
        // themselves.
        while (!"C".equals(repo.getStatus()) && !"D".equals(repo.getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            repo = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
        }
        return repo;
    }

    private static Set<Long> chunkIds(long repoId) {
        // Chunk ids come straight from gai_text_chunk by repoid, and the set is empty once the
        // repository or its file is gone.
        return QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /** The ids the repository's vector store (of the current gai.vdb.type) finds near a word all chunks hold. */
    private static Set<Long> vectorIds(List<Long> repoIds) {
        List<Float> vector = EmbeddingServiceFactory.getExecutor(MODEL, METRIC)
                .embedding(Collections.singletonList("公司")).getVectorList().get(0);
        // enableVDB decides which store is searched: the VDB manager's store or the Milvus
        // executor, each asked for up to 100 ids within the given repositories.
        List<Long> ids = MilvusService.enableVDB() ? VDBServiceManager.getStore(MODEL, METRIC).searchIds(vector, repoIds, 100)
                : MilvusService.getExecutor(MODEL, METRIC).searchIds(vector, repoIds, 100);
        return new HashSet<>(ids);
    }

    private static Set<Long> fullTextIds(List<Long> repoIds) throws IOException {
        // Full-text query for 公司 with a limit of 100; every returned document must belong to one
        // of the given repositories.
        List<RepoFulltextData> docs = RepoFulltextService.getInstance().qurey(new RepoQueryParam(repoIds, "公司", 100));
        assertNotNull(docs);
        assertFalse(docs.stream().anyMatch(d -> !repoIds.contains(d.getRepoId())));
        return docs.stream().map(RepoFulltextData::getChunkId).collect(Collectors.toSet());
    }
}
