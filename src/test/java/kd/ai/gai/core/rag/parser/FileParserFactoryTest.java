/*
 * Tests map a RepoConfig (chunk rule plus source type) through FileParserFactory.getService to a
 * parser class, then run parsers end to end. A test uploads bytes to the attachment file service,
 * wraps the returned path in a ChunkInput with a fresh file id, calls opreate, and reads back the
 * gai_text_chunk rows for that file id sorted by page and order. The checks cover the length
 * limit, whole sentences, page numbers, rejoining without loss, a non-PDF file failing with no
 * rows stored, and the custom one-line-per-chunk format with its length check.
 */
package kd.ai.gai.core.rag.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoSourceType;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.RepoConfig;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Each accepted file type goes to its parser, and the parsers cut files into stored chunks by their rules. */
class FileParserFactoryTest {

    /**
     * Seeded from the clock and raised once per input, so every input gets its own file id. This
     * also makes ids from one run unlikely to meet rows stored by an earlier run when chunks are
     * queried by file id.
     */
    private static final AtomicLong FILE_IDS = new AtomicLong(System.currentTimeMillis());

    private static RepoConfig config(RepoChunkEmbeddingRule rule, RepoSourceType sourceType) {
        return new RepoConfig(new RepoChunkOperateConfig(rule), sourceType);
    }

    @Test
    void eachSourceTypeGoesToItsParserAndTheCustomizeStrategyReadsCustomChunkFiles() {
        // Under the base split rule the source type alone picks the parser; both PDF source types
        // share PdfBaseParser.
        RepoChunkEmbeddingRule base = RepoChunkEmbeddingRule.KINGDEE_BASE_SPLIT;
        assertSame(TextSimpleBaseParser.class, FileParserFactory.getService(config(base, RepoSourceType.QA_TEXT)).getClass());
        assertSame(PdfBaseParser.class, FileParserFactory.getService(config(base, RepoSourceType.QA_PDF)).getClass());
        assertSame(PdfBaseParser.class, FileParserFactory.getService(config(base, RepoSourceType.QA_PDF_NON_ANALYSIS)).getClass());
        assertSame(JsonCommunityBaseParser.class, FileParserFactory.getService(config(base, RepoSourceType.QA_COMMUNITY)).getClass());
        assertSame(JsonKdCodeBaseParser.class, FileParserFactory.getService(config(base, RepoSourceType.GEN_CODE)).getClass());

        RepoChunkEmbeddingRule custom = RepoChunkEmbeddingRule.KINGDEE_CUSTOMIZE;
        // Under the customize rule text and community files both go to the custom chunk reader,
        // while database sources get their own parser.
        assertSame(TextCustomizeChunkParser.class, FileParserFactory.getService(config(custom, RepoSourceType.QA_TEXT)).getClass());
        assertSame(TextCustomizeChunkParser.class, FileParserFactory.getService(config(custom, RepoSourceType.QA_COMMUNITY)).getClass());
        assertSame(DatabaseCustomizeChunkParser.class, FileParserFactory.getService(config(custom, RepoSourceType.QA_DB)).getClass());
    }

