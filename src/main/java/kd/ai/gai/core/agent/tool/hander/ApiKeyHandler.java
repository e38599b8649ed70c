/*
 * Calls a third-party OpenAPI operation that authenticates with an API key. call sets the read
 * timeout and lets BaseHandler.preHandler fill the header, query and path maps from the
 * AI-generated tool parameters and the operation metadata. It then adds the configured key name
 * and value to the header or query map, depending on the configured location. Finally it builds
 * the request body and returns the result of BaseHandler.sendCall.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * API key 鉴权
 */
public class ApiKeyHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(ApiKeyHandler.class);

    @Override
    public BaseResult call(APIParam params) {
        // 不记录鉴权配置，避免API Key写入日志
        logger.info("处理第三方OpenAPI工具APIKey鉴权接口参数:{}", JSONObject.toJSONString(params.getToolParams()));
        JSONObject toolParams = params.getToolParams(); // 参数（AI生成的）
        OperationParam operationParam = params.getOperationParam(); // 配置 + 元数据


        // 获取Api Key认证参数
        Map<String, String> headerParamsMap = new HashMap<>();
        Map<String, Object> queryParamsMap = new HashMap<>();
        Map<String, Object> pathParamsMap =  new HashMap<>();
        Integer timeout = params.getTimeout();
        // The timeout is set on this handler before sendCall runs.
        this.setReadTimeout(timeout);
        // The cast assumes the parameters carry an APIKeyAuthConfig, and any other config type
        // throws ClassCastException here.
        APIKeyAuthConfig config = (APIKeyAuthConfig)params.getConfig();
        String location = config.getLocation();// header、cookie、query
        String paramName = config.getParamName();
        String paramValue = config.getParamValue();
        // 组装参数
        super.preHandler(toolParams, operationParam, headerParamsMap, queryParamsMap, pathParamsMap);
        // Locations are compared ignoring case, so "Header" also matches. A location matching none
        // of the three values adds the key to no map.
        if (StringUtils.equalsIgnoreCase(location, SecurityScheme.In.HEADER.getValue())) {
            headerParamsMap.put(paramName, paramValue);
        } else if (StringUtils.equalsIgnoreCase(location, SecurityScheme.In.QUERY.getValue())) {
            queryParamsMap.put(paramName, paramValue);
        } else if (StringUtils.equalsIgnoreCase(location, SecurityScheme.In.COOKIE.getValue())) {
            // cookie 位置暂不处理
        }

        String server = operationParam.getServer();// 服务地址
        String path = operationParam.getPath();// 服务方法路径
        String method = operationParam.getMethod();// api的调用方法 GET、POST

        // The body is built from the tool parameters and operation metadata only, separately from
        // the header, query and path maps used for authentication.
        JSONObject data = super.buildRequestData(toolParams, operationParam);
        return super.sendCall(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
    }
}
