/*
 * Reads a whole text file as UTF-8, splits it into sentences with the splitter for the
 * repository's strategy as if it were one page, and lets the splitter merge the sentences and
 * write them itself; this returns whatever mergeToDB returns.
 */
package kd.ai.gai.core.rag.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.AbstractSplitter;
import kd.ai.gai.core.service.AIFileService;

import org.apache.commons.io.IOUtils;

/**
 * Text 文件类型解析
 */
public class TextSimpleBaseParser extends AbstractParser {

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        RepoChunkOperateConfig repoChunkOperateConfig = file.getRepoConfig().getRepoChunkOperateConfig();
        // 获取分块策略
        RepoChunkStrategy repoChunkStrategy = repoChunkOperateConfig.getRepoChunkStrategy();
        // 分块逻辑选择
        AbstractSplitter splitter = chooseSplitter(repoChunkStrategy);
        // 读取文件
        String content;
        try (final InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath())) {
            content = IOUtils.toString(in, "UTF-8");
        }
        // 准备操作
        int startChunkCount = 1;
        // Plain text has no pages, so the whole file is page 1 and chunk numbering starts at 1.
        int page = 1;
        int maxChunkLen = repoChunkOperateConfig.getChunkMaxLength();
        // 准备分块配置
        MergeConfig splitConfig = new MergeConfig(file.getRepositoryId(), file.getFileId(), startChunkCount, maxChunkLen);

        ArrayList<Sentence> sentences = splitter.split(page, content, repoChunkOperateConfig);
        // Unlike the PDF parser, no chunk list is kept here; merging and storing both happen
        // inside the splitter.
        return splitter.mergeToDB(splitConfig, sentences);
    }

}
