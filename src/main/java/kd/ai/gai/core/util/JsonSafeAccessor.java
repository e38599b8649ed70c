package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全的JSON字段访问工具类，在字段不存在时返回默认值
 */
public class JsonSafeAccessor {

    /**
     * Conversion failures are logged only at debug level, so a badly typed field normally shows up
     * as the default value, not as an error.
     */
    private static final Logger log = LoggerFactory.getLogger(JsonSafeAccessor.class);

    /**
     * 私有构造函数，防止实例化
     */
    private JsonSafeAccessor() {
        // 工具类不允许实例化
    }

    /**
     * 安全获取String类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    /**
     * 安全获取String类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static String getString(JSONObject json, String key, String defaultValue) {
        // The default applies only when the object is null or the key is absent. A key present
        // with a null value is passed on to fastjson, so the result is whatever its getter returns
        // for null. The same check opens every JSONObject overload below.
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        // Any exception thrown by fastjson's conversion is caught here and in the other typed
        // getters, and it turns into the default.
        try {
            return json.getString(key);
        } catch (Exception e) {
            log.debug("获取String值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取Integer类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Integer getInteger(JSONObject json, String key) {
        return getInteger(json, key, null);
    }

    /**
     * 安全获取Integer类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Integer getInteger(JSONObject json, String key, Integer defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            // fastjson converts compatible values, so "12" is read as 12. A value such as "abc"
            // throws and falls into the catch.
            return json.getInteger(key);
        } catch (Exception e) {
            log.debug("获取Integer值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取Long类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Long getLong(JSONObject json, String key) {
        return getLong(json, key, null);
    }

    /**
     * 安全获取Long类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Long getLong(JSONObject json, String key, Long defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            return json.getLong(key);
        } catch (Exception e) {
            log.debug("获取Long值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取Double类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Double getDouble(JSONObject json, String key) {
        return getDouble(json, key, null);
    }

    /**
     * 安全获取Double类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Double getDouble(JSONObject json, String key, Double defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            return json.getDouble(key);
        } catch (Exception e) {
            log.debug("获取Double值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取Float类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Float getFloat(JSONObject json, String key) {
        return getFloat(json, key, null);
    }

    /**
     * 安全获取Float类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Float getFloat(JSONObject json, String key, Float defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            return json.getFloat(key);
        } catch (Exception e) {
            log.debug("获取Float值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取Boolean类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Boolean getBoolean(JSONObject json, String key) {
        return getBoolean(json, key, null);
    }

    /**
     * 安全获取Boolean类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Boolean getBoolean(JSONObject json, String key, Boolean defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            log.debug("获取Boolean值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取BigDecimal类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static BigDecimal getBigDecimal(JSONObject json, String key) {
        return getBigDecimal(json, key, null);
    }

    /**
     * 安全获取BigDecimal类型字段，并提供默认值
     *
     * @param json         JSONObject对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static BigDecimal getBigDecimal(JSONObject json, String key, BigDecimal defaultValue) {
        if (json == null || !json.containsKey(key)) {
            return defaultValue;
        }
        try {
            return json.getBigDecimal(key);
        } catch (Exception e) {
            log.debug("获取BigDecimal值失败: key={}, value={}", key, json.get(key), e);
            return defaultValue;
        }
    }

    /**
     * 安全获取JSONObject类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        // This getter has no default overload. Both an absent key and a failed conversion give
        // null.
        if (json == null || !json.containsKey(key)) {
            return null;
        }
        try {
            return json.getJSONObject(key);
        } catch (Exception e) {
            log.debug("获取JSONObject值失败: key={}, value={}", key, json.get(key), e);
            return null;
        }
    }

    /**
     * 安全获取JSONArray类型字段
     *
     * @param json JSONObject对象
     * @param key  字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        if (json == null || !json.containsKey(key)) {
            return null;
        }
        try {
            return json.getJSONArray(key);
        } catch (Exception e) {
            log.debug("获取JSONArray值失败: key={}, value={}", key, json.get(key), e);
            return null;
        }
    }

    /**
     * 安全获取List类型字段
     *
     * @param json  JSONObject对象
     * @param key   字段名
     * @param clazz 列表元素类型
     * @return 存在时返回字段值，不存在时返回空列表
     */
    public static <T> List<T> getList(JSONObject json, String key, Class<T> clazz) {
        // Collections.emptyList() is immutable. Callers must copy it before adding elements.
        if (json == null || !json.containsKey(key)) {
            return Collections.emptyList();
        }
        try {
            // A null value makes getJSONArray return null, so toJavaList throws and the catch also
            // yields the empty list.
            return json.getJSONArray(key).toJavaList(clazz);
        } catch (Exception e) {
            log.debug("获取List值失败: key={}, value={}", key, json.get(key), e);
            return Collections.emptyList();
        }
    }