    @Test
    void wordFilesHaveNoParser() {
        // QA_DB is refused under the base split rule, though the customize rule accepts it.
        for (RepoSourceType type : new RepoSourceType[]{RepoSourceType.QA_DOC, RepoSourceType.QA_DOCX, RepoSourceType.QA_DB}) {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> FileParserFactory.getService(config(RepoChunkEmbeddingRule.KINGDEE_BASE_SPLIT, type)));
            // Errors are compared by their code, so the message text may change without breaking
            // the test.
            assertEquals(GaiErrorCode.REPO_CHUNK_FILE_TYPE_ERR.getCode(), e.getErrorCode().getCode());
        }
    }

    @Test
    void textIsPackedIntoWholeSentencesUpToTheMaximumWithNothingLostOrRepeated() throws IOException {
        // Sentences end in 。, ！ and ？, and the final "结尾" has no end mark, so the test also shows
        // a trailing fragment is kept.
        String text = "知识库把文件切成块。每一块不超过最大长度！句子不会被从中间切开？"
                + "最后一句没有句号也要保留。短句。再来一个比较长的句子用来填满。结尾";
        RepoConfig cfg = config(RepoChunkEmbeddingRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_TEXT);
        // The limit is set on the shared config before the input is built, and the parser reads it
        // from there.
        cfg.getRepoChunkOperateConfig().setChunkMaxLength(30);
        ChunkInput input = input(upload("a.txt", text.getBytes(StandardCharsets.UTF_8)), "text", cfg);

        assertTrue(FileParserFactory.getService(cfg).opreate(input));

        List<DynamicObject> chunks = chunks(input.getFileId());
        assertTrue(chunks.size() >= 3, "the text needs several chunks");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < chunks.size(); i++) {
            DynamicObject c = chunks.get(i);
            String content = c.getString("content_tag");
            assertTrue(content.length() <= 30, "over the maximum: " + content);
            assertEquals(i + 1, c.getInt("order"));
            // Plain text has no pages, so every chunk is stored on page 1 with status "A".
            assertEquals(1, c.getInt("pageid"));
            assertEquals("A", c.getString("status"));
            if (i < chunks.size() - 1) {
                // Every chunk but the last ends on a sentence mark, and the next check shows the
                // packing is greedy: adding the following chunk's first sentence would pass 30
                // characters.
                assertTrue(content.endsWith("。") || content.endsWith("！") || content.endsWith("？"), "sentence cut: " + content);
                String next = chunks.get(i + 1).getString("content_tag");
                int firstSentence = firstSentenceLength(next);
                assertTrue(content.length() + firstSentence > 30, "the next sentence would still have fitted: " + content);
            }
            joined.append(content);
        }
        // Chunks are joined with no separator, so equality proves no character was dropped,
        // doubled or trimmed.
        assertEquals(text, joined.toString());
    }

    @Test
    void pdfPagesAreReadInOrderAndTheirChunksKeepThePage() throws IOException {
        // Each sentence is 33 characters, so a page holds 132, more than the limit of 60, and
        // every page needs several chunks.
        String page1 = repeat("Alpha page words fill this line! ", 4);
        String page2 = repeat("Omega page words close the file! ", 4);
        RepoConfig cfg = config(RepoChunkEmbeddingRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_PDF);
        cfg.getRepoChunkOperateConfig().setChunkMaxLength(60);
        ChunkInput input = input(upload("b.pdf", pdf(page1, page2)), "pdf", cfg);

        assertTrue(FileParserFactory.getService(cfg).opreate(input));

        List<DynamicObject> chunks = chunks(input.getFileId());
        // At least one chunk must be stored under page 2, so pages are not merged into one stream.
        assertTrue(chunks.stream().anyMatch(c -> c.getInt("pageid") == 2), "page 2 has chunks of its own");
        StringBuilder joined = new StringBuilder();
        for (DynamicObject c : chunks) {
            String content = c.getString("content_tag");
            assertTrue(content.length() <= 60, "over the maximum: " + content);
            if (content.contains("Alpha")) {
                assertEquals(1, c.getInt("pageid"), content);
            }
            // A chunk that holds both words is left unchecked; only chunks with page-2 text alone
            // must be on page 2.
            if (content.contains("Omega") && !content.contains("Alpha")) {
                assertEquals(2, c.getInt("pageid"), content);
            }
            joined.append(content);
        }
        // Whitespace is removed on both sides, so only the non-space characters must come back
        // complete and in order.
        String all = joined.toString().replaceAll("\\s+", "");
        assertEquals((page1 + page2).replaceAll("\\s+", ""), all);
    }

    @Test
    void aFileThatIsNoPdfCannotBeParsed() throws IOException {
        RepoConfig cfg = config(RepoChunkEmbeddingRule.KINGDEE_BASE_SPLIT, RepoSourceType.QA_PDF);
        ChunkInput input = input(upload("c.pdf", "not a pdf at all".getBytes(StandardCharsets.UTF_8)), "pdf", cfg);
        // Bytes that are not a PDF make opreate throw IOException, and no chunk rows are stored
        // for that file id.
        assertThrows(IOException.class, () -> FileParserFactory.getService(cfg).opreate(input));
        assertTrue(chunks(input.getFileId()).isEmpty());
    }

    @Test
    void customChunkFilesKeepEachLineAndRefuseAnOverlongChunk() throws IOException {
        // Two JSON lines, each with businessId, title, url, source and chunk; each line becomes
        // one stored chunk carrying those fields.
        String lines = "{\"businessId\":7,\"title\":\"T1\",\"url\":\"http://x/1\",\"source\":\"s\",\"chunk\":\"第一块\"}\n"
                + "{\"businessId\":8,\"title\":\"T2\",\"url\":\"http://x/2\",\"source\":\"s\",\"chunk\":\"第二块\"}\n";
        RepoConfig cfg = config(RepoChunkEmbeddingRule.KINGDEE_CUSTOMIZE, RepoSourceType.QA_TEXT);
        ChunkInput input = input(upload("d.txt", lines.getBytes(StandardCharsets.UTF_8)), "text", cfg);
        assertTrue(FileParserFactory.getService(cfg).opreate(input));
        List<DynamicObject> chunks = chunks(input.getFileId());
        assertEquals(2, chunks.size());
        assertEquals("第一块", chunks.get(0).getString("content_tag"));
        assertEquals(7L, chunks.get(0).getLong("businessId"));
        assertEquals("T2", chunks.get(1).getString("title"));
        assertEquals("http://x/2", chunks.get(1).getString("url"));

        // Each chunk text is three characters, so a limit of 2 makes the parser refuse the file
        // with REPO_FILE_CUSTOM_ERR.
        cfg.getRepoChunkOperateConfig().setChunkMaxLength(2);
        ChunkInput tooLong = input(upload("e.txt", lines.getBytes(StandardCharsets.UTF_8)), "text", cfg);
        KDBizException e = assertThrows(KDBizException.class, () -> FileParserFactory.getService(cfg).opreate(tooLong));
        assertEquals(GaiErrorCode.REPO_FILE_CUSTOM_ERR.getCode(), e.getErrorCode().getCode());
    }

    /**
     * Returns the length of the first sentence including its end mark, counting 。 and both forms
     * of ? and !; with no mark the whole text counts. Example: "短句。再来" gives 3.
     */
    private static int firstSentenceLength(String text) {
        for (int i = 0; i < text.length(); i++) {
            if ("。?？!！".indexOf(text.charAt(i)) >= 0) {
                return i + 1;
            }
        }
        return text.length();
    }

    private static List<DynamicObject> chunks(long fileId) {
        // Sorting by pageid then order gives the rows in the sequence the parser wrote them,
        // across pages.
        DynamicObjectCollection rows = QueryServiceHelper.query("gai_text_chunk", "id,pageid,order,status,content_tag,businessId,title,url",
                new QFilter[]{new QFilter("fileid", "=", fileId)}, "pageid,order");
        return new ArrayList<>(rows);
    }

    private static ChunkInput input(String path, String fileType, RepoConfig cfg) {
        return new ChunkInput(1L, FILE_IDS.incrementAndGet(), path, fileType, cfg);
    }

    private static String upload(String name, byte[] content) {
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(name, "/test/rag/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(content)));
    }

    /**
     * Builds a PDF in memory, one page per string, each text drawn as a single line at (40, 700)
     * in Helvetica 10. The callers pass ASCII text only, which this standard font can show.
     */
    private static byte[] pdf(String... pages) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 10);
                    cs.newLineAtOffset(40, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
