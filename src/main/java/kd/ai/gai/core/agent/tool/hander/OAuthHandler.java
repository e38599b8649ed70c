/*
 * Calls a third-party OpenAPI operation using the OAuth client credentials grant. call fills the
 * request maps through BaseHandler, gets a token from the configured token URL, adds it as the
 * access_token query parameter and sends the call. getAccessToken returns null for an empty reply
 * body and throws KDBizException for an error reply or for any request or parse failure. call
 * turns those cases, and an empty token, into failed results, so the OpenAPI is contacted only
 * once a non-empty token exists.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OAuthResponse;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: OAuth客户端模式（client_credentials）鉴权处理类
 */
public class OAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(OAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {

        logger.info("处理第三方OpenAPI工具OAuth鉴权接口参数:{}", JSONObject.toJSONString(params.getOperationParam()));

        JSONObject toolParams = params.getToolParams();

        OperationParam operationParam = params.getOperationParam();

        Map<String, String> headerParamsMap = new HashMap<>(); // name => value
        Map<String, Object> queryParamsMap = new HashMap<>(); // name => value
        Map<String, Object> pathParamsMap = new HashMap<>(); // name => value

        Integer timeout = params.getTimeout();
        // 设置超时时间
        setReadTimeout(timeout);

        // 处理头部请求参数
        preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap,pathParamsMap);

        // The cast requires an OAuthCredentialsConfig; any other config type throws
        // ClassCastException.
        OAuthCredentialsConfig config = (OAuthCredentialsConfig)params.getConfig();

        String tokenUrl = config.getTokenUrl();
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        String scope = config.getScope();

        OAuthResponse response = null;
        try {
            // The try also covers buildRequestData and sendCall, so a KDBizException from them is
            // returned as a failure too; other exception types propagate.
            response = getAccessToken(tokenUrl, clientId,clientSecret,scope);
            if (response != null) {
                logger.info("通过OAuth客户端模式获取accessToken响应不为空");
                String accessToken = response.getAccess_token();
                if (!StringUtils.isEmpty(accessToken)){
                    // This is put after preHandler, so it replaces any access_token query value
                    // that came from the tool parameters.
                    queryParamsMap.put("access_token",accessToken);

                    String server = operationParam.getServer();
                    String path = operationParam.getPath();
                    String method = operationParam.getMethod();

                    // 构建请求体参数
                    JSONObject data = buildRequestData(toolParams, operationParam);
                    // The sendCall result is returned unchanged, with no errorCode check and no
                    // output reshaping.
                    BaseResult br = sendCall(server, path, method, headerParamsMap, queryParamsMap,pathParamsMap, data);
                    return br;
                } else {
                   return BaseResult.fail("OAuth鉴权客户端模式获取accessToken为空");
                }
            } else {
                return BaseResult.fail("OAuth鉴权客户端模式获取accessToken失败,接口响应为空");
            }
        } catch (KDBizException e) {
            logger.error(e.getMessage());
            return BaseResult.fail(e.getMessage());
        }
    }


    /**
     * 获取OAuthResponse，包含access_token
     * @return 接口返回为空时为null
     * @throws KDBizException 接口返回错误或请求出错时
     */
    private OAuthResponse getAccessToken(String tokenUrl, String clientId, String clientSecret, String scope) throws KDBizException {
        OAuthResponse response = null;
        try {
            Map<String, Object> queryParamsMap = new HashMap<>();
            // These go through HttpClientUtils.post rather than postAppJson; scope is put in the
            // map even when it is null.
            queryParamsMap.put("grant_type","client_credentials");
            queryParamsMap.put("client_id",clientId);
            queryParamsMap.put("client_secret",clientSecret);
            queryParamsMap.put("scope",scope);

            logger.info("oauth tokenUrl :{},clientId:{},scope:{}",tokenUrl,clientId,scope);

            String result = HttpClientUtils.post(tokenUrl,new HashMap<>(),queryParamsMap);
            logger.info("oauth 获取accessToken返回为空：{}", StringUtils.isEmpty(result));

            if (!StringUtils.isEmpty(result)) {
                JSONObject res = JSONObject.parseObject(result);
                // 返回错误
                if (res.containsKey("error")) {
                    // An error key marks an OAuth error reply, e.g. error invalid_client and
                    // description bad secret become the text invalid_client:bad secret.
                    String error = res.getString("error");
                    String errorDescription = res.getString("error_description");
                    logger.info(String.format("request access token response: (%s:%s)", error, errorDescription));
                    throw new KDBizException(String.format("%s:%s", error, errorDescription));
                }
                // With no error key, the body is mapped onto OAuthResponse, and call reads its
                // access_token.
                response = JSONObject.parseObject(result,OAuthResponse.class);
            }
        } catch (Exception e) {
            // The KDBizException thrown for an error reply is caught here as well and rethrown
            // with this prefix, so call's failure text ends in error:invalid_client:bad secret.
            logger.error("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:{}",e.getMessage());
            throw new KDBizException("第三方OpenAPI工具OAuth鉴权获取AccessToken出错,error:" + e.getMessage());
        }
        return response;
    }
}
