/*
 * Runs one searchCommon query on a TmsClient built from the given secretId and secretKey. It logs
 * the request and the response as fastjson strings around the call. A new client is created on
 * every call, so no state is shared between searches.
 */
package kd.ai.gai.core.agent.tool.tms.util;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.tms.TmsClient;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TmsSearchUtil {

    private static final Log logger = LogFactory.getLog(TmsSearchUtil.class);

    public static SearchCommonResponse search(SearchCommonRequest request, String secretId, String secretKey) {

        logger.info("aigc search request : {}", JSONObject.toJSONString(request));
        TmsClient hunyuanClient = new TmsClient(secretId, secretKey, "");
        // The two integer arguments are fixed here, so every caller gets the same values; the
        // response is returned exactly as the client gives it.
        SearchCommonResponse resp = hunyuanClient.searchCommon(request, 5000, 60000);
        logger.info("aigc search response : {}", JSONObject.toJSONString(resp));
        return resp;
    }
}
