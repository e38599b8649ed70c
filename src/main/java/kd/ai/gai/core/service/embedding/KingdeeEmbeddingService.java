/*
 * Embedding service that reads its model's JSON reply into vectors and runs text search through
 * them. Each "data" element's "embedding" value becomes one float list, in reply order, and the
 * token count is always reported as 0. Text search embeds the single query text synchronously and
 * hands its vector to the base search.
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

public class KingdeeEmbeddingService extends EmbeddingService {

    private final static Log logger = LogFactory.getLog(KingdeeEmbeddingService.class);

    public KingdeeEmbeddingService(LLM llm, int dimen, VectorMetricType vectorMetricType) {
        super(llm, dimen, vectorMetricType);
    }
    /**
     * Unlike the usage-checked variant, the reply is parsed directly from "data" with no usage
     * check. The used-token count is fixed at 0, e.g. three data entries yield three vectors and a
     * count of 0.
     */
    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // Capacity hint only; the list ends with one vector per data entry.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            // 解析 大模型响应中的向量
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {});
            vectorList.add(vectors);
        }
        return new Result4Embedding(result2User,vectorList,0);
    }

    /**
     * The singleton list makes vector 0 the query's own embedding; the search then uses the
     * default top-K of 5.
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text){
        Result4Embedding result4Embedding = this.embedding(Collections.singletonList(text));
        if(!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw  new KDBizException(new ErrorCode(result4Embedding.getCode(),result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        List<Chunk> chunkList = this.search(repoIdList,result4Embedding.getVectorList().get(0));
        return chunkList;
    }

    /**
     * Same flow as the search above, with the caller's top-K passed on to the vector store.
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int thresholdTopK){
        Result4Embedding result4Embedding = this.embedding(Collections.singletonList(text));
        if(!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw  new KDBizException(new ErrorCode(result4Embedding.getCode(),result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        List<Chunk> chunkList = this.search(repoIdList,result4Embedding.getVectorList().get(0),thresholdTopK);
        return chunkList;
    }

}
