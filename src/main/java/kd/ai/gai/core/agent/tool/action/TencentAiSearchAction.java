/*
 * Runs the "aiSearch" GPT action. It reads credentials from the JSON in the configParams entry,
 * builds a search request from the other string parameters, calls TmsClient.searchCommon with
 * fixed timeouts and flattens the response into a string map. invokeAction drives the flow:
 * handlerRequestParams validates and clamps the inputs before any remote call, and handlerResult
 * shapes the output. Any bad input ends in a KDBizException rather than a partial result.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.tms.TmsClient;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class TencentAiSearchAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(TencentAiSearchAction.class);

    /**
     * Matched case-insensitively, so "AISEARCH" also selects the search path; any other action
     * name is rejected.
     */
    private static final String AiSearchAction = "aiSearch";

    /**
     * In milliseconds; passed to searchCommon as the read timeout, after the connection timeout.
     */
    private static final int DEFAULT_READ_TIMEOUT = 20000;

    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        // A copy with configParams removed is logged so the credential values never reach the log;
        // the original map is kept whole for the call below.
        Map<String, String> logParam = param == null ? null : new HashMap<>(param);
        if (logParam != null) {
            logParam.remove("configParams");
        }
        logger.info("aiSearch,当前预置操作：{},请求参数:{}",action,logParam);
        Map<String,String> result = new HashMap<>(0);
        if (AiSearchAction.equalsIgnoreCase(action)) {
            String configParams = param.get("configParams");
            JSONObject cp = JSONObject.parseObject(configParams);
            String secretId = cp.getString("secretId");
            String secretKey = cp.getString("secretKey");
            // Both credentials must be non-empty before a client is built, so a misconfigured tool
            // fails here instead of at the remote call.
            if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。","TencentAiSearchAction_1", "ai-gai-core", new Object[0]));
            }
            TmsClient client = new TmsClient(secretId, secretKey, "");
            SearchCommonRequest request = handlerRequestParams(param);
            logger.info("腾讯AIGC搜索请求参数:{}",JSONObject.toJSONString(request));
            SearchCommonResponse response = client.searchCommon(request, DEFAULT_CONNECTION_TIMEOUT,
                    DEFAULT_READ_TIMEOUT);
            logger.info("腾讯AIGC搜索返回:{}",JSONObject.toJSONString(response));
            Map<String, String> resData = handlerResult(response);
            result.putAll(resData);
            return result;
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。","TencentAiSearchAction_5", "ai-gai-core", new Object[0]));
        }
    }

    private Map<String, String> handlerResult(SearchCommonResponse response) {
        Map<String, String> result = new HashMap<>(0);
        // Pages is serialized to a JSON string because the action result map only holds strings.
        result.put("Pages", JSONObject.toJSONString(response.getPages()));
        result.put("Query", response.getQuery());
        result.put("RequestId", response.getRequestId());
        return result;
    }

    private SearchCommonRequest handlerRequestParams(Map<String, String> param) {
        SearchCommonRequest request = new SearchCommonRequest();
        //query不能为空
        String query = param.get("query");
        // query is the only required input; a missing or empty value stops the call before any
        // network traffic.
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("query参数不存在，请检查后重试。","TencentAiSearchAction_2", "ai-gai-core", new Object[0]));
        }
        request.setQuery(query);
        //cnt 可选，数值有效性校验
        String cnt = param.get("cnt");
        if (!StringUtils.isEmpty(cnt)) {
            if (!StringUtils.isNumeric(cnt)) {
                throw new KDBizException(ResManager.loadKDString("cnt参数不是有效的数字，请检查后重试。","TencentAiSearchAction_3", "ai-gai-core", new Object[0]));
            }
            // Out-of-range counts are clamped, not rejected: "50" is sent as 30.
            Integer numCnt = Integer.parseInt(cnt);
            if (numCnt < 0) {
                numCnt = 10;
            } else if(numCnt > 30) {
                numCnt = 30;
            }
            request.setCnt(numCnt);
        }
        //tsn可选，数值有效性校验
        String tsn = param.get("tsn");
        if (!StringUtils.isEmpty(tsn)) {
            if (!StringUtils.isNumeric(tsn)) {
                throw new KDBizException(ResManager.loadKDString("tsn参数不是有效的数字，请检查后重试。","TencentAiSearchAction_4", "ai-gai-core", new Object[0]));
            }
            // tsn is capped at 6, so "9" is sent as 6 while "3" passes unchanged.
            Integer numTsn = Integer.parseInt(tsn);
            if (numTsn < 0) {
                numTsn = 6;
            } else if(numTsn > 6) {
                numTsn = 6;
            }
            request.setTsn(numTsn);
        }
        //category 可选
        String category = param.get("category");
        // Optional text fields are set only when non-empty, so an empty string leaves them unset
        // on the request.
        if (!StringUtils.isEmpty(category)) {
            request.setCategory(category);
        }
        //insite 可选，指定站点搜索
        String insite = param.get("insite");
        if (!StringUtils.isEmpty(insite)) {
        	request.setInsite(insite);
        }
        //vrid 可选
        String vrid = param.get("vrid");
        if (!StringUtils.isEmpty(vrid)) {
        	request.setVrid(vrid);
        }
        return request;
    }

}
