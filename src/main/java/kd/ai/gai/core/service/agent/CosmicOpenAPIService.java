/*
 * Invokes a platform OpenAPI and returns its reply as an OpenApiResult. A single lazily created
 * instance is shared through getService. The call validates the apiId and gets the API record from
 * CosmicOpenAPIUtils, which checks whether the API can be run this way. It then invokes the
 * record's urlformat with the caller's request data and headers. The reply is normalized according
 * to the record's isoutparawithoutstatus flag.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPI;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class CosmicOpenAPIService {
    private static final Log logger = LogFactory.getLog(CosmicOpenAPIService.class);

    private CosmicOpenAPIService() {
    }
    /**
     * volatile together with the double check inside the lock in getService means at most one
     * instance is created. Other threads also see it only once it is fully constructed.
     */
    private static   volatile CosmicOpenAPIService service = null;
    public static CosmicOpenAPIService getService() {
        if (service == null) {
            synchronized(CosmicOpenAPIService.class) {
                if (service == null) {
                    service = new CosmicOpenAPIService();
                }
            }
        }

        return service;
    }

    /**
     * A null or zero apiId throws KDBizException. An OpenApiException from the SDK is instead
     * returned as a failed result carrying the exception's message and code.
     */
    public OpenApiResult call(CosmicOpenAPI api){

        logger.info("执行调用苍穹OpenAPI接口参数:{}", JSONObject.toJSONString(api.getApiId()));
        Long apiId = api.getApiId();
        if (apiId == null || apiId == 0L) {
            throw new KDBizException(ResManager.loadKDString("参数错误，apiId不能为空。","CosmicOpenAPIService_1","ai-gai-core"));
        }
        // 校验是否能执行及能执行要如何执行
        DynamicObject apiJo = CosmicOpenAPIUtils.checkIsSupportCosmicOperationOpenAPI(apiId);
        // 根据此标记判断api返回值是否为标准openapi返回值
        Boolean withoutStatus = apiJo.getBoolean("isoutparawithoutstatus");
        Map<String, Object> requestData = api.getRequestData();
        // 请求头和请求参数处理 请求头K-V 示例："k1": "v1",包含token
        Map<String, String> header = api.getHeader();
        // OpenAPI
        String apiUrl = apiJo.getString("urlformat");

        OpenApiResult openApiResult = null;
        try{
            Object result = OpenApiSdkUtil.invokeOpenApi(apiUrl, requestData, header);

            // 如果没有统一返回值OK的 直接返回
            if (withoutStatus){
                openApiResult = OpenApiResult.builder().success(result);
                // 设置无苍穹openapi无errorcode
                openApiResult.setErrorCode(ApiErrorCode.OK.getStatusCode());
                return openApiResult;
            } else {
                openApiResult = result != null ? (OpenApiResult)result: OpenApiResult.builder().fail(ApiErrorCode.Data_Invalid.toString(), ApiErrorCode.Data_Invalid.getStatusCode());
                return openApiResult;
            }
        }catch(OpenApiException e){
            openApiResult = OpenApiResult.builder().fail(e.getMessage(),e.getCode());
            return openApiResult;
        }

    }

}
