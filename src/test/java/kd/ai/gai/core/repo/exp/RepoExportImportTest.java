/*
 * Exercises the export and import of file repositories. GaiRepoExpUtils writes a repository into a
 * zip in the attachment file service, RagHelper deletes it, and GaiRepoImpUtils reads the zip back
 * from a temporary URL; afterwards chunk rows, vector and keyword search, upload times and
 * descriptive fields are compared with what existed before. Listener records progress reported
 * through RepoExpCallbackListener, failing the test if progress ever goes back, and keeps the
 * message of a failed result. aDoneRepository builds a one-file repository and polls until its
 * status is C, and chunks renders chunk rows as comparable strings. Further tests cover the vector
 * export count under both vector store settings and the refusal of a zip entry that leaves the
 * target folder.
 */
package kd.ai.gai.core.repo.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.repo.helper.GaiFileRepoDataServiceHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/** A file repository exported as a zip and imported into a store that no longer has it. */
class RepoExportImportTest {

    /**
     * Two rule paragraphs split by blank lines; the second holds the taxi text the searches look
     * for.
     */
    private static final String TEXT = "差旅住宿标准：一线城市每晚不超过六百元，超出部分由员工自行承担。\n\n\n"
            + "交通标准：乘坐出租车须在报销单中写明事由和起止地点。";

    @Test
    void anExportImportedIntoAStoreWithoutTheRepositoryGivesTheSameChunks() throws Exception {
        // Each test builds its own repository; before is taken ahead of the export so it can be
        // compared after the import.
        long repoId = aDoneRepository();
        List<String> before = chunks(repoId);
        assertFalse(before.isEmpty());

        Listener export = new Listener();
        String zip = GaiRepoExpUtils.writeRepoZipFile(repoId, "EXP_TEST", export);
        // Progress ends at 100 once the export completes.
        assertEquals(100, export.last);
        // Deleting the repository removes its chunks too, so the import goes into a store without
        // it; equal chunk strings afterwards, ids included, show the import recreates the same
        // rows.
        RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId);
        assertTrue(chunks(repoId).isEmpty());

        Listener imp = importZip(zip);

