/*
 * Turns text into embedding vectors through a remote service and runs vector searches with those
 * vectors. buildEmbeddingParam builds the request body, and the inherited embedding call sends it.
 * The reply then goes to resultParse, which relies on resultAnalyzer to sort a vector array from
 * an error object before each row is converted to floats. Both search overloads embed the query
 * text, check the result code and pass the first vector to the base class's vector-based search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TEIEmbeddingService extends EmbeddingService {


    public TEIEmbeddingService(LLM llm, int dimension, VectorMetricType metricType){
        super(llm, dimension, metricType);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {

        // 从响应中提取embedding结果
        String content = result2User.getContent();
        // resultAnalyzer throws on blank, unparsable or error replies, so past this line the
        // content is known to be a JSON array.
        JSONArray jsonArray = resultAnalyzer(content);

        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        try {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONArray arrayItem = jsonArray.getJSONArray(i);
                // Each element must itself be a numeric array. For example, [[0.1,0.2],[0.3,0.4]]
                // gives two lists of two floats each, one list per input text and in input order.
                List<Float> vectors = arrayItem.toJavaList(Float.class);
                vectorList.add(vectors);
            }
        } catch (Exception e) {
            String errorMeg = "解析embedding服务调用返回值发生错误，返回值：" + content;
            throw new KDBizException(e, new ErrorCode(Errors.EMBEDDING_ERROR.getCode(), errorMeg));
        }
        return new Result4Embedding(result2User, vectorList, 0);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // Only one text is embedded, so the vector at index 0 below is the one for this query.
        Result4Embedding result4Embedding = this.embedding(Collections.singletonList(text));

        // 最近向量化文本，组装出chunk
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(
                    new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK){
        // 文本向量化
        Result4Embedding result4Embedding = this.embedding(Collections.singletonList(text));

        // 最近向量化文本，组装出chunk
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(
                    new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()),
                    result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }

    @Override
    protected Map<String, Object> buildEmbeddingParam(List<String> chunkTextList) {
        Map<String, Object> paramList = new HashMap<>();
        // The service reads the texts from the "inputs" key, and the reply's vectors follow the
        // order of this list.
        paramList.put("inputs", chunkTextList);
        return paramList;
    }

    // 解析返回值：数组为向量结果，对象为错误信息（error、error_type）
    private JSONArray resultAnalyzer(String content){
        // Blank replies fail here with a plain business exception that carries no EMBEDDING_ERROR
        // code, unlike a parse failure.
        if (StringUtils.isBlank(content)){
            throw new KDBizException("embedding服务调用返回值为空");
        }
        Object json = null;
        try {
            json = JSON.parse(content);
        } catch (Exception e) {
            String errorMeg = "解析embedding服务调用返回值发生错误，返回值：" + content;
            throw new KDBizException(e,new ErrorCode(Errors.EMBEDDING_ERROR.getCode(), errorMeg));
        }

        if (json instanceof JSONArray){
            return (JSONArray) json;
        } else if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            String error = jsonObject.getString("error");
            // fastjson's getString returns null for a missing key, so an incomplete error object
            // still yields a message, with "null" in place of the missing part.
            String errorType = jsonObject.getString("error_type");
            throw new KDBizException("embedding服务调用发生错误，错误信息："+ error + "，错误类型：" + errorType);
        } else {
            // Reached when the text parses to a scalar such as a number or a quoted string rather
            // than an array or object.
            throw new KDBizException("解析embedding服务调用返回值异常，返回值：" + content);
        }


    }


}
