/*
 * Runs knowledge-base retrieval through two remote calls to the AIKMService business service via
 * DispatchServiceHelper, addressed by the cloud, app, service and method constants below. Both
 * public entry points send their arguments positionally to a retrieval method. They then pass the
 * raw result list to convertResult, which makes a second call to convertToKMSearchResults and
 * returns its "results" entry as a fastjson JSONArray. The two entry points differ only in the
 * remote method name and in whether repositories are given as plain ids or as maps.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class KmServiceHelper {
    private static final Log log = LogFactory.getLog(KmServiceHelper.class);

    public static final String AI_CLOUD_ID = "ai";

    public static final String KM_APP_ID = "aikm";

    public static final String KM_SERVICE_NAME = "AIKMService";

    public static final String KM_RETRIEVAL_METHOD_NAME = "retrieval";

    public static final String KM_CONVERT_METHOD_NAME = "convertToKMSearchResults";

    public static final String KM_RETRIEVAL_GROUP_METHOD_NAME = "retrievalWithGroups";
    /**
     * 问题
     */
    public static final String Q = "Q_ONLY";

    /**
     * 问答对
     */
    public static final String QA = "QA_ONLY";

    /**
     * 文本和问答对
     */
    public static final String TEXT_QA = "TEXT_QA";

    public static final String Q_CONTENT = "Q_CONTENT_ONLY";

    /**
     * 调用km服务进行知识检索
     *
     * @param query        用户输入的问题
     * @param repoIdList   知识库id
     * @param searchMode   检索模式
     * @param topK         要查询到最大单元数量
     * @param similarity   相似度
     * @param rerank       是否开启重排序
     * @param rerankNumber 重排序参数
     * @return 知识检索的结果
     */
    public static JSONArray retrieval(String query, List<Long> repoIdList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber) {
        // The array is positional, so its order and types must match the remote retrieval method's
        // parameters.
        Object[] params = {query, repoIdList, searchMode, topK, similarity, rerank, rerankNumber};
        List<Object> vectorResults = (List<Object>) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, params);
        return convertResult(query, repoIdList, searchMode, topK, similarity, rerank, rerankNumber, vectorResults);
    }


    /**
     * 调用km服务进行知识检索
     *
     * @param query      用户输入的问题
     * @param repoList   知识库信息
     * @param searchMode 检索模式
     * @param topK       要查询到最大单元数量
     * @param similarity 相似度
     * @return 知识检索的结果
     */
    public static JSONArray retrievalWithGroup(String query, List<Map<String, Object>> repoList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber) {
        Object[] params = {query, repoList, searchMode, topK, similarity, rerank, rerankNumber};
        List<Object> vectorResults = (List<Object>) DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_GROUP_METHOD_NAME, params);
        return convertResult(query, repoList, searchMode, topK, similarity, rerank, rerankNumber, vectorResults);
    }


    private static JSONArray convertResult(String query, Object repoList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber, List<Object> vectorResults) {
        // The first call's result must be non-null here, since toString is called on it before any
        // check.
        log.info("<通用知识库>知识库检索调用微服务,vectorResults:[{}]", vectorResults.toString());
        // Only the raw results and searchMode reach the conversion call; the other arguments are
        // kept only for the error log.
        Map<String,Object> result = (Map<String,Object>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_CONVERT_METHOD_NAME, new Object[] {vectorResults, searchMode});
        // A null map and a missing "results" entry both end in the same KDBizException.
        if(result == null){
            throw new KDBizException("KM服务返回结果异常");
        }
        Object resultsObj = result.get("results");
        if(resultsObj == null){
            throw new KDBizException("KM服务返回结果异常");
        }
        try{
            // Serializing and reparsing turns whatever structure the service returned into a
            // JSONArray. If it is not a JSON array, parseArray fails, the inputs are logged with
            // the cause, and a new KDBizException without the cause is thrown.
            String resultsJsonStr = JSON.toJSONString(resultsObj);
            return JSON.parseArray(resultsJsonStr);
        }catch (Exception e){
            log.error("<通用知识库>知识库检索调用微服务,KM服务返回结果处理异常,query:[{}],repoList:[{}],searchMode:[{}],topK:[{}],similarity:[{}],rerank:[{}],rerankNumber:[{}],vectorResults:[{}]",query,repoList, searchMode, topK, similarity, rerank, rerankNumber,vectorResults.toString(), e);
            throw new KDBizException("KM服务返回结果处理异常");
        }
    }

}
