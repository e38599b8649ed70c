/*
 * Sends a URL as the single user message to the chat-completions endpoint at API_URL and returns
 * the raw response body under "data". Only the "UrlReader" action (matched in any case) does
 * anything; any other action returns "data" as an empty string. The model and API key are taken
 * from the JSON in "configParams" first, with fallbacks, and I/O failures are rethrown as
 * KDBizException.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class HuoshanURLReaderAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(HuoshanURLReaderAction.class);
    private static final String authorization = "YOUR_API_KEY";
    private static final String urlReaderAction = "UrlReader";
    private static final String MODEL = "YOUR_BOT_ID";
    private static final String API_URL = "https://ark.cn-beijing.volces.com/api/v3/bots/chat/completions";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("huoshan url reader action :{},request keys:{}",action, map.keySet());
        Map<String, String> result = new HashMap<String, String>(0);
        result.put("data", "");
        if(urlReaderAction.equalsIgnoreCase(action)){
            String url = map.get("url");
            JSONObject cp = JSONObject.parseObject(map.get("configParams"));
            // Model precedence: the configParams "model", then the top-level "model" entry, then
            // the MODEL constant applied below. For example, an empty config model with a map
            // model of "m1" sends "m1".
            String model = StringUtils.defaultIfEmpty(cp.getString("model"), map.get("model"));
            // 构建请求参数
            JSONObject request = new JSONObject();
            request.put("stream",false);

            JSONArray messages = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("role", "user");
            message.put("content",url);
            messages.add(message);
            request.put("messages",messages);
            Map<String,String> header = new HashMap<>();
            String key = cp.getString("api_key");
            // Without an api_key in configParams, the Authorization header falls back to the
            // authorization constant.
            if(StringUtils.isEmpty(key)){
                header.put("Authorization", String.format("Bearer %s",authorization));
            }else{
                header.put("Authorization", String.format("Bearer %s",key));
            }

            if(StringUtils.isEmpty(model)){
                request.put("model",MODEL);
            }else {
                request.put("model",model);
            }
            try {
                logger.info("huoshan url reader url:{}",API_URL);
                logger.info("huoshan url reader request:{}",JSONObject.toJSONString(request));
                // Blocks until the endpoint answers, passing 5000 and 60000 as the timeout
                // arguments; the body is stored unparsed.
                String content = HttpXmlUtils.postApplicationJSON(API_URL,header, JSONObject.toJSONString(request),5000,60000);
                logger.info("huoshan url reader response:{}",content);
                result.put("data", content);
            } catch (IOException e) {
                logger.error("huoshan url reader  error:{}",e.getMessage());
                throw new KDBizException(e.getMessage());
            }
        }
        return result;
    }
}
