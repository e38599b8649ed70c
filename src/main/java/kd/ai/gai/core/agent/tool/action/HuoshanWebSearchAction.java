/*
 * Runs a web search by sending the query as a single user message to the chat-completions endpoint
 * at API_URL and returns the raw response body under "data". Unlike the URL reader, nothing falls
 * back. The action must equal "WebSearch" in any case, configParams must hold an api_key, and the
 * top-level query and model entries must be non-empty; each failure raises a localized
 * KDBizException. handleRequestParams builds the body, and invokeAction adds the bearer header and
 * performs the POST.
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
 * 火山方舟联网搜索ACTION
 *
 */
public class HuoshanWebSearchAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(HuoshanWebSearchAction.class);
    private static final String webSearchAction = "WebSearch";
    private static final int DEFAULT_READ_TIMEOUT = 60000;
    private static final String API_URL = "https://ark.cn-beijing.volces.com/api/v3/bots/chat/completions";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("火山方舟联网搜索,当前预置操作：{}", action);
        Map<String, String> result = new HashMap<>(0);
        result.put("data", "");
        if (webSearchAction.equalsIgnoreCase(action)) {

            // 从配置参数中提取apiKey
            String configParams = param.get("configParams");
            JSONObject cp = JSONObject.parseObject(configParams);
            // The key is checked before the body is built, so a missing key is reported even when
            // query or model is also missing.
            String apiKey = cp.getString("api_key");
            if (StringUtils.isEmpty(apiKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的api_key为空，请检查后重试。", "HuoshanWebSearchAction_1", "ai-gai-core", new Object[] {}));
            }

            // 处理请求参数
            JSONObject request = handleRequestParams(param);

            // 处理header
            Map<String, String> header = new HashMap<String, String>();
            header.put("Authorization", String.format("Bearer %s", apiKey));

            // 发送请求
            try {
                logger.info("火山方舟联网搜索 url:{}", API_URL);
                logger.info("火山方舟联网搜索 request:{}", JSONObject.toJSONString(request));
                // The second timeout argument is DEFAULT_READ_TIMEOUT (60000 ms). An IOException
                // is logged and rethrown as a KDBizException that carries only its message.
                String content = HttpXmlUtils.postApplicationJSON(API_URL, header, JSONObject.toJSONString(request), 5000, DEFAULT_READ_TIMEOUT);
                logger.info("huoshan web search response:{}", content);
                result.put("data", content);
                return result;
            } catch (IOException e) {
                logger.error("火山方舟联网搜索 error:{}", e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "HuoshanWebSearchAction_4", "ai-gai-core", new Object[] {}));
        }
    }

    /**
     * Checks query before model, so with both missing only the query error is raised. For example,
     * query "q" and model "m" give
     * {"stream":false,"messages":[{"role":"user","content":"q"}],"model":"m"}.
     */
    private JSONObject handleRequestParams(Map<String, String> param) {
        JSONObject request = new JSONObject();
        String query = param.get("query");
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("query参数不存在，请检查后重试。", "HuoshanWebSearchAction_2", "ai-gai-core", new Object[] {}));
        }

        String model = param.get("model");
        if (StringUtils.isEmpty(model)) {
            throw new KDBizException(ResManager.loadKDString("model参数不存在，请检查后重试。", "HuoshanWebSearchAction_3", "ai-gai-core", new Object[] {}));
        }

        request.put("stream", false);
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");
        message.put("content", query);
        messages.add(message);
        request.put("messages", messages);
        request.put("model", model);
        return request;
    }
}
