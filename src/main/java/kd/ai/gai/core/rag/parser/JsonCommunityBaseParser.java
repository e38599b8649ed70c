/*
 * Turns one community article in JSON into chunks. The content text is cut into fixed windows of
 * at most the configured length. Each entry of table_list then becomes one chunk, or several
 * line-based pieces if it is too long. Every chunk text starts with classify plus title, and chunk
 * orders run on from the text chunks into the table chunks. After the insert, the title and url
 * are written back to the document record.
 */
package kd.ai.gai.core.rag.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.ai.gai.core.rag.split.SentenceSplitter;
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * json 社区文档类型解析
 */
public class JsonCommunityBaseParser extends AbstractParser {

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        String text;
        try (final InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath())) {
            text = IOUtils.toString(in, "UTF-8");
        }

        // 解析文档
        JSONObject chunkJson = JSON.parseObject(text);
        // 获取标题
        String title = chunkJson.getString("title");
        // A missing classify makes getString return null, and string concatenation turns it into
        // the text null at the start of the prefix.
        String pre = chunkJson.getString("classify") + " " + title;
        // 获取简介和url
        String content = chunkJson.getString("content");
        JSONArray tableList = chunkJson.getJSONArray("table_list");
        if (tableList == null) {
            tableList = new JSONArray();
        }
        String url = chunkJson.getString("url");
        // A url is required, and there must be content, at least one table, or both; content may
        // still be empty when tables are present.
        if (StringUtils.isEmpty(url) || (StringUtils.isEmpty(content) && tableList.isEmpty())) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_ERR));
        }
        List<Chunk> result = new ArrayList<>(10);
        // 先处理文本块
        content = SentenceSplitter.textDataPreprocess(content);
        int i = 0;
        int length = content.length();
        int maxLength = file.getRepoConfig().getRepoChunkOperateConfig().getChunkMaxLength();
        // 构造文档块
        for (int startIndex = 0; startIndex < length; ) {
            // Windows don't overlap: 1200 chars with a limit of 500 gives 0-500, 500-1000 and
            // 1000-1200 as orders 1 to 3. The limit is measured before preprocessing and before
            // the prefix is added.
            int endIndex = Math.min(startIndex + maxLength, length);
            String subtext = content.substring(startIndex, endIndex);
            subtext = SentenceSplitter.chunkTextPreprocess(subtext);
            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(++i);
            chunk.setChunk(pre + subtext);
            result.add(chunk);
            startIndex = endIndex;
        }
        // 处理表格块
        for (int j = 0; j < tableList.size(); j++) {
            String mdStr = String.valueOf(tableList.get(j));
            int mdlength = mdStr.length();
            // Short tables are kept whole, and the prefix is added outside this length check; long
            // tables are split by line.
            if (mdlength > maxLength) {
                List<String> mds = splitMarkdown(pre, mdStr, maxLength);
                for (String md : mds) {
                    Chunk chunk = new Chunk(file, 1);
                    chunk.setOrder(++i);
                    chunk.setChunk(md);
                    result.add(chunk);
                }
            } else {
                Chunk chunk = new Chunk(file, 1);
                chunk.setOrder(++i);
                // The raw array element is concatenated here, so it goes through the same
                // String.valueOf conversion as mdStr.
                chunk.setChunk(pre + tableList.get(j));
                result.add(chunk);
            }
        }
        // 插入
        ChunkService.batchInsert(result);
        // 更改知识库文档标题和url
        DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ftitle=?,furl=? where fentryid=?", new Object[]{title, url, file.getFileId()});

        return true;
    }

    /**
     * Packs lines greedily into blocks that each begin with pre, closing a block when the next
     * line would push it past chunkLength. The added newlines are not counted in that check, and a
     * single line longer than the limit still goes whole into one block.
     */
    private static List<String> splitMarkdown(String pre, String text, int chunkLength) {
        //先按 '\n' 进行分割
        String[] lines = text.split("\n");
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder(pre);

        for (String line : lines) {
            if (block.length() + line.length() > chunkLength) {
                blocks.add(block.toString());
                block.setLength(0);
                block.append(pre);
            }
            block.append(line).append('\n');
        }

        // The last block is kept only if it holds more than the prefix and one newline, so a block
        // whose only line is empty is dropped.
        if (block.length() - (pre.length() + 1) > 0) {
            blocks.add(block.toString());
        }

        return blocks;
    }
}
