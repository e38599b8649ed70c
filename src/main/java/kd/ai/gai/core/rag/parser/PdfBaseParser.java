/*
 * Extracts text from a PDF one page at a time, splits each page into sentences with the splitter
 * for the repository's strategy, and merges them into chunks within the configured length. Chunks
 * build up across pages in one list. At the start of each page, the last chunk of the previous
 * page may be reopened and fed back as the first sentence, so text that crosses a page break can
 * end up in one chunk. All chunks are inserted together at the end.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * pdf 文件解析
 */
public class PdfBaseParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(PdfBaseParser.class);

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig repoChunkOperateConfig = file.getRepoConfig().getRepoChunkOperateConfig();
        // 获取分块策略
        RepoChunkStrategy repoChunkStrategy = repoChunkOperateConfig.getRepoChunkStrategy();
        // 分块逻辑选择
        AbstractSplitter splitter = chooseSplitter(repoChunkStrategy);
        // 准备操作
        List<Chunk> pdfAllChunks = new LinkedList<>();
        // 读取文件
        try (InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath())) {
            try (PDDocument document = PDDocument.load(in)) {
                PDFTextStripper pdfStripper = new PDFTextStripper();
                // Sorting by position makes the extracted text follow the page layout rather than
                // the order in which the content stream draws it.
                pdfStripper.setSortByPosition(true);
                // 获取块最大字符限制
                int maxChunkLen = repoChunkOperateConfig.getChunkMaxLength();
                long repositoryId = file.getRepositoryId();
                long fileId = file.getFileId();
                // PDFBox pages are 1-based, and setting start and end to the same page extracts
                // exactly that one page per pass.
                for (int page = 1; page <= document.getNumberOfPages(); ++page) {
                    pdfStripper.setStartPage(page);
                    pdfStripper.setEndPage(page);
                    // 当前页文本
                    String pageContent = pdfStripper.getText(document);
                    if (StringUtils.isNotEmpty(pageContent)) {
                        // 初始化块序号
                        int startChunkOrder = 1;
                        ArrayList<Sentence> sentences = splitter.split(page, pageContent, repoChunkOperateConfig);
                        //解析出的句子不为空 则查询 避免0句子的bug
                        if (!pdfAllChunks.isEmpty() && !sentences.isEmpty()) {
                            //如果前块没完成 即块不完整判断句子拼接上是否大于最大长度
                            int perPageLastChunkIndex = pdfAllChunks.size() - 1;
                            Chunk perPageLastChunk = pdfAllChunks.get(perPageLastChunkIndex);
                            // The previous chunk is reopened if it is marked incomplete, or if it
                            // and the first sentence together fit the limit; with 500, a complete
                            // 420-char chunk plus a 60-char sentence gives 480 and is reopened.
                            if (!perPageLastChunk.isChunkComplete() || (perPageLastChunk.getChunk() + sentences.get(0).getContent()).length() <= maxChunkLen) {
                                // 获取第一句 ，与当前页的不完整块拼接，再后续处理
                                //记录当前块的order 以便更新对应库
                                startChunkOrder = perPageLastChunk.getOrder();
                                // The reopened chunk is wrapped as a sentence that keeps its own
                                // page and completeness flag. The merge then starts numbering from
                                // that chunk's order, so the rebuilt chunk takes its slot.
                                Sentence sentence = new Sentence(perPageLastChunk.getPage(), perPageLastChunk.getChunk(), perPageLastChunk.isChunkComplete());
                                sentences.add(0, sentence);
                                //移除前一个块
                                pdfAllChunks.remove(perPageLastChunkIndex);
                                // The reopened chunk is removed from the list before this call, so
                                // it is not among the chunks passed in; the merge below rebuilds
                                // it.
                                ChunkService.batchConditionInsert(pdfAllChunks);
                            }
                        }
                        // 避免0句子bug
                        if (!sentences.isEmpty()) {
                            // 准备参数
                            MergeConfig splitConfig = new MergeConfig(repositoryId, fileId, startChunkOrder, maxChunkLen);
                            // Merge gets startChunkOrder, which is 1 when nothing was reopened, or
                            // else the order of the reopened chunk.
                            LinkedList<Chunk> currenPageChunks = splitter.merge(splitConfig, sentences);
                            pdfAllChunks.addAll(currenPageChunks);
                        }
                    } else {
                        // Pages that yield no text are logged and skipped, and the last chunk of
                        // the previous page stays open for the next page with text.
                        LOGGER.info("file:{} ,第{}页非可解析内容，读取为空", file.getFilePath(), page);
                    }
                }
                // 执行插入
                ChunkService.batchInsert(pdfAllChunks);
            }
        }
        // Runs after the document and stream are closed, and reports the total chunks passed to
        // the insert.
        LOGGER.info("file:{}文件chunk处理完成,共{}chunk", file.getFilePath(), pdfAllChunks.size());
        return true;
    }

}
