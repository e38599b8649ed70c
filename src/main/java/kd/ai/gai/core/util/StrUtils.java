/*
 * Small static helpers that convert ids between Long and String, test whether text parses as a
 * long or as fastjson JSON, turn a value into a string result, and strip leading newlines. The
 * methods are independent and share no state.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.apache.commons.lang3.StringUtils;

public class StrUtils {

    /**
     * A null id stays null instead of becoming the text "null".
     */
    public static String longAsString(Long id) {
        return id == null ? null : id.toString();
    }

    public static long stringToLong(String str) {
        // Null or "" gives 0, but any other non-numeric text such as "12a" still reaches parseLong
        // and throws NumberFormatException.
        return StringUtils.isNotEmpty(str) ? Long.parseLong(str) : 0L;
    }

    /**
     * An optional sign is accepted, so "-42" gives true and "4.2" gives false; null also gives
     * false because parseLong throws NumberFormatException for it.
     */
    public static boolean isLong(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidJson(String jsonStr) {
        try {
            Object obj = JSONObject.parse(jsonStr);
            // Only a top-level object or array counts: "{}" and "[1]" pass, while "5" parses but
            // returns false.
            return obj instanceof JSONObject || obj instanceof JSONArray;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidJSONObject(String jsonStr) {
        try {
            JSONArray.parseObject(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidJSONArray(String jsonStr) {
        try {
            JSONArray.parseArray(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A String is returned as is, so no JSON quotes are added; other values are serialized with
     * circular-reference detection off, so repeated references are written out in full rather than
     * as "$ref" markers.
     */
    public static String getEvalResult(Object result) {

        if (result != null) {
            if (result instanceof String) {
                return result.toString();
            } else {
                return JSONObject.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect);
            }
        } else {
            return null;
        }
    }

    public static String clearStartNewLine(String content) {
        // Only "\n" is removed, so "\n\nHi" becomes "Hi", while "\r\nHi" is left unchanged; a null
        // content is returned as null.
        while (StringUtils.startsWith(content, "\n")) {
            content = content.substring(1);
        }
        return content;
    }

}
