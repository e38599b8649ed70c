/*
 * Implements the webSearchPro GPT action. It checks that configParams supplies api_key, builds a
 * non-streaming request for the web-search-pro tool from the query parameter, and posts it as JSON
 * with the key in the Authorization header. The response body is returned unparsed under "data". A
 * missing key, empty query, unknown action or network error ends in KDBizException.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 智谱专业搜索，使用工具接口
 */
public class ZhiPuWebSearchProAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(ZhiPuWebSearchProAction.class);
    private static final String webSearchAction = "webSearchPro";

    //搜索工具名称
    private static final String TOOL_NAME = "web-search-pro";
    //默认超时时间
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    private static final String SEARCH_URL = "https://open.bigmodel.cn/api/paas/v4/tools";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("智谱专业搜索,当前预置操作：{},请求参数:{}", action, param == null ? null : param.keySet());
        Map<String, String> result = new HashMap<>(0);
        // Replaced by the response on success; every other path throws, so this empty value is not
        // returned by the code shown.
        result.put("data", "");
        // Case-insensitive match, so "WEBSEARCHPRO" is accepted too.
        if (webSearchAction.equalsIgnoreCase(action)) {
            //获取api_key
            String configParams = param.get("configParams");
            JSONObject cp = JSONObject.parseObject(configParams);
            String apiKey = cp.getString("api_key");
            if (StringUtils.isEmpty(apiKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的api_key为空，请检查后重试。", "ZhiPuWebSearchProAction_1", "ai-gai-core"));
            }
            //组装请求参数
            JSONObject request = handleRequestParams(param);
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", apiKey);
            try {
                logger.info("智谱专业搜索 url:{},header:{},timeout:{}", SEARCH_URL, header.keySet(), DEFAULT_READ_TIMEOUT);
                logger.info("智谱专业搜索 request:{}", JSONObject.toJSONString(request));
                // Connect timeout is 5000 ms and read timeout 60000 ms; the response text is
                // passed back without checking its content.
                String content = HttpXmlUtils.postApplicationJSON(SEARCH_URL, header, JSONObject.toJSONString(request), 5000, DEFAULT_READ_TIMEOUT);
                logger.info("智谱专业搜索 response:{}", content);
                result.put("data", content);
                return result;
            } catch (IOException e) {
                logger.error("智谱专业搜索 error:{}", e.getMessage());
                // Only the IOException message is kept in the rethrown exception.
                throw new KDBizException(e.getMessage());
            }
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "ZhiPuWebSearchProAction_3", "ai-gai-core"));
        }
    }

    /**
     * 组装请求参数
     */
    private JSONObject handleRequestParams(Map<String, String> param) {
        //获取query参数
        String query = param.get("query");
        //判空处理
        if (StringUtils.isEmpty(query)) {
            // Thrown for a null or empty query, before the request is built.
            throw new KDBizException(ResManager.loadKDString("query参数不存在，请检查后重试。", "ZhiPuWebSearchProAction_2", "ai-gai-core"));
        }
        //创建请求对象
        JSONObject request = new JSONObject();
        //设置请求的工具名称
        request.put("tool", TOOL_NAME);
        //设置非流式返回
        request.put("stream", Boolean.FALSE);
        //设置请求内容
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");
        // Unlike the assistant request in ZhiPuAISearchAction, content here is the plain query
        // string, not an array of typed parts.
        message.put("content", query);
        messages.add(message);
        request.put("messages", messages);
        return request;
    }
}
