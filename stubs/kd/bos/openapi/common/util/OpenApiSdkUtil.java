// Stand-in of the host platform API (kd.bos): calls to the host's OpenAPI gateway, which this host does not have.
package kd.bos.openapi.common.util;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;

public class OpenApiSdkUtil {
    private static final Log log = LogFactory.getLog(OpenApiSdkUtil.class);

    /** No gateway: answers a failed OpenApiResult naming the API (its callers, flow scripts, convert the result to JSON). */
    public static Object invoke(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        return unavailable(apiUrl);
    }

    /**
     * No gateway: throws OpenApiException naming the API. Its main caller (CosmicOpenAPIService) turns that
     * into a failed OpenApiResult in both of its branches, where a returned body would be taken as success.
     */
    public static Object invokeOpenApi(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        log.warn("OpenAPI call refused, no OpenAPI gateway on this host: {}", apiUrl);
        throw new OpenApiException(ApiErrorCode.Service_Unavailable.getStatusCode(), message(apiUrl));
    }

    /** No gateway: answers a failed OpenApiResult naming the API. */
    public static Object query(String apiUrl, Map<String, Object> params, int pageSize, int pageNo) {
        return unavailable(apiUrl);
    }

    private static OpenApiResult unavailable(String apiUrl) {
        log.warn("OpenAPI call refused, no OpenAPI gateway on this host: {}", apiUrl);
        return OpenApiResult.builder().fail(message(apiUrl), ApiErrorCode.Service_Unavailable.getStatusCode());
    }

    private static String message(String apiUrl) {
        return "OpenAPI " + apiUrl + " is not available: this host has no OpenAPI gateway";
    }
}
