/*
 * Reads only the first embedding of a response and searches repositories with it. resultParse
 * pulls "$.data[0].embedding" and "$.usage.total_tokens" by JSON path, so any further entries in
 * "data" are ignored and the result holds exactly one vector. Both search methods embed one text
 * and throw a business exception when the result code is not OK. Otherwise they pass the first
 * vector to the inherited search, with or without a topK limit.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AzureEmbeddingAda002Service extends EmbeddingService {

    private static final Log logger = LogFactory.getLog(AzureEmbeddingAda002Service.class);


    public AzureEmbeddingAda002Service(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        // JSONPath yields untyped numbers here, so the list is converted to floats below.
        List<Object> list = (List<Object>) JSONPath.read(content, "$.data[0].embedding", List.class);
        Integer usedToken = (Integer) JSONPath.read(content, "$.usage.total_tokens", Integer.class);
        // Serializing and parsing again converts every element to Float, e.g. a JSON array of
        // doubles becomes a List<Float>.
        List<Float> vectorList = JSON.parseObject(JSON.toJSONString(list), new TypeReference<List<Float>>() {});
        // Wrapped in a singleton list, so even a multi-text request yields one vector, taken from
        // the first entry.
        return new Result4Embedding(result2User, Collections.singletonList(vectorList), usedToken);
    }

    /**
     * 检索
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // One text is embedded, so index 0 of the vector list is its embedding.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    /**
     * 按topK检索
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        // Same embedding and error handling as the method above, but topK limits the inherited
        // search.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
