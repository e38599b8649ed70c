/*
 * Serves named helper actions through IGPTAction, each taking and returning string maps. The
 * helpers read settings from the gai_n2a_param_config entity, pick values out of JSON objects and
 * arrays, merge JSON objects, rebuild a query filter from merge rules, and reshape database
 * results into row objects or readable text. invokeAction routes by action name, and most handlers
 * wrap a single string under "data" through buildData. getConfigData is shared: it reads single
 * settings, and queryFieldDesc uses it for field descriptions, while getMergeRule queries the same
 * entity for rule lists. The handlers keep no state between calls.
 */
package kd.ai.gai.core.engine.sys.action.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.util.PropUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ToolAction implements IGPTAction {
    private final static Log log = LogFactory.getLog(ToolAction.class);

    /**
     * Initial capacity of each per-row map built in covertDbItem.
     */
    private final static int INIT_CAP = 16;

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> inputMap) {
        // Action names are compared exactly, and an unknown name falls through to an empty map.
        if ("getConfigData".equals(actionName)) {
            String key = inputMap.get("key");
            String value = getConfigData(key);
            return buildData("data", value);
        } else if ("buildVarMap".equals(actionName)) {
            // buildVarMap hands the input map back unchanged, so callers can build a variable map
            // from action inputs.
            return inputMap;
        } else if ("mergeFilter".equals(actionName)) {
            return mergeFilter(inputMap);
        } else if ("mergeMap".equals(actionName)) {
            return mergeMap(inputMap);
        } else if ("getFromMap".equals(actionName)) {
            String value = getDataFromMap(inputMap.get("key"), inputMap.get("data"), inputMap.get("default"));
            return buildData("data", value);
        } else if ("getFromList".equals(actionName)) {
            String value = getDataFromList(inputMap.get("key"), inputMap.get("data"));
            return buildData("data", value);
        } else if ("covertDBResult".equals(actionName)) {
            String value = covertDBResult(inputMap);
            return buildData("data", value);
        } else if ("printDBResult".equals(actionName)) {
            String value = printDBResult(inputMap);
            return buildData("data", value);
        } else if ("findFromMap".equals(actionName)) {
            String value = findFromMap(inputMap.get("key"), inputMap.get("data"), inputMap.get("default"));
            return buildData("data", value);
        } else if ("getCurrUserId".equals(actionName)) {
            // The numeric id from the request context is turned into a string by concatenating an
            // empty string.
            return buildData("data", RequestContext.get().getCurrUserId() + "");
        }
        return Collections.emptyMap();
    }

    /**
     * Only keys beginning with "map" are read, and each value is parsed as a JSON object and
     * copied into one result. When two inputs share a field, the one merged later overwrites it,
     * and inputs that fail to parse are skipped.
     */
    private Map<String, String> mergeMap(Map<String, String> inputMap) {
        List<String> keys = new ArrayList<>(inputMap.keySet());
        JSONObject rtn = new JSONObject();
        for (String key : keys) {
            if (!key.startsWith("map")) {
                continue;
            }
            String v = inputMap.get(key);
            if (v == null) {
                continue;
            }
            try {
                JSONObject ji = JSON.parseObject(v);
                rtn.putAll(ji);
            } catch (Exception e) {

            }
        }
        return buildData("data", rtn.toJSONString());
    }

    /**
     * The entity is filtered by exact name. When records exist, the first one's value_tag wins
     * over value if value_tag is non-empty, so {value:"a", value_tag:"b"} yields "b". With no
     * match the result is "".
     */
    private String getConfigData(String key) {
        QFilter qFilter = new QFilter("name", "=", key);
        DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag", new QFilter[]{qFilter});
        if (configs.length > 0) {
            String value = configs[0].getString("value");
            String valueTag = configs[0].getString("value_tag");
            return StringUtils.isNotEmpty(valueTag) ? valueTag : value;
        }
        return "";
    }

    /**
     * A null default becomes "". An empty key, unparsable data, a failed path lookup or a null
     * result all return that default; other values are returned through toString.
     */
    private String getDataFromMap(String key, String data, String defVal) {
        if (defVal == null) {
            defVal = "";
        }
        if (StringUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            JSONObject jsonObject = JSON.parseObject(data);
            Object keyVal = PropUtil.getValueByPath(jsonObject, key);
            return keyVal == null ? defVal : keyVal.toString();
        } catch (Exception e) {

        }
        return defVal;
    }

    /**
     * An exact key match wins first. Otherwise keys act as wildcards: "*Name" matches any key
     * ending in "Name", and "user*" matches any key starting with "user", so key "userName"
     * against {"user*":"u"} returns "u". The first wildcard hit in the key set's iteration order
     * is used, and a key of just "*" matches everything.
     */
    private String findFromMap(String key, String data, String defVal) {
        if (defVal == null) {
            defVal = "";
        }
        if (StringUtils.isEmpty(key)) {
            return defVal;
        }
        try {
            JSONObject jsonObject = JSON.parseObject(data);
            Set<String> keySet = jsonObject.keySet();
            if (keySet.contains(key)) {
                return jsonObject.getString(key);
            }
            for (String ks : keySet) {
                if (ks.startsWith("*")) {
                    if (key.endsWith(ks.substring(1))) {
                        return jsonObject.getString(ks);
                    }
                }
                if (ks.endsWith("*")) {
                    if (key.startsWith(ks.substring(0, ks.length() - 1))) {
                        return jsonObject.getString(ks);
                    }
                }
            }
            return defVal;
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * The key is read as a zero-based index, so "1" on ["a","b"] gives "b". A non-numeric key, an
     * out-of-range index, unparsable data or a null element all yield "".
     */
    private String getDataFromList(String key, String data) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        try {
            JSONArray jsonArray = JSON.parseArray(data);
            int idx = Integer.parseInt(key);
            Object keyVal = jsonArray.get(idx);
            return keyVal == null ? "" : keyVal.toString();
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Returns a list of rule groups. A string starting with "[" is parsed directly, and a parse
     * failure propagates to mergeFilter's catch. Any other string is a comma list of names:
     * "sales, hr" looks up "sales.defaultFilter" and "hr.defaultFilter". Every stored array that
     * parses is appended, and non-array values are ignored.
     */
    private JSONArray getMergeRule(String mergeRule) {
        JSONArray rtn = new JSONArray();
        if (StringUtils.isNotEmpty(mergeRule)) {
            if (!mergeRule.startsWith("[")) {
                String[] mrRule = mergeRule.split(",");
                List<String> nameList = new ArrayList<>(mrRule.length);
                for (String s : mrRule) {
                    nameList.add(s.trim() + ".defaultFilter");
                }
                QFilter qFilter = new QFilter("name", "in", nameList);
                DynamicObject[] configs = BusinessDataServiceHelper.load("gai_n2a_param_config", "name,value,value_tag", new QFilter[]{qFilter});
                for (DynamicObject config : configs) {
                    String value = config.getString("value");
                    String valueTag = config.getString("value_tag");
                    value = StringUtils.isNotEmpty(valueTag) ? valueTag : value;
                    if (value.startsWith("[")) {
                        try {
                            JSONArray array = JSON.parseArray(value);
                            rtn.addAll(array);
                        } catch (Exception e) {

                        }
                    }
                }
            } else {
                rtn = JSON.parseArray(mergeRule);
            }
        }
        return rtn;
    }

    /**
     * Adds default conditions from merge rules to a caller's filter. It may also replace the field
     * list and root filter from a "view" rule. The result always holds "fields" and "filter", and
     * on refusal it also holds "errMsg".
     */
    private Map<String, String> mergeFilter(Map<String, String> inputMap) {
        String fields = inputMap.get("fields");
        String filterStr = inputMap.get("filter");
        String groupBy = inputMap.get("groupBy");
        String mergeRule = inputMap.get("mergeRule");
        Set<String> groupBySet = new HashSet<>();
        if (StringUtils.isNotEmpty(groupBy)) {
            String[] split = groupBy.split(",");
            for (String s : split) {
                groupBySet.add(s.trim());
            }
        }
        if (fields == null) {
            fields = "";
        }
        // Seeding the result with the inputs means every early return hands back the original
        // filter unchanged.
        Map<String, String> rtn = new HashMap<>();
        rtn.put("fields", fields);
        rtn.put("filter", filterStr);
        try {
            JSONArray ruleList = getMergeRule(mergeRule);
            // With no rules there is nothing to merge, so the input passes through.
            if (ruleList.isEmpty()) {
                return rtn;
            }
            QFilter filter = null;
            List<QFilter.QFilterNest> filterNests;
            if (StringUtils.isNotEmpty(filterStr)) {
                filter = QFilter.of(filterStr);
                // 只支持and的
                boolean isAllAnd = true;
                // Every nested condition must be joined by AND; one OR makes the merge refuse with
                // "not all and".
                filterNests = filter.getNests(true);
                for (QFilter.QFilterNest nest : filterNests) {
                    if (!nest.isAnd()) {
                        isAllAnd = false;
                        break;
                    }
                }
                if (!isAllAnd) {
                    rtn.put("errMsg", "not all and");
                    return rtn;
                }
            } else {
                filterNests = Collections.emptyList();
            }
            // 主要是每次都要生成新的QFilter 去处理
            Map<String, QFilter> filterMap = new LinkedHashMap<>(filterNests.size() + 1);
            // Conditions are keyed by property, the root first and then each nest in order. Each
            // is copied into a fresh QFilter so the and-chaining below builds on new objects
            // rather than the parsed ones.
            if (filter != null) {
                filterMap.put(filter.getProperty(), new QFilter(filter.getProperty(), filter.getCP(), filter.getValue()));
            }
            // A property used twice, as in "a > 1 and a < 5", cannot be keyed by property, so the
            // merge refuses with "dupFilterKey".
            boolean dupFilterKey = false;
            for (QFilter.QFilterNest nest : filterNests) {
                QFilter nestFilter = nest.getFilter();
                if (filterMap.containsKey(nestFilter.getProperty())) {
                    dupFilterKey = true;
                    break;
                }
                filterMap.put(nestFilter.getProperty(), new QFilter(nestFilter.getProperty(), nestFilter.getCP(), nestFilter.getValue()));
            }
            if (dupFilterKey) {
                rtn.put("errMsg", "dupFilterKey");
                return rtn;
            }
            QFilter newRootFilter = null;
            int len = ruleList.size();
            // Each rule group is an array of items worked in order. Breaking out of the inner loop
            // drops the rest of that group, but later groups still run.
            for (int i = 0; i < len; i++) {
                JSONArray itemList = ruleList.getJSONArray(i);
                int lenj = itemList.size();
                for (int j = 0; j < lenj; j++) {
                    JSONObject item = itemList.getJSONObject(j);
                    String type = item.getString("type");
                    // Only the first view item that sets a filter defines the new root. A view
                    // with an empty or unparsable filter leaves the root null, so a later view can
                    // still set it, while its non-empty "fields" still replaces the field list.
                    if ("view".equals(type) && newRootFilter == null) {
                        String defFilter = item.getString("filter");
                        if (StringUtils.isNotEmpty(defFilter)) {
                            try {
                                newRootFilter = QFilter.of(defFilter);
                            } catch (Exception ex) {

                            }

                        }
                        String tmpFields = item.getString("fields");
                        if (StringUtils.isNotEmpty(tmpFields)) {
                            rtn.put("fields", tmpFields);
                            fields = tmpFields;
                        }
                    } else if (!"view".equals(type)) {
                        String field = item.getString("field");
                        // A rule stops its group when its field is grouped on, already appears in
                        // the field list, or is already filtered by the caller. The field-list
                        // test is a substring check, so field "id" is also blocked by fields
                        // "userid".
                        if (groupBySet.contains(field)) {
                            break;
                        }
                        if (fields.contains(field)) {
                            break;
                        }
                        String cp = item.getString("cp");
                        String value = item.getString("value");
                        // A missing comparison operator defaults to equality.
                        if (StringUtils.isEmpty(cp)) {
                            cp = "=";
                        }
                        QFilter qFilter = filterMap.get(field);
                        if (qFilter != null) {
                            // 说明 用户之前有这个其实 要废弃
                            break;
                        }
                        qFilter = new QFilter(field, cp, value);
                        filterMap.put(field, qFilter);
                    }
                }
            }
            // All map conditions are ANDed in insertion order, caller's conditions first and then
            // rule conditions. They are joined to the view filter when one exists, otherwise the
            // first entry becomes the root.
            for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
                if (newRootFilter == null) {
                    newRootFilter = entry.getValue();
                } else {
                    newRootFilter.and(entry.getValue());
                }
            }
            // Reached only when there was no caller filter, no view filter and no rule condition,
            // so the filter is cleared.
            if (newRootFilter == null) {
                rtn.put("filter", "");
                return rtn;
            }
            String newFilterStr = new ConvertQFilterToAlgo(newRootFilter).tryConvertToAlgoExpression();
            rtn.put("filter", newFilterStr);
            return rtn;
        } catch (Exception ex) {
            log.info("error", ex);
        }
        return rtn;
    }

    /**
     * Accepts either a flat {"fieldNames":[...],"values":[[...]]} result or an object keyed by
     * entity with that shape under each key. All rows are flattened into one JSON array of
     * objects.
     */
    private String covertDBResult(Map<String, String> inputMap) {
        String filedData = inputMap.get("dbResult");
        JSONObject dataObj = JSONObject.parseObject(filedData);
        Set<String> keys = dataObj.keySet();
        JSONArray values = new JSONArray();
        if (keys.contains("fieldNames") && keys.contains("values")) {
            JSONArray items = covertDbItem(dataObj.getJSONArray("fieldNames"), dataObj.getJSONArray("values"));
            values.addAll(items);
        } else {
            for (String key : keys) {
                JSONObject keyJo = dataObj.getJSONObject(key);
                JSONArray items = covertDbItem(keyJo.getJSONArray("fieldNames"), keyJo.getJSONArray("values"));
                values.addAll(items);
            }
        }
        return values.toJSONString();
    }

    /**
     * Pairs each row's cells with field names by position: names ["id","name"] and row [1,"a"]
     * give {"id":1,"name":"a"}. Rows longer or shorter than the names are cut to the shorter
     * length. A missing array gives an empty result, and a repeated name keeps the later cell.
     */
    private JSONArray covertDbItem(JSONArray fieldNames, JSONArray valuesArray) {
        JSONArray values = new JSONArray();
        if (fieldNames == null || valuesArray == null) {
            return values;
        }
        for (int i = 0; i < valuesArray.size(); i++) {
            JSONArray rowArray = valuesArray.getJSONArray(i);
            Map<String, Object> rowMap = new HashMap<>(INIT_CAP);
            int len = Math.min(fieldNames.size(), rowArray.size());
            for (int j = 0; j < len; j++) {
                rowMap.put(fieldNames.getString(j), rowArray.get(j));
            }
            values.add(rowMap);
        }
        return values;
    }

    /**
     * Produces one "field:value" line per cell with no separator between rows. The flat shape
     * prints raw field names, and the keyed shape labels fields with descriptions.
     */
    private String printDBResult(Map<String, String> inputMap) {
        String filedData = inputMap.get("dbResult");
        JSONObject dataObj = JSONObject.parseObject(filedData);
        Set<String> keys = dataObj.keySet();
        StringBuilder sb = new StringBuilder();
        if (keys.contains("fieldNames") && keys.contains("values")) {
            printDbItem(sb, "", dataObj.getJSONArray("fieldNames"), dataObj.getJSONArray("values"), null);
        } else {
            // 说明要多查一次
            Map<String, String> fieldDesc = queryFieldDesc(keys);
            // Descriptions are fetched once for all entity keys before printing, so each entity
            // costs one lookup in queryFieldDesc.
            for (String key : keys) {
                JSONObject keyJo = dataObj.getJSONObject(key);
                printDbItem(sb, key, keyJo.getJSONArray("fieldNames"), keyJo.getJSONArray("values"), fieldDesc);
            }
        }
        return sb.toString();
    }

    private void printDbItem(StringBuilder printBuilder, String entity, JSONArray fieldNames, JSONArray valuesArray, Map<String, String> fieldDesc) {
        if (fieldNames == null || valuesArray == null) {
            return;
        }
        for (int i = 0; i < valuesArray.size(); i++) {
            JSONArray rowArray = valuesArray.getJSONArray(i);
            int len = Math.min(fieldNames.size(), rowArray.size());
            for (int j = 0; j < len; j++) {
                String field = fieldNames.getString(j);
                // Labels change only for a named entity with a non-empty description map. Entity
                // "bill" with {"bill.amt":"Amount"} prints "Amount(amt):12", and a field without a
                // description prints "(amt):12".
                if (StringUtils.isNotEmpty(entity) && fieldDesc != null && !fieldDesc.isEmpty()) {
                    String fieldName = fieldDesc.getOrDefault(entity + "." + field, "");
                    field = fieldName + "(" + field + ")";
                }

                printBuilder.append(field).append(":").append(rowArray.get(j)).append("\n");
            }
        }

    }

    /**
     * Each entity key is looked up as a setting name whose value must be a JSON array of objects
     * with "name" and "desc"; empty settings are skipped. The JSON round trip converts the arrays
     * into typed maps. Keys come out as "entity.name", and a missing name or desc becomes the text
     * "null".
     */
    private Map<String, String> queryFieldDesc(Set<String> keys) {
        JSONObject textJo = new JSONObject();
        for (String key : keys) {
            String businessStr = getConfigData(key);
            if (StringUtils.isEmpty(businessStr)) {
                continue;
            }
            textJo.put(key, JSONArray.parse(businessStr));
        }
        String text = textJo.toJSONString();
        Map<String, List<Map<String, Object>>> resultMap = JSON.parseObject(text, new TypeReference<Map<String, List<Map<String, Object>>>>() {
        });
        Map<String, String> maps = new HashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : resultMap.entrySet()) {
            for (Map<String, Object> subscrib : entry.getValue()) {
                String name = String.valueOf(subscrib.get("name"));
                String desc = String.valueOf(subscrib.get("desc"));
                name = entry.getKey() + "." + name;
                maps.put(name, desc);
            }
        }
        return maps;
    }

    /**
     * Wraps one key and value in a new mutable map, which is the shape most actions return.
     */
    private Map<String, String> buildData(String key, String data) {
        Map<String, String> rtn = new HashMap<>(1);
        rtn.put(key, data);
        return rtn;
    }
}
