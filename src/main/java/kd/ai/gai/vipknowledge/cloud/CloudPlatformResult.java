/*
 * Result bean with Lombok-generated accessors; it reports success when the flag is set or when the
 * error code is the success code.
 */
package kd.ai.gai.vipknowledge.cloud;

import lombok.Data;

/**
 * Outcome of a cloud platform call: the platform's errcode ("0" is success), the data on success
 * and the description on failure. A cached answer is marked successful directly.
 */
@Data
public class CloudPlatformResult {
    private static final String OK = "0";

    private boolean success;
    private Object data;
    private String message;
    private String errCode;

    /**
     * Lombok generates no isSuccess since this one is written here; with errCode "0" the result
     * reads as successful even after setSuccess(false).
     */
    public boolean isSuccess() {
        return success || OK.equals(errCode);
    }
}
