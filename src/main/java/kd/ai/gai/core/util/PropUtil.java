/*
 * Walks a dot-separated key path through nested JSON objects and returns the value at its end.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSONObject;

public class PropUtil {

    /**
     * 根据路径从JSONObject中获取对应的值
     * @param jsonObject 要查找的JSONObject
     * @param path 属性路径，使用点号分隔，例如"path.to.value"
     * @return 如果路径存在，返回对应的值；否则返回null
     */
    public static Object getValueByPath(JSONObject jsonObject, String path) {
        String[] keys = path.split("\\.");
        Object currentObject = jsonObject;

        for (String key : keys) {
            // A missing key, or a value in mid-path that is not a JSONObject, ends the walk with
            // null; for example, "a.b" on {"a":5} returns null.
            if (currentObject instanceof JSONObject && ((JSONObject) currentObject).containsKey(key)) {
                currentObject = ((JSONObject) currentObject).get(key);
            } else {
                // 如果路径中的某个键不存在，返回null或抛出异常，这里选择返回null
                return null;
            }
        }

        return currentObject;
    }

}
