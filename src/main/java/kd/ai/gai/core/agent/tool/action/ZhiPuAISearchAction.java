/*
 * Implements the AiSearch GPT action. It wraps the user's query in a streaming chat request to a
 * remote assistant endpoint, authenticating with api_key from configParams. HttpXmlUtils returns
 * the complete event-stream response as one string. parser then walks it line by line, collecting
 * tool outputs and assistant text into one JSON object, which is returned serialized under "data".
 * handleRequestParams must succeed before any request is sent, and an unknown action or missing
 * key throws KDBizException.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 智谱AI搜索，使用大模型的助手接口
 */
public class ZhiPuAISearchAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(ZhiPuAISearchAction.class);
    private static final String webSearchAction = "AiSearch";

    //默认超时时间
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    private static final String AI_ASSISTANT_ID = "659e54b1b8006379b4b2abd6";

    private static final String assistant_url = "https://open.bigmodel.cn/api/paas/v4/assistant";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("智谱AI搜索,当前预置操作：{},请求参数:{}", action, param == null ? null : param.keySet());
        Map<String, String> result = new HashMap<>(0);
        // "data" starts as an empty string; the success path replaces it with the parsed search
        // result and every other path throws.
        result.put("data", "");
        if (webSearchAction.equalsIgnoreCase(action)) {
            //获取api_key
            String configParams = param.get("configParams");
            // configParams must be a JSON object string holding api_key.
            JSONObject cp = JSONObject.parseObject(configParams);
            String apiKey = cp.getString("api_key");
            if (StringUtils.isEmpty(apiKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的api_key为空，请检查后重试。", "ZhiPuAISearchAction_1", "ai-gai-core"));
            }
            JSONObject data = handleRequestParams(param);
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", apiKey);
            // Asks for server-sent events, matching the stream flag set in handleRequestParams.
            header.put("Accept", "text/event-stream");
            try {
                logger.info("智谱AI搜索 url:{},header:{},超时时间:{}", assistant_url, header.keySet(), DEFAULT_READ_TIMEOUT);
                logger.info("智谱AI搜索 request:{}", JSONObject.toJSONString(data));
                // Connect timeout is 5000 ms and read timeout 60000 ms; the call returns only
                // after the whole stream has been read, so parsing starts once the answer is
                // complete.
                String res = HttpXmlUtils.postApplicationJSON(assistant_url, header, JSONObject.toJSONString(data), 5000, DEFAULT_READ_TIMEOUT);
                logger.info("智谱AI搜索 response:{}", res);
                // parser does not throw on read errors; it logs them and returns what it gathered
                // so far.
                JSONObject searchResult = parser(res);
                result.put("data", JSONObject.toJSONString(searchResult));
                return result;
            } catch (IOException e) {
                logger.error("智谱AI搜索 error:{}", e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "ZhiPuAISearchAction_3", "ai-gai-core"));
        }

    }

    /**
     * 解析搜索结果
     *
     * @param data 响应结果
     * #读取网页 read_urls
     * #搜索网页 search_urls
     * #搜索语句 input
     * #搜索到的网页做什么事情 reader_info
     * #给用户的回答 content
     */
    private JSONObject parser(String data) {
        // read_urls and search_urls are created up front so they are present even when no tool
        // output arrives; content is added only after every line is processed.
        JSONObject res = new JSONObject();
        res.put("read_urls", new JSONArray());
        res.put("search_urls", new JSONArray());
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(data.getBytes("utf-8"));
            // Each line is one event of the stream; blank separator lines are skipped below.
            List<String> messages = IOUtils.readLines(is, "utf-8");
            StringBuilder sb = new StringBuilder();
            for (String message : messages) {
                if (StringUtils.isEmpty(message)) {
                    continue;
                }
                // Removes the six-character "data: " event prefix, so "data: {...}" becomes the
                // bare JSON text; lines without the prefix are used as they are.
                String result = message.startsWith("data: ") ? message.substring(6) : message;
                // Only events carrying choices[0].delta are considered; the others are ignored.
                if (JSONPath.contains(result, "$.choices[0].delta")) {
                    String role = JSONPath.read(result, "$.choices[0].delta.role", String.class);
                    // Tool events carry the browser's search and click steps, while assistant
                    // events carry answer text.
                    if (StringUtils.endsWithIgnoreCase(role, "tool")) {
                        String type = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].type", String.class);
                        if (StringUtils.endsWithIgnoreCase("web_browser", type)) {
                            String input = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].web_browser.input", String.class);
                            if (!StringUtils.isEmpty(input)) {
                                // matches needs the whole input to fit, so it must begin with
                                // msearch or mclick; since . does not match line breaks, an input
                                // containing a newline matches neither. A later event overwrites
                                // the value stored by an earlier one.
                                if (input.matches("msearch(.*)")) {
                                    res.put("input", input);
                                }
                                if (input.matches("mclick(.*)")) {
                                    res.put("reader_info", input);
                                }

                            }
                            JSONObject webBrowser = JSONPath.read(result, "$.choices[0].delta.tool_calls[0].web_browser", JSONObject.class);
                            JSONArray outputs = webBrowser.getJSONArray("outputs");
                            if (outputs == null || outputs.isEmpty()) {
                                continue;
                            }
                            // Outputs accumulate across all events: a delta with exactly one
                            // output adds it to read_urls, and one with two or more adds them all
                            // to search_urls; for example, three outputs go to search_urls.
                            if (outputs.size() == 1) {
                                res.getJSONArray("read_urls").addAll(outputs);
                            } else {
                                res.getJSONArray("search_urls").addAll(outputs);
                            }
                        }
                    } else if (StringUtils.endsWithIgnoreCase(role, "assistant")) {
                        String msgStatus = JSONPath.read(result, "$.status", String.class);
                        // Answer text is appended only while the event's top-level status ends
                        // with in_process, in arrival order, so deltas "Hel" and "lo" give
                        // "Hello".
                        if (StringUtils.endsWithIgnoreCase(msgStatus, "in_process")) {
                            String content = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                            sb.append(content);
                        }
                    }
                }
            }
            res.put("content", sb.toString());
        } catch (UnsupportedEncodingException e) {
            logger.error("智谱AI搜索 UnsupportedEncodingException error:{}", e.getMessage());
        } catch (IOException e) {
            logger.error("智谱AI搜索 IOException error:{}", e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("智谱AI搜索 IOException error:{}", e.getMessage());
                }
            }
        }
        // Returned even after a logged read error, in which case content may be absent.
        return res;
    }

    /**
     * 处理请求参数
     *
     * @param param 请求参数
     */
    private JSONObject handleRequestParams(Map<String, String> param) {
        //获取query参数
        String query = param.get("query");
        //判空处理
        if (StringUtils.isEmpty(query)) {
            // Thrown for a null or empty query, before any request object is built.
            throw new KDBizException(ResManager.loadKDString("query参数不存在，请检查后重试。", "ZhiPuAISearchAction_2", "ai-gai-core"));
        }
        //创建顶层请求对象
        JSONObject data = new JSONObject();
        //设置assistant_id
        data.put("assistant_id", AI_ASSISTANT_ID);
        data.put("model", "glm-4-assistant");
        // Streaming is requested here, which is why parser reads the response as event lines.
        data.put("stream", Boolean.TRUE);
        //创建messages内容
        JSONArray messages = new JSONArray();
        //添加用户消息
        JSONObject message = new JSONObject();
        message.put("role", "user");
        //设置content内容
        JSONArray content = new JSONArray();
        // The message content is an array of typed parts; this request sends one text part holding
        // the query.
        JSONObject contentItem = new JSONObject();
        contentItem.put("type", "text");
        contentItem.put("text", query);
        content.add(contentItem);
        message.put("content", content);
        messages.add(message);
        data.put("messages", messages);
        return data;
    }
}
