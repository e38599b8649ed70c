/*
 * Runs several OQL statements from one request against the same entity and merges their results.
 * Each map entry whose key starts with oql is one statement, and an optional entry with _key
 * appended names its result. Every statement goes to an OQLExecutor, or to OQLWithPermExecutor
 * when withPerm is "true". Data objects are merged into one JSON string under data, and the other
 * result fields are copied under prefixed keys.
 */
package kd.ai.gai.core.engine.sys.action.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class MultiOQLExecutor implements IGPTAction {

    private static final Log log = LogFactory.getLog(MultiOQLExecutor.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String > map) {
        String entityNumber = map.get("entity");
        OQLExecutor oqlExecutor = new OQLExecutor();
        // Clearing here means the permission run starts without CacheUtil state left over from an
        // earlier use of this thread.
        if ("true".equals(map.get("withPerm"))) {
            oqlExecutor = new OQLWithPermExecutor();
            // 清除ThreadLocal，防止内存泄露
            CacheUtil.clearLocalCache();
        }
        // 返回
        Map<String, String> rtn = new HashMap<>();
        rtn.put("status", "true");
        rtn.put("message", "");

        // 查询结果封装
        Map<String, Object> rtnData = new HashMap<>();

        //循环查询结果
        List<String> keys = new ArrayList<>(map.keySet());
        // Example: with entity, oql1 and oql1_key, entity is dropped and oql1 removes oql1_key
        // from the list. Only oql1 runs, and its result is keyed by the value of oql1_key.
        for (String itemKey : map.keySet()) {
            if (!itemKey.startsWith("oql")) {
                keys.remove(itemKey);
            } else {
                //如果有返回值key，认为其不是oql的参数
                keys.remove(itemKey + "_key");
            }
        }

        String oql;
        String rtnKey;
        for (String itemKey : keys) {
            oql = map.get(itemKey);
            rtnKey = map.get(itemKey + "_key");
            if (StringUtils.isEmpty(rtnKey)) {
                rtnKey = itemKey;
            }
            // Empty statements are skipped and produce no result keys.
            if (StringUtils.isEmpty(oql)) {
                continue;
            }
            Map<String, String> param = new HashMap<>();
            param.put("key", rtnKey);
            param.put("return_type", "withKey");
            param.put("entity", entityNumber);

            //oql
            param.put("oql", oql);
            // Each statement runs with its result key, return_type withKey and the shared entity.
            Map<String, String> rs = oqlExecutor.invokeAction(action, param);
            //组装
            for (Map.Entry<String, String> entry : rs.entrySet()) {
                //数据组装
                if ("data".equals(entry.getKey())) {
                    try {
                        // The data object's entries are merged into one map, so a later statement
                        // with the same key replaces the earlier value. Data that is not a JSON
                        // object is dropped without error.
                        JSONObject rsObj = JSON.parseObject(rs.get("data"));
                        rtnData.putAll(rsObj);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Other fields are copied with the result key as prefix, for example
                    // orders_status, so the top-level status and message set above stay unchanged.
                    rtn.put(rtnKey + "_" + entry.getKey(), entry.getValue());
                }
            }
        }

        // 清除ThreadLocal，防止内存泄露
        CacheUtil.clearLocalCache();

        // If serialisation fails, data is returned as an empty string.
        String dataStr = "";
        try {
            dataStr = JSONUtils.toString(rtnData);
        } catch (Exception ignored) {}
        rtn.put("data", dataStr);
        return rtn;
    }

}
