/*
 * Fetches recommended questions for the current product from the knowledge service, caches the raw
 * response per product, account and user, and turns question lists into numbered SuggestedAskData
 * items; it also posts user feedback. getSuggestedAskData takes the HTTP path, which fills the
 * cache, while getSuggestedAskDataFromCache only reads that cache and so returns an empty list
 * until a fetch has succeeded for the same product, account and user. Each request first obtains
 * an auth code and signed headers from CloudPlatFormAuth.
 */
package kd.ai.gai.vipknowledge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.util.ProductUtil;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * knowledge region
 */
public class KnowledgeOpenApiService {

    public static final String RECOMMEND_API = "/openapi/cosmic/gpt/recommend";

    private static final Log logger = LogFactory.getLog(KnowledgeOpenApiService.class);

    /**
     * Holds the raw JSON array text written by getRecommendQuestion; entries are put without an
     * expiry.
     */
    private static final DistributeSessionlessCache cache;

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                null, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * Key prefix; the full key is prefix + product value + account id + current user id with no
     * separators, e.g. "gai_RQuestion_" + "p1" + "100" + "7".
     */
    public static final String GAI_RECOMMEND_QUESTION = "gai_RQuestion_";

    private KnowledgeOpenApiService() {
    }

    /**
     * 获取推荐问
     *
     * @return 问题
     */
    public static List<SuggestedAskData> getSuggestedAskData() {
        // 查询产品
        ProductUtil.ProductType productType = ProductUtil.getProductType();
        logger.info("getSuggestedAskData:" + productType.getName());
        JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo();
        // The product name is used as a key into the app config, and the value found there is what
        // the API receives as productId and what goes into the cache key.
        List<String> question = getRecommendQuestion(appConfigInfo.getString(productType.getName()));
        if (question.isEmpty()) {
            return Collections.emptyList();
        }
        return buildSuggestedAskData(question);
    }

    /**
     * 获取推荐问
     *
     * @return 问题
     */
    public static List<SuggestedAskData> getSuggestedAskDataFromCache() {
        // 查询产品
        ProductUtil.ProductType productType = ProductUtil.getProductType();
        logger.info("getSuggestedAskData:" + productType.getName());
        JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo();

        // Built the same way as the key in getRecommendQuestion, because getSuggestedAskData
        // passes this same config value as productId; if the two key formats diverge, reads will
        // always miss.
        String cacheValue = (String) cache.get(GAI_RECOMMEND_QUESTION
                + appConfigInfo.getString(productType.getName()) + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId());
        if (StringUtils.isNotEmpty(cacheValue)) {
            // The cached value is the unmodified API response, so it is parsed exactly as a fresh
            // response would be.
            List<String> question = JSON.parseArray(cacheValue, String.class);
            if (question.isEmpty()) {
                return Collections.emptyList();
            }
            return buildSuggestedAskData(question);
        }
        return Collections.emptyList();
    }

    private static List<SuggestedAskData> buildSuggestedAskData(List<String> question) {
        // Ids are the list positions as strings, "0", "1", ..., and the question order is kept.
        List<SuggestedAskData> suggestedAskDatas = new ArrayList<>(question.size());
        for (int i = 0; i < question.size(); i++) {
            String s = question.get(i);
            SuggestedAskData suggestedAskData = new SuggestedAskData();
            suggestedAskData.setId(i + "");
            suggestedAskData.setName(s);
            suggestedAskDatas.add(suggestedAskData);
        }
        return suggestedAskDatas;
    }

    /**
     * 获取知识推荐问
     */
    public static List<String> getRecommendQuestion(String productId) {
        logger.info("getRecommendQuestion: get from api");
        JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo();
        // If authentication fails this is "", and the request is still sent with an empty
        // auth_code.
        String code = CloudPlatFormAuth.getAuthCode(appConfigInfo);
        // A sorted map, so sign concatenates auth_code before productId; these are the same values
        // placed in the query string.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("auth_code", code);
        params.put("productId", productId);

        Map<String, String> header = CloudPlatFormAuth.getHeader(appConfigInfo, params);
        String returnData = HttpClientUtils.get(appConfigInfo.getString(CloudPlatFormAuth.KNOWLEDGE_URL) + RECOMMEND_API
                + "?auth_code=" + code
                + "&productId=" + productId, header, new TreeMap<String, String>());
        try {
            if (StringUtils.isNotEmpty(returnData)) {
                // Parsing happens before the put, so only a response that parses as a string array
                // is cached; a parse failure is logged with the raw body and yields an empty list.
                List<String> data = JSON.parseArray(returnData, String.class);
                cache.put(GAI_RECOMMEND_QUESTION + productId
                        + RequestContext.get().getAccountId() + RequestContext.get().getCurrUserId(), returnData);

                return data;
            }
        } catch (Exception e) {
            logger.warn(e);
            logger.warn(returnData);
        }
        return Collections.emptyList();
    }

    /**
     * 反馈
     */
    public static String userFeedback(Map<String, Object> body) throws IOException {
        // Only auth_code is signed; the body is sent as JSON and an IOException reaches the
        // caller.
        JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo();
        String code = CloudPlatFormAuth.getAuthCode(appConfigInfo);
        TreeMap<String, String> params = new TreeMap<>();
        params.put("auth_code", code);

        Map<String, String> header = CloudPlatFormAuth.getHeader(appConfigInfo, params);

        return HttpClientUtils.postAppJson(appConfigInfo.getString(CloudPlatFormAuth.KNOWLEDGE_URL)
                + "/openapi/cosmic/gpt/feedback?auth_code=" + code, header, body);
    }

}
