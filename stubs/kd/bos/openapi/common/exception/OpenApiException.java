// Stand-in of the host platform API (kd.bos): an OpenAPI call failure carrying an error code.
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public OpenApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public OpenApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
