/*
 * Calls a third-party OpenAPI operation with no authentication step. It applies the timeout, lets
 * preHandler fill the header, query and path maps, builds the body with buildRequestData and
 * returns sendCall's result as is. Unlike the token handlers, it does not reshape the reply into
 * an output field.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 无认证处理类
 */
public class NoAuthHandler extends BaseHandler implements IOpenAPIHandler {

    private static final Log logger = LogFactory.getLog(NoAuthHandler.class);

    @Override
    public BaseResult call(APIParam params) {

        // The whole APIParam is serialised here, not only the operation parameters.
        logger.info("处理第三方OpenAPI工具无鉴权接口参数:{}", JSONObject.toJSONString(params));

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

        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();

        // 构建请求体参数
        JSONObject data = buildRequestData(toolParams, operationParam);

        return sendCall(server, path, method, headerParamsMap, queryParamsMap,pathParamsMap, data);
    }
}
