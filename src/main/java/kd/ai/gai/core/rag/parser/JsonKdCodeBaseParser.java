/*
 * Loads a kd_code_gen JSON file and stores one chunk per entry of codes. Each chunk uses the
 * entry's annotation as its text and the entry's content as its kd code, with orders counted from
 * 1.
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
import kd.ai.gai.core.service.AIFileService;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.exception.KDBizException;

import org.apache.commons.io.IOUtils;

/**
 * kdcode 自定义类型解析器
 */
public class JsonKdCodeBaseParser extends AbstractParser {

    @Override
    public boolean opreate(ChunkInput file) throws IOException {
        String text;
        try (final InputStream in = AIFileService.getAttachmentFileInputStream(file.getFilePath())) {
            text = IOUtils.toString(in, "UTF-8");
        }
        // 解析文档
        JSONObject chunkJson = JSON.parseObject(text);
        // 获取标识
        String source = chunkJson.getString("source");
        // 获取代码列表
        JSONArray codes = chunkJson.getJSONArray("codes");
        // The source tag must equal kd_code_gen exactly and codes must be non-empty; otherwise the
        // file is rejected with the kdcode source error.
        if (!"kd_code_gen".equals(source) || codes.isEmpty()) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.REPO_FILE_SOURCE_KDCODE_ERR));
        }
        List<Chunk> result = new ArrayList<>(10);
        // 分块
        for (int i = 0; i < codes.size(); i++) {
            // Each entry has to be a JSON object, or the cast throws ClassCastException.
            JSONObject code = (JSONObject) codes.get(i);
            String annotation = code.getString("annotation");
            String content = code.getString("content");
            Chunk chunk = new Chunk(file, 1);
            chunk.setOrder(i + 1);
            chunk.setChunk(annotation);
            chunk.setKdCode(content);
            result.add(chunk);
            // Runs after each chunk with the whole list so far; batchInsert below receives the
            // list as it stands after the loop.
            ChunkService.batchConditionInsert(result);
        }
        // 入库
        ChunkService.batchInsert(result);
        return true;
    }
}
