/*
 * Runs third-party tools described by an OpenAPI document stored in the tool config under
 * "swaggerSchema". callApi parses that document into operations keyed by id, returns a fail result
 * when the requested operationId is absent, and otherwise passes the matched OperationParam to the
 * inherited handlerCall. Results come back unchanged. The service is a lazily created singleton
 * using double-checked locking.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAPIService extends APIService{

    private final static Log logger = LogFactory.getLog(OpenAPIService.class);
    private OpenAPIService() {
        super();
    }

    private volatile static OpenAPIService service;

    public static OpenAPIService getService() {
        if (service == null) {
            synchronized (OpenAPIService.class) {
                if (service == null) {
                    service = new OpenAPIService();
                }
            }
        }
        return service;
    }

    /**
     * Logs the call, then delegates to the inherited one-argument callApi.
     */
    public BaseResult call(ThirdOpenAPI api) {
        logger.info("执行调用第三方OpenAPI工具接口参数:{}", JSONObject.toJSONString(api));
        return callApi(api);
    }

    public BaseResult callOpenAPITool(String toolConfig, JSONObject toolParams){
        // Only the tool parameters are given; the first two constructor arguments are null.
        return callApi(toolConfig, new ThirdOpenAPI(null, null, toolParams));
    }

    @Override
    public Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
        JSONObject swagger = JSONObject.parseObject(toolConfig);
        String swaggerConfig = swagger.getString("swaggerSchema");
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(swaggerConfig);
        return operationParamMap;
    }

    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api) {
        ThirdOpenAPI thirdOpenAPI = (ThirdOpenAPI) api;
        JSONObject toolParams = thirdOpenAPI.getToolParams();
        String operationId = toolParams.getString("operationId");
        Map<String, OperationParam> operationParamMap = parserOperationParam(toolConfig, operationId);
        // An unknown operationId gives a fail BaseResult naming the id instead of throwing.
        if(!operationParamMap.containsKey(operationId)){
            BaseResult br = BaseResult.fail(String.format("工具中不存在名为%s的接口", operationId));
            return br;
        }
        OperationParam operationParam = operationParamMap.get(operationId);
        return handlerCall(toolConfig, api, operationParam);
    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return originResult;
    }
}
