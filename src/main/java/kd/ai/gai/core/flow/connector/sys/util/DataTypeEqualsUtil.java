/*
 * Checks whether a value's text form fits a named data type; isMatchType is the only entry point
 * and the class keeps no state.
 */
package kd.ai.gai.core.flow.connector.sys.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 判断一个值的文本是否符合给定的数据类型
 */
public class DataTypeEqualsUtil {

    /**
     * An optional sign and then digits only. Without DOTALL or UNICODE_CHARACTER_CLASS, \d matches
     * only ASCII 0-9, so full-width digits that Long.parseLong would accept are rejected, and so
     * is "1.0".
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");

    private DataTypeEqualsUtil() {
    }

    /**
     * type 不区分大小写：integer/long 为可放入 long 的整数，float/double/number 为十进制数，
     * boolean 为 true/false，string 为任意非 null 值。null 值或未知类型返回 false。
     * 例如 ("10086", "integer") 为 true，("zhangsan", "integer") 与 ("99999999999999999999", "integer") 为 false。
     */
    public static boolean isMatchType(Object value, String type) {
        if (value == null || type == null) {
            return false;
        }
        // The value is trimmed first, so " 12 " counts as an integer; a non-String value is judged
        // by its String.valueOf text.
        String text = String.valueOf(value).trim();
        switch (type.toLowerCase()) {
            case "integer":
            case "long":
                if (!INTEGER.matcher(text).matches()) {
                    return false;
                }
                try {
                    // This catches range overflow: "9223372036854775808" passes the pattern, but
                    // parseLong throws, which gives false.
                    Long.parseLong(text);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "float":
            case "double":
            case "number":
                try {
                    // BigDecimal accepts exponent forms such as "1e3" and rejects "NaN",
                    // "Infinity" and hex text.
                    new BigDecimal(text);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            case "boolean":
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
            case "string":
                return true;
            default:
                return false;
        }
    }
}
