/*
 * Turns a JSON embedding response into float vectors and searches repositories with one query
 * text. resultParse takes the token total from "usage" and one vector from each entry of the
 * "data" array, in response order. Each search variant embeds the text through the inherited
 * embedding call. A non-OK result code becomes a business exception carrying that code and
 * message; otherwise the first vector goes to the inherited vector search, with or without a topK
 * limit.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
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

public class AzureEmbeddingAda002NewService extends EmbeddingService {

    private static final Log logger = LogFactory.getLog(AzureEmbeddingAda002NewService.class);


    public AzureEmbeddingAda002NewService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // Expects a "usage" object with "total_tokens" and a "data" array whose entries each hold
        // an "embedding" array.
        Integer usedToken = contentJson.getJSONObject("usage").getInteger("total_tokens");
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // One vector is added per "data" entry, so the outer list's size and order follow the
        // response, not the capacity given here.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // Each embedding is read back as a JSON string and parsed again into a list of floats.
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            vectorList.add(vectors);
        }
        return new Result4Embedding(result2User, vectorList, usedToken);
    }

    /**
     * 检索
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // Only one text is embedded, so the vector at index 0 is the query vector.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        // Any non-OK code is thrown here, so callers such as the retrieval service never search
        // with a failed embedding.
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
        // Same embedding and error handling as the method above, but topK is passed on to the
        // inherited vector search.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
