/*
 * Calls a third-party OpenAPI operation after getting an access token from the platform's OpenAPI
 * auth endpoint, then reshapes the reply into a result whose data holds an output string. call
 * applies the timeout and fills the request maps through BaseHandler. It chooses a token flow from
 * the token URL: a URL containing api/login.do uses the two-step appToken then login flow, and any
 * other URL uses the single-step token request. The token goes into the accesstoken header before
 * sendCall runs. The static token methods return null on failure, and only the two-step flow
 * writes error text into the caller's StringBuilder, which call puts into its failure message.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 苍穹OpenAPI AccessToken鉴权处理类：先获取accessToken，再以请求头accesstoken调用OpenAPI。
 */
public class CosmicAccessTokenAuthHandler extends BaseHandler implements IOpenAPIHandler{

    private static final Log logger = LogFactory.getLog(CosmicAccessTokenAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {

        // Only the operation parameters are serialised here; the config object holding the client
        // secret is not.
        logger.info("处理第三方OpenAPI工具苍穹AccessToken鉴权接口参数:{}", JSONObject.toJSONString(params.getOperationParam()));

        JSONObject toolParams = params.getToolParams();

        OperationParam operationParam = params.getOperationParam();

        // preHandler fills these maps from toolParams and the operation definition, and sendCall
        // then receives them; the header map also gets the accesstoken entry further down.
        Map<String, String> headerParamsMap = new HashMap<>(); // name => value
        Map<String, Object> queryParamsMap = new HashMap<>(); // name => value
        Map<String, Object> pathParamsMap = new HashMap<>(); // name => value

        String toolType = params.getToolType();
        logger.info("toolType:{}", toolType);

        Integer timeout = params.getTimeout();
        // 设置超时时间
        setReadTimeout(timeout);

        // 处理头部请求参数
        preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap,pathParamsMap);

        // The cast requires the caller to attach a CosmicAccessTokenAuthConfig; any other config
        // type throws ClassCastException here.
        CosmicAccessTokenAuthConfig config = (CosmicAccessTokenAuthConfig)params.getConfig();

        //Client_id
        String clientId = config.getClient_id();
        //Client_secret appSecret
        String clientSecret = config.getClient_secret();
        //AccountId
        String accountId = config.getAccountId();
        // 用户名
        String username = config.getUsername();
        //token获取地址
        String tokenUrl = config.getTokenUrl();

        logger.info("tokenUrl:{}", tokenUrl);

        String accessToken = null;

        // Only getAccessTokenByAppToken writes to sb, so when the other flows fail the message
        // below has no detail and the cause is only in the log.
        StringBuilder sb = new StringBuilder();
        if (tokenUrl.endsWith("api/login.do") || tokenUrl.indexOf("api/login.do") != -1) {
            logger.info("使用苍穹6.0以下版本的OpenAPI.");
            accessToken = getAccessTokenByAppToken(sb,tokenUrl, clientId, clientSecret, accountId, username);
        } else if (tokenUrl.endsWith("oauth2/getToken") || tokenUrl.indexOf("oauth2/getToken") != -1) {
            logger.info("使用苍穹6.0以上版本的OpenAPI.");
            accessToken = getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
        } else {
            // URLs that match neither pattern use the same single-step request as the
            // oauth2/getToken branch.
            accessToken = getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
        }

        // A null or empty token ends the call before the OpenAPI is contacted, and the failure
        // names the clientId and whatever text sb collected.
        if (!StringUtils.isEmpty(accessToken)){
            // This is put after preHandler, so it replaces any accesstoken header that preHandler
            // may already have placed in the map.
            headerParamsMap.put("accesstoken",accessToken);
        } else {
            String errMsg = sb.toString();
            return  BaseResult.fail(String.format("调用第三方OpenAPI接口,通过苍穹AccessToken鉴权获取accessToken失败,clientId(%s),%s",
                    clientId,errMsg));
        }

        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();

        // 构建请求体参数
        JSONObject data = buildRequestData(toolParams, operationParam);

        // Success is judged from the output text read below, not from br's own status.
        BaseResult br = sendCall(server, path, method, headerParamsMap, queryParamsMap,pathParamsMap, data); // 需要返回JSONObject

        JSONObject resdata = (JSONObject)br.getData();

        String output = resdata.getString("output");

        // Even for a failure, data carries an empty output key, so callers reading data.output get
        // an empty string rather than a missing key.
        if (StringUtils.isEmpty(output)) {
            BaseResult baseResult =  BaseResult.fail("OpenAPI接口返回为空");
            JSONObject dataJo = new JSONObject();
            dataJo.put("output","");
            baseResult.setData(dataJo);
            return baseResult;
        }

        // 处理返回结果，需要判断：errorCode = 0，操作成功;其他失败
        // 示例：{"errorCode":"0","message":"操作成功","data":[{"number":"10001","name":"1000","id":123456}]}
        JSONObject res = JSONObject.parseObject(output);

        // getString turns a numeric 0 into "0", so both "0" and 0 count as success; a missing
        // errorCode yields null and is treated as failure.
        String errCode = res.getString("errorCode");
        logger.info("调用苍穹OpenAPI返回errcode:{}",errCode);

        if (!StringUtils.equalsIgnoreCase(errCode,"0")) { // 返回失败处理
            String errorMsg = res.getString("message");
            BaseResult baseResult = BaseResult.fail(errorMsg);
            JSONObject dataJo = new JSONObject();
            dataJo.put("output","");
            baseResult.setData(dataJo);
            // The response's errorCode is kept on the result, and its message field becomes the
            // failure text.
            baseResult.setErrCode(errCode);
            return baseResult;
        }
        // A RESTful API tool gets the whole body, including errorCode and message, as output.
        // Other tool types get only the data member re-serialised, e.g.
        // [{"number":"10001","name":"1000","id":123456}] for the sample above.
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
            JSONObject dataJo = new JSONObject();
            dataJo.put("output", output);
            br.setData(dataJo);
        } else {
            Object cosmicData = res.get("data");
            JSONObject dataJo = new JSONObject();
            dataJo.put("output", JSONObject.toJSONString(cosmicData));
            br.setData(dataJo);
        }
        // br keeps the status that sendCall set; only its data has been replaced.
        return br;
    }

    /**
     * 苍穹6.0及以上版本的OpenAPI鉴权，获取accessToken
     * @return 获取失败时为null
     */
    public static String getAccessToken(String tokenUrl, String clientId, String clientSecret,String accountId,String username) {

        String accessToken = null;
        try {
            logger.info("get cosmic access token ,url:{},clientId:{},username:{},accountId:{}", tokenUrl, clientId, username, accountId);
            // The map is the third argument of postAppJson, with a fresh empty map as the second.
            Map<String, Object> queryParamsMap = new HashMap<>();
            queryParamsMap.put("client_id",clientId);
            queryParamsMap.put("client_secret",clientSecret);
            queryParamsMap.put("accountId",accountId);
            queryParamsMap.put("username", username);
            // nonce is 8 random letters and timestamp is epoch milliseconds, so each token request
            // carries a new pair.
            queryParamsMap.put("nonce", RandomStringUtils.randomAlphabetic(8));
            queryParamsMap.put("timestamp", String.valueOf(System.currentTimeMillis()));

            String result = HttpClientUtils.postAppJson(tokenUrl,new HashMap<>(),queryParamsMap);

            logger.info("get access token response empty:{}",StringUtils.isEmpty(result));
            if (!StringUtils.isEmpty(result)) {
                JSONObject response = JSONObject.parseObject(result);
                String errCode = response.getString("errorCode");
                logger.info("get access token response errorCode:{}",errCode);
                // Calling equalsIgnoreCase on the constant keeps a missing errorCode from
                // throwing; a null data member leaves the token null.
                if (Errors.OK.getCode().equalsIgnoreCase(errCode)) {
                    JSONObject data = response.getJSONObject("data");
                    if (data!= null) {
                        accessToken = data.getString("access_token");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a parse error on a non-JSON body, is only logged here, so
            // the caller sees just null and gets no error text.
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}",e.getMessage());
        }

        return accessToken;
    }

    /**
     * 苍穹6.0以下版本的OpenAPI鉴权：先获取appToken，再通过login.do获取accessToken
     * @param sb 收集错误信息
     * @param tokenUrl http://127.0.0.1/cosmic1/api/login.do
     * @return 获取失败时为null
     */
    public static String getAccessTokenByAppToken(StringBuilder sb,String tokenUrl, String clientId, String clientSecret,String accountId,String username) {

        String accessToken = null;
        try {

            String appTokenPrefix = tokenUrl.substring(0, tokenUrl.indexOf("api/login.do"));
            String appTokenUrl = String.format("%s%s",appTokenPrefix,"api/getAppToken.do");

            logger.info("appTokenPrefix:{},appTokenUrl:{}",appTokenPrefix,appTokenUrl);

            // getAppToken writes to the same sb, so its error text comes before any text from the
            // login step.
            String appToken = getAppToken(sb,appTokenUrl, clientId, clientSecret, accountId);

            // A blank app token skips the login request and null is returned; whatever reason
            // getAppToken found is already in sb.
            if (StringUtils.isBlank(appToken)) {
                logger.info("get app token error.");
            } else {
                logger.info("get cosmic access token by app token ,url:{},clientId:{},username:{},accountId:{}", tokenUrl, clientId, username, accountId);

                // The login step sends the user name with usertype UserName, the app token and the
                // account; the client secret is not sent again.
                Map<String, Object> queryParamsMap = new HashMap<>();
                queryParamsMap.put("user",username);
                queryParamsMap.put("usertype","UserName");
                queryParamsMap.put("apptoken",appToken);
                queryParamsMap.put("accountId",accountId);

                String result = HttpClientUtils.postAppJson(tokenUrl,new HashMap<>(),queryParamsMap);

                logger.info("get access token by app token response empty:{}",StringUtils.isEmpty(result));
                if (!StringUtils.isEmpty(result)) {
                    JSONObject response = JSONObject.parseObject(result);
                    String state = response.getString("state");
                    logger.info("get access token by app token response state:{}",state);

                    // This endpoint reports success through state "success" in any letter case,
                    // not through the errorCode used by the single-step flow.
                    if ("success".equalsIgnoreCase(state)) {
                        JSONObject data = response.getJSONObject("data");
                        if (data != null) {
                            accessToken = data.getString("access_token");
                        }
                    } else {
                        String errorMsg = response.getString("errorMsg");
                        logger.info("get access token by app token error,msg :{}",errorMsg);
                        // If errorMsg is null, StringBuilder.append writes the text null.
                        sb.append(errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            // The exception text goes into sb as well, so call's failure message shows it.
            sb.append(e.getMessage());
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AccessToken失败，错误信息：{}",e.getMessage());
        }

        return accessToken;
    }

    /**
     * Posts appId, appSecret and accountId to appTokenUrl and returns data.app_token when state is
     * success, and null otherwise. Error text from the reply or from an exception is appended to
     * sb.
     */
    public static String getAppToken(StringBuilder sb,String appTokenUrl,String clientId,String clientSecret,String accountId) {
        String appToken = null;
        try {
            logger.info("get app token url :{},clientId :{},accountId :{}",appTokenUrl, clientId, accountId);
            Map<String, Object> queryParamsMap = new HashMap<>();
            // The client id and secret are sent under the names appId and appSecret.
            queryParamsMap.put("appId",clientId);
            queryParamsMap.put("appSecret",clientSecret);
            queryParamsMap.put("accountId",accountId);

            String result = HttpClientUtils.postAppJson(appTokenUrl,new HashMap<>(),queryParamsMap);

            logger.info("get app token response empty:{}",StringUtils.isEmpty(result));
            if (!StringUtils.isEmpty(result)) {
                JSONObject response = JSONObject.parseObject(result);
                String state = response.getString("state");
                logger.info("get app token response state:{}",state);
                if ("success".equalsIgnoreCase(state)) {
                    JSONObject data = response.getJSONObject("data");
                    if (data!= null) {
                        appToken = data.getString("app_token");
                    }
                } else {
                    String errorMsg = response.getString("errorMsg");
                    logger.info("get app token error,msg :{}",errorMsg);
                    sb.append(errorMsg);
                }
            }
        } catch (Exception e) {
            logger.error("调用第三方OpenAPI工具苍穹AccessToken鉴权接口获取AppToken失败，错误信息：{}",e.getMessage());
            sb.append(e.getMessage());
        }

        return appToken;

    }
}
