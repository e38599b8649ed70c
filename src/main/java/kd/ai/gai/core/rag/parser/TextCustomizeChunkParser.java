/*
 * Reads a UTF-8 file of JSON lines, one custom chunk per line, checks each one and stores it as a
 * chunk. It then sets the file source of the document record to doc. Lines that parse to null are
 * skipped with a warning. A missing field, empty chunk text or a length over the limit throws a
 * business exception and stops the whole file before the final insert and the record update.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.CustomChunk;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 自定义分块解析
 */
public class TextCustomizeChunkParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(TextCustomizeChunkParser.class);


    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        // Try-with-resources closes the reader on every exit, including a thrown validation error.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(AIFileService.getAttachmentFileInputStream(file.getFilePath()), StandardCharsets.UTF_8))) {
            // 准备操作
            long repositoryId = file.getRepositoryId();
            long fileId = file.getFileId();
            int maxLength = file.getRepoConfig().getRepoChunkOperateConfig().getChunkMaxLength();
            List<Chunk> chunks = new ArrayList<>(10);
            int linIndex = 0;
            // 执行操作
            String linJson;
            while ((linJson = br.readLine()) != null) {
                //json转实例
                CustomChunk customChunk = JSON.parseObject(linJson, CustomChunk.class);
                linIndex += 1;
                if (customChunk == null) {
                    LOGGER.warn("自定义分块【{}】行内容存在为空,忽略该行数据", linIndex);
                    continue;
                }
                //必填属性非空校验
                Long businessId = customChunk.getBusinessId();
                String title = customChunk.getTitle();
                String url = customChunk.getUrl();
                String source = customChunk.getSource();
                String chunkContent = customChunk.getChunk();
                // Unlike the database variant, empty chunk text is rejected here along with empty
                // title, url and source and a null business id.
                if (businessId == null || StringUtils.isEmpty(title) || StringUtils.isEmpty(chunkContent) || StringUtils.isEmpty(url) || StringUtils.isEmpty(source) || StringUtils.isEmpty(linJson)) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR, String.format("JSON 属性内容存在为空，请检查【%s】行", linIndex)));
                }
                // 校验块大小限制
                int length = chunkContent.length();
                // A chunk over the limit is rejected, not split: with a limit of 300, 301 chars
                // fail the file and name both numbers in the message.
                if (length > maxLength) {
                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FILE_CUSTOM_ERR, String.format("块内容字符长度【%s】超出【%s】字符长度限制", length, maxLength));
                    throw new KDBizException(errorCode);
                }
                chunks.add(new Chunk(repositoryId, fileId, 1, linIndex, customChunk.getSource(), customChunk.getBusinessId(), customChunk.getTitle(), customChunk.getUrl(), chunkContent));
                // Called once per stored line with the full list; batchInsert after the loop
                // receives the list in whatever state this leaves it.
                ChunkService.batchConditionInsert(chunks);

            }
            // 插入
            ChunkService.batchInsert(chunks);
            // 更改知识库文档来源为 doc
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilesource=? where fentryid=?", new Object[]{"doc", file.getFileId()});
            // Errors are thrown, never reported as false.
            return true;
        }
    }

}
