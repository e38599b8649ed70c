/*
 * Builds the map-shaped responses returned by API calls. Success maps carry `requestId`,
 * `errCode`, `errMsg`, `data` and `status`=TRUE. Error maps carry no `data` key and have
 * `status`=FALSE. A helper also makes request ids.
 */
package kd.ai.gai.core.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.bos.exception.ErrorCode;

public class APIResultHelper {

    public static Map<String, Object> buildOk(String requestId, Object data) {
        Map<String, Object> resp = new HashMap<>(6);
        resp.put("requestId", requestId);
        resp.put("errCode", GaiErrorCode.OK.getCode());
        resp.put("errMsg", GaiErrorCode.OK.getMsg());
        resp.put("data", data);
        resp.put("status", Boolean.TRUE);
        return resp;

    }

    /**
     * Same as the plain success map, except that `errMsg` holds the caller's `msg` instead of the
     * OK message.
     */
    public static Map<String, Object> buildOk(String requestId, Object data,String msg) {
        Map<String, Object> resp = new HashMap<>(6);
        resp.put("requestId", requestId);
        resp.put("errCode", GaiErrorCode.OK.getCode());
        resp.put("errMsg", msg);
        resp.put("data", data);
        resp.put("status", Boolean.TRUE);
        return resp;

    }

    /**
     * Takes a platform `ErrorCode` and reads its text with `getMessage()`. The `GaiErrorCode`
     * overloads below read `getMsg()` instead.
     */
    public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("requestId", requestId);
        map.put("errCode", errorCode.getCode());
        map.put("errMsg", errorCode.getMessage());
        map.put("status", Boolean.FALSE);
        return map;

    }
    /**
     * Variant without a `requestId` key, for callers that have no request id.
     */
    public static Map<String, Object> buildErr(ErrorCode errorCode) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("errCode", errorCode.getCode());
        map.put("errMsg", errorCode.getMessage());
        map.put("status", Boolean.FALSE);
        return map;

    }

    public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("requestId", requestId);
        map.put("errCode", errorCode.getCode());
        map.put("errMsg", errorCode.getMsg());
        map.put("status", Boolean.FALSE);
        return map;

    }

    /**
     * Appends `extMsg` directly after the code's message with no separator. For example, "err"
     * plus ":x" gives "err:x". A null `extMsg` is formatted as the text "null".
     */
    public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode,String extMsg) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("requestId", requestId);
        map.put("errCode", errorCode.getCode());
        map.put("errMsg", String.format("%s%s",errorCode.getMsg(),extMsg));
        map.put("status", Boolean.FALSE);
        return map;

    }

    /**
     * A random UUID with its four hyphens removed, which leaves 32 hexadecimal characters.
     */
    public static String buildRequestId() {
        return UUID.randomUUID().toString().replaceAll("-","");

    }
}