        // failure stays null when operationResult reported success.
        assertNull(imp.failure);
        assertEquals(100, imp.last);
        assertEquals(before, chunks(repoId));
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "number,doc_manage.log",
                new QFilter[]{new QFilter("id", "=", repoId)});
        // The import writes its own log text onto the file row.
        assertEquals("import success", repo.getString("doc_manage.log"));
        // the vectors and the full-text documents came back with the chunks
        List<GaiRepoSearchData> vector = RagService.vectorSearch(Collections.singletonList(repoId), "出租车报销写明事由", 3, 0f);
        assertFalse(vector.isEmpty());
        assertTrue(vector.get(0).getChunk().contains("出租车"));
        assertFalse(RagService.keywordSearch(Collections.singletonList(repoId), "出租车", 3, 0f).isEmpty());
    }

    @Test
    void aFilesUploadTimeComesBackAsItWasOutsideUtc() throws Exception {
        // The default zone is JVM-wide, so it is saved and restored in finally; running outside
        // UTC shows any upload time shifted by the zone offset on the way through export and
        // import.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            long repoId = aDoneRepository();
            QFilter[] byId = new QFilter[]{new QFilter("id", "=", repoId)};
            Date uploaded = QueryServiceHelper.queryOne("gai_repo_info", "doc_manage.create_date", byId).getDate("doc_manage.create_date");
            String zip = GaiRepoExpUtils.writeRepoZipFile(repoId, "EXP_ZONE", new Listener());
            RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId);
            importZip(zip);
            // The upload time read before the export must equal the one after the import exactly.
            assertEquals(uploaded, QueryServiceHelper.queryOne("gai_repo_info", "doc_manage.create_date", byId).getDate("doc_manage.create_date"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void aRepositoryWithoutFilesIsExportedAndImportedWhole() throws Exception {
        // A repository made by createRepoByDatabase with no files still exports and imports,
        // bringing back name, desc and metric type.
        GaiRepoCreateDBParams create = new GaiRepoCreateDBParams();
        create.setName("空导出知识库");
        create.setUseOrg(100000L);
        // a comma, quotes and a line break are written quoted and read back whole
        create.setDesc("empty export, \"test\"\nsecond line");
        create.setIndexMethod("BAIDU_EMBEDDING_V1");
        create.setMetricType("cosine");
        long repoId = RagHelper.createRepoByDatabase(RepoServiceCallType.MSERVICE, create).getRepoId();

        String zip = GaiRepoExpUtils.writeRepoZipFile(repoId, "EXP_EMPTY", new Listener());
        RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId);
        // exists confirms the row is gone, so the import has to create it again under the same id.
        assertFalse(QueryServiceHelper.exists("gai_repo_info", repoId));

        Listener imp = importZip(zip);

        assertNull(imp.failure);
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "name,desc,metric_type",
                new QFilter[]{new QFilter("id", "=", repoId)});
        assertEquals("空导出知识库", repo.getString("name"));
        assertEquals("empty export, \"test\"\nsecond line", repo.getString("desc"));
        assertEquals("cosine", repo.getString("metric_type"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"gai-vdb", "bos-vdb"})
    void theVectorExportQueryTellsHowManyVectorsTheRepositoryHas(String vdbType) throws Exception {
        // The vector store choice is a system property under MilvusService.VDB_TYPE_KEY; the old
        // value is put back, or the key cleared if it was unset, so other tests keep their
        // setting.
        String old = System.getProperty(MilvusService.VDB_TYPE_KEY);
        System.setProperty(MilvusService.VDB_TYPE_KEY, vdbType);
        try {
            long repoId = aDoneRepository();
            // one vector per chunk; a page past the last vector still tells the repository's total
            QueryDataResult<FileRepoVectorExportData> page = GaiFileRepoDataServiceHelper.queryExportVectorData(
                    new FileRepoExportVectorDataParam(repoId, 2L, 1L));
            // getTotalNum equals the number of chunk rows even for a page holding none of them.
            assertEquals(Long.valueOf(chunks(repoId).size()), page.getTotalNum());
        } finally {
            if (old == null) {
                System.clearProperty(MilvusService.VDB_TYPE_KEY);
            } else {
                System.setProperty(MilvusService.VDB_TYPE_KEY, old);
            }
        }
    }

    /** Imports the exported zip as the import task gets it: from a temporary download URL. */
    private static Listener importZip(String zip) throws IOException {
        String url;
        // The zip is read from the attachment service and saved into the temporary file cache; the
        // domain URL plus the returned path forms the address the import downloads from.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(zip)) {
            url = UrlService.getDomainContextUrl() + "/"
                    + CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("exp.zip", in, 600);
        }
        Listener imp = new Listener();
        // importRepoFile reports through imp, so the caller reads failure and last from it
        // afterwards.
        new GaiRepoImpUtils(imp).importRepoFile(url);
        return imp;
    }

    @Test
    void aZipEntryOutsideTheTargetFolderIsRefused(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
        File zip = dir.resolve("evil.zip").toFile();
        try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream z = new ZipOutputStream(out)) {
            // A valid entry goes first, so the test shows entries before the bad one are unpacked
            // and the bad one stops the run.
            z.putNextEntry(new ZipEntry("ok/filelist.json"));
            z.write("{}".getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File target = dir.resolve("out").toFile();
        // unzipFile must throw IOException on the ../ entry and write nothing into the parent
        // folder, while the earlier entry is already on disk.
        assertThrows(IOException.class, () -> ZipUtil.unzipFile(zip, target));
        assertFalse(dir.resolve("escaped.txt").toFile().exists());
        assertTrue(new File(target, "ok/filelist.json").exists());
    }

    // ---- helpers ----

    private static final class Listener implements RepoExpCallbackListener {
        /**
         * Highest progress value reported so far; starts at 0.
         */
        private int last;
        /**
         * Message of a failed result; null after success or before any result.
         */
        private String failure;

        @Override
        public void updateStatus(ExpStatusEnum status, int line) {
            // Progress must never go back; an equal value is allowed.
            assertTrue(line >= last, status + " went back from " + last + " to " + line);
            last = line;
        }

        @Override
        public void operationResult(boolean success, String message) {
            failure = success ? null : message;
        }
    }

    /** A repository built from one uploaded text file, done (its file row has the upload time by the field default). */
    private static long aDoneRepository() throws InterruptedException {
        // Uploads the text to the path the file param points to; the file size is the UTF-8 byte
        // length, which differs from the character count for this Chinese text.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("exp-rules.txt", "/repo/exp-test/exp-rules.txt",
                new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8))));
        GaiRepoCreateParams create = new GaiRepoCreateParams();
        create.setName("导出测试知识库");
        create.setType("qa");
        create.setUseOrg(100000L);
        create.setDesc("export test");
        create.setIndexMethod("BAIDU_EMBEDDING_V1");
        // Full-text indexing is on so keyword search has documents to find after the import.
        create.setEnableFT(true);
        create.setMetricType("cosine");
        GaiRepoCreateParams.RepoFileParam file = new GaiRepoCreateParams.RepoFileParam();
        file.setFileName("exp-rules.txt");
        file.setFileType("text");
        file.setFilePath("/repo/exp-test/exp-rules.txt");
        file.setFileSize(TEXT.getBytes(StandardCharsets.UTF_8).length);
        List<GaiRepoCreateParams.RepoFileParam> files = new ArrayList<>();
        files.add(file);
        create.setFileInfos(files);
        long repoId = RagHelper.createRepo(RepoServiceCallType.MSERVICE, create).getRepoId();
        // The repository finishes building later, so the loop polls every 100 ms for up to 30
        // seconds until status is C; the assert fails if it never gets there.
        long end = System.currentTimeMillis() + 30000;
        String status = "";
        while (!"C".equals(status) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            status = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId).getStatus();
        }
        assertEquals("C", status);
        return repoId;
    }

    private static List<String> chunks(long repoId) {
        List<String> out = new ArrayList<>();
        // Rows ordered by id give a stable list; each is rendered as id, file id, page id, order
        // and content tag joined by spaces, so two lists compare with equals.
        for (DynamicObject c : QueryServiceHelper.query("gai_text_chunk", "id,fileid,pageid,order,content_tag",
                new QFilter[]{new QFilter("repoid", "=", repoId)}, "id")) {
            out.add(c.getLong("id") + " " + c.getLong("fileid") + " " + c.getInt("pageid") + " " + c.getInt("order") + " "
                    + c.getString("content_tag"));
        }
        return out;
    }
}
