/*
 * Gives implementing classes stateless default JSON checks: two cheap shape tests and one parsing
 * check built on fastjson.
 */
package kd.ai.gai.core.flow.param.validate;

import com.alibaba.fastjson.JSON;

/**
 * JSON 文本校验，供对象、数组类型的参数定义在解析字符串值之前使用。
 * isJsonObject / isJsonArray 只看外形（去掉首尾空白后的括号），validContent 再确认内容是合法 JSON。
 */
public interface JsonValidator {

    /**
     * 外形是否为 JSON 对象：去掉首尾空白后以 { 开始、以 } 结束
     */
    default boolean isJsonObject(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        // Only the two end characters are checked: " {a} " trims to "{a}" and gives true, while a
        // lone "{" gives false.
        return text.startsWith("{") && text.endsWith("}");
    }

    /**
     * 外形是否为 JSON 数组：去掉首尾空白后以 [ 开始、以 ] 结束
     */
    default boolean isJsonArray(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        return text.startsWith("[") && text.endsWith("]");
    }

    /**
     * 解析前校验内容：不是合法 JSON 对象或数组时抛出 IllegalArgumentException
     */
    default void validContent(String value) {
        if (value == null) {
            // Unlike the two shape checks, which return false for null, this check throws for
            // null.
            throw new IllegalArgumentException("JSON内容为空");
        }
        String text = value.trim();
        // The first character picks the check: text starting with [ must be a valid array and
        // anything else must be a valid object, so a bare number such as 42 is rejected.
        boolean valid = text.startsWith("[") ? JSON.isValidArray(text) : JSON.isValidObject(text);
        if (!valid) {
            throw new IllegalArgumentException("不是有效的JSON内容: " + value);
        }
    }
}