    // --------- Map<String, Object> 版本的方法 ---------

    /**
     * 安全获取Map中的String类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    @SuppressWarnings("unchecked")
    public static String getString(Map<String, Object> map, String key) {
        return getString(map, key, null);
    }

    /**
     * 安全获取Map中的String类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    @SuppressWarnings("unchecked")
    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        // Unlike the JSONObject overloads, a key mapped to null also gets the default here.
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return defaultValue;
        }
        // Any non-null value is turned into text with toString, so the Integer 12 becomes "12" and
        // this getter never falls back on a conversion error.
        return map.get(key).toString();
    }

    /**
     * 安全获取Map中的Integer类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Integer getInteger(Map<String, Object> map, String key) {
        return getInteger(map, key, null);
    }

    /**
     * 安全获取Map中的Integer类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Integer getInteger(Map<String, Object> map, String key, Integer defaultValue) {
        // A Number is narrowed with intValue, which truncates and can wrap: Double 3.9 gives 3,
        // and Long 3000000000 gives -1294967296. A string must be a whole integer with no spaces,
        // so "3.9" or " 12" gives the default.
        return getNumericValue(map, key, value -> {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            return Integer.parseInt(value.toString());
        }, defaultValue, "Integer");
    }

    /**
     * 安全获取Map中的Long类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Long getLong(Map<String, Object> map, String key) {
        return getLong(map, key, null);
    }

    /**
     * 安全获取Map中的Long类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Long getLong(Map<String, Object> map, String key, Long defaultValue) {
        // Same rules as getInteger but with long range: Double 3.9 becomes 3, while the string
        // "3.9" gives the default.
        return getNumericValue(map, key, value -> {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            return Long.parseLong(value.toString());
        }, defaultValue, "Long");
    }

    /**
     * 安全获取Map中的Double类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Double getDouble(Map<String, Object> map, String key) {
        return getDouble(map, key, null);
    }

    /**
     * 安全获取Map中的Double类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Double getDouble(Map<String, Object> map, String key, Double defaultValue) {
        // Double.parseDouble accepts forms such as "1e3" (1000.0) and ignores surrounding
        // whitespace.
        return getNumericValue(map, key, value -> {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(value.toString());
        }, defaultValue, "Double");
    }

    /**
     * 安全获取Map中的Float类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Float getFloat(Map<String, Object> map, String key) {
        return getFloat(map, key, null);
    }

    /**
     * 安全获取Map中的Float类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Float getFloat(Map<String, Object> map, String key, Float defaultValue) {
        // floatValue may lose precision, so Double 0.1 becomes the nearest float value.
        return getNumericValue(map, key, value -> {
            if (value instanceof Number) {
                return ((Number) value).floatValue();
            }
            return Float.parseFloat(value.toString());
        }, defaultValue, "Float");
    }

    /**
     * 安全获取Map中的Boolean类型字段
     *
     * @param map Map对象
     * @param key 字段名
     * @return 存在时返回字段值，不存在时返回null
     */
    public static Boolean getBoolean(Map<String, Object> map, String key) {
        return getBoolean(map, key, null);
    }

    /**
     * 安全获取Map中的Boolean类型字段，并提供默认值
     *
     * @param map          Map对象
     * @param key          字段名
     * @param defaultValue 字段不存在时的默认值
     * @return 存在时返回字段值，不存在时返回默认值
     */
    public static Boolean getBoolean(Map<String, Object> map, String key, Boolean defaultValue) {
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        try {
            // Any value that is not a Boolean is read from its lower-cased text. "true", "1" and
            // "yes" give true, and every other text gives false rather than the default, so
            // Integer 2 or "on" yields false.
            String strValue = value.toString().toLowerCase();
            return "true".equals(strValue) || "1".equals(strValue) || "yes".equals(strValue);
        } catch (Exception e) {
            log.debug("获取Boolean值失败: key={}, value={}", key, value, e);
            return defaultValue;
        }
    }

    /**
     * 泛型辅助方法，用于处理数值类型的转换
     *
     * @param map          Map对象
     * @param key          字段名
     * @param converter    转换函数
     * @param defaultValue 默认值
     * @param typeName     类型名称（用于日志）
     * @param <T>          返回类型
     * @return 转换后的值
     */
    @SuppressWarnings("unchecked")
    private static <T> T getNumericValue(Map<String, Object> map, String key, Function<Object, T> converter, T defaultValue, String typeName) {
        // A null map, an absent key and a null value all return the default before the converter
        // runs, so converters never receive null.
        if (map == null || !map.containsKey(key) || map.get(key) == null) {
            return defaultValue;
        }
        try {
            return converter.apply(map.get(key));
        } catch (NumberFormatException e) {
            log.debug("转换{}类型失败: key={}, value={}", typeName, key, map.get(key), e);
            return defaultValue;
        }
    }
}
