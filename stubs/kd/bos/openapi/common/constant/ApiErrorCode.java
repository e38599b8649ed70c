// Stand-in of the host platform API (kd.bos): OpenAPI result codes (the status code is what an OpenApiResult carries).
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    OK("0"),
    Data_Invalid("400"),
    Service_Unavailable("503");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
