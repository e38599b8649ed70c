/*
 * Fills a CVP flow response in place with extracted values. fillData splits the response's data
 * into templateOutput and bizOutput objects, splits the result map into matching sub-maps, and
 * hands each pair to its own filler. Each output entry holds a "data" object whose fields declare
 * a dataType and, for base and entry fields, a "value" layout. The fillers replace that object
 * with a plain map of strings, string maps or row lists, looked up by key in the result map.
 * Result keys are flat: a field name, "base.sub", "entry.column" or "entry.column.sub".
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CvpFlowUtils {

    private final static Log log = LogFactory.getLog(CvpFlowUtils.class);


    /**
     * A null response, or a null or empty result map, is rejected with VISION_FLOW_PARAM_ERROR
     * before anything is read. A response without "data" is left untouched. Otherwise the
     * "templateOutput" and "bizOutput" sub-maps of resultMap are cast to Map unchecked, so any
     * other type there throws ClassCastException.
     */
    public static void fillData(JSONObject jsonObject, Map<String, Object> resultMap) {
        if (resultMap == null || resultMap.isEmpty() || jsonObject == null) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_PARAM_ERROR), new Object[0]);
        }

        log.info("jsonObject:{},resultMap:{}", jsonObject.toJSONString(), JSON.toJSONString(resultMap));
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            JSONObject bizOutput = data.getJSONObject("bizOutput");
            JSONObject templateOutput = data.getJSONObject("templateOutput");
            Map<String, Object> templateOutputMap = null;
            Map<String, Object> bizOutputMap = null;
            if (!resultMap.isEmpty()) {
                if (resultMap.get("templateOutput") != null) {
                    templateOutputMap = (Map<String, Object>) resultMap.get("templateOutput");
                }
                if (resultMap.get("bizOutput") != null) {
                    bizOutputMap = (Map<String, Object>) resultMap.get("bizOutput");
                }
            }

            fillTemplateData(templateOutput, templateOutputMap);
            fillBizData(bizOutput, bizOutputMap);
            jsonObject.put("data", data);
        }
    }

    /**
     * Each non-null bizOutput entry must be a JSONObject. Its "data" object is rebuilt field by
     * field through setByDataType, with the field's definition as the layout and resultMap as the
     * source. Fields whose definition is null are dropped from the new data. An unknown dataType
     * aborts the whole fill with an exception. Entries without "data" stay as they were.
     */
    private static void fillBizData(JSONObject bizOutput, Map<String, Object> resultMap) {
        if (bizOutput == null || bizOutput.isEmpty() || resultMap == null || resultMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = bizOutput.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (value != null) {
                JSONObject jsonObject = (JSONObject) value;
                JSONObject data = jsonObject.getJSONObject("data");
                if (data != null) {
                    Map<String, Object> rMap = new HashMap<>(16);
                    Iterator<Map.Entry<String, Object>> dataIterator = data.entrySet().iterator();
                    while (dataIterator.hasNext()) {
                        Map.Entry<String, Object> entry2 = dataIterator.next();
                        String key = entry2.getKey();
                        Object fieldValue = entry2.getValue();
                        if (fieldValue != null) {
                            JSONObject fieldObj = (JSONObject) fieldValue;
                            rMap.put(key, setByDataType(fieldObj, resultMap, key));
                        }
                    }
                    jsonObject.put("data", rMap);
                    entry.setValue(jsonObject);
                }
            }
        }
    }

    /**
     * Template fields are filled only from result keys that equal the field name exactly. A null
     * or empty resultMap is swapped for an empty map instead of returning early. As a result,
     * every entry that has a "data" object still gets it replaced, by an empty map. Entries whose
     * value is null are skipped.
     */
    private static void fillTemplateData(JSONObject templateOutput, Map<String, Object> resultMap) {
        if (resultMap == null || resultMap.isEmpty()) {
            log.warn("回填失败，未提取到结果数据");
            resultMap = new HashMap<>(16);
        }
        if (templateOutput == null || templateOutput.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Object>> iterator = templateOutput.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            JSONObject dataObj = (JSONObject) value;
            JSONObject dObj = dataObj.getJSONObject("data");
            //固定字段
            Map<String, Object> map = new HashMap<>(16);
            // Only fields with a non-empty dataType and a matching result key end up in the new
            // map. All others are dropped, not kept with their old definition.
            if (dObj != null) {
                Iterator<Map.Entry<String, Object>> dObjIterator = dObj.entrySet().iterator();
                while (dObjIterator.hasNext()) {
                    Map.Entry<String, Object> dObjEntry = dObjIterator.next();
                    String fkey = dObjEntry.getKey();
                    Object fieldValue = dObjEntry.getValue();
                    if (fieldValue == null) {
                        continue;
                    }
                    JSONObject fieldObj = (JSONObject) fieldValue;
                    String dataType = fieldObj.getString("dataType");
                    if (StringUtils.isEmpty(dataType)) {
                        continue;
                    }
                    // The result map is scanned linearly for each field, and the break stops at
                    // the first equal key.
                    Iterator<Map.Entry<String, Object>> resultIterator = resultMap.entrySet().iterator();
                    while (resultIterator.hasNext()) {
                        Map.Entry<String, Object> resultEntry = resultIterator.next();
                        String resultKey = resultEntry.getKey();
                        Object resultValue = resultEntry.getValue();
                        if (resultKey.equals(fkey)) {
                            if ("common".equals(dataType)) {
                                // For common fields, a null result becomes "" and anything else
                                // its toString text. A list is therefore stored as that text, not
                                // as its first element.
                                map.put(fkey, resultValue != null ? resultValue.toString() : "");
                                break;
                            } else if ("entry".equals(dataType)) {
                                // For entry fields, the first element of the field's "value" array
                                // is the column layout passed to setDataForEntry. An empty or
                                // missing array makes this lookup throw.
                                JSONArray entryValues = fieldObj.getJSONArray("value");
                                JSONObject firstObj = (JSONObject) entryValues.get(0);
                                map.put(fkey, setDataForEntry(resultValue, firstObj));
                                break;
                            } else {
                                // Other dataTypes, base included, are only logged, and the field
                                // is left out of the new data.
                                log.warn("不支持的字段类型：{}", dataType);
                                break;
                            }
                        }
                    }
                }
                dataObj.put("data", map);
                entry.setValue(dataObj);
            }
        }
    }

    /**
     * 表格数据赋值
     */
    private static List<Map<String, String>> setDataForEntry(
            Object valueArr, JSONObject treeFieldsTable) {
        // valueArr is cast unchecked to a list of row maps. Each row becomes a row of strings
        // limited to the layout's keys: values whose key is in treeFieldsTable are copied as text
        // (null as ""), unknown keys are dropped, and missing layout keys are added as "".
        // Example: layout {name,qty} and row {name:"a", x:1} give {name:"a", qty:""}. A null
        // valueArr gives an empty list.
        List<Map<String, String>> list = new ArrayList<>(16);
        if (valueArr != null) {
            List<Map<String, Object>> valueList = (List<Map<String, Object>>) valueArr;
            for (Map<String, Object> rowData : valueList) {
                Map<String, String> rowMap = new HashMap<>();
                Iterator<Map.Entry<String, Object>> rIterator = rowData.entrySet().iterator();
                while (rIterator.hasNext()) {
                    Map.Entry<String, Object> rEntry = rIterator.next();
                    String rKey = rEntry.getKey();
                    Object rValue = rEntry.getValue();
                    Iterator<Map.Entry<String, Object>> tvIterator = treeFieldsTable.entrySet().iterator();
                    while (tvIterator.hasNext()) {
                        Map.Entry<String, Object> tvEntry = tvIterator.next();
                        String fieldKey = tvEntry.getKey();
                        if (fieldKey.equals(rKey)) {
                            rowMap.put(fieldKey, rValue != null ? rValue.toString() : "");
                            break;
                        }
                    }
                }
                //保证所有字段都有值
                Map<String, Object> copyOfFields = new HashMap<>(treeFieldsTable.size());
                copyOfFields.putAll(treeFieldsTable);
                // 遍历原始字段值列表
                Iterator<Map.Entry<String, Object>> kIterator = copyOfFields.entrySet().iterator();
                while (kIterator.hasNext()) {
                    Map.Entry<String, Object> kEntry = kIterator.next();
                    String fieldKey = kEntry.getKey();
                    if (!rowMap.containsKey(fieldKey)) {
                        rowMap.put(fieldKey, "");
                    }
                }
                list.add(rowMap);
            }
        }
        return list;
    }

    /**
     * Picks the filler from the definition's dataType. common reads the bare key, base reads a
     * "value" object of sub-fields, and entry reads a "value" array of column layouts. Any other
     * dataType, including a missing one, is logged and thrown as VISION_FLOW_CVP_STRUCT_ERROR.
     */
    private static Object setByDataType(JSONObject fieldObj, Map<String, Object> resultMap, String key) {
        String dataType = fieldObj.getString("dataType");
        if ("common".equals(dataType)) {
            return getCommonStr(resultMap, key);
        }
        if ("base".equals(dataType)) {
            //基础资料 Map<String,String>
            JSONObject baseFields = fieldObj.getJSONObject("value");
            return getBaseStr(resultMap, key, baseFields);
        }
        if ("entry".equals(dataType)) {
            JSONArray entryFields = fieldObj.getJSONArray("value");
            return getEntryStr(resultMap, key, entryFields);
        }
        log.warn("未知结构赋值");
        throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_CVP_STRUCT_ERROR), new Object[0]);
    }

    /**
     * Builds the rows column by column: the i-th value of each column goes into row i, so there
     * are as many rows as the longest column needs. Example: name ["a","b"] and qty ["1"] give
     * [{name:a,qty:1},{name:b}]. Only entryFields' first element is read as column definitions, and
     * columns of other dataTypes are skipped.
     */
    private static List<Map<String, Object>> getEntryStr(Map<String, Object> resultMap, String entryKey, JSONArray entryFields) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        if (entryFields == null || entryFields.isEmpty()) {
            return list;
        }
        // Columns are processed in the layout's key order, so a later column only adds keys to
        // rows already created or appends new ones.
        JSONObject fieldsObj = (JSONObject) entryFields.get(0);
        Iterator<Map.Entry<String, Object>> entries = fieldsObj.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Object> entry = entries.next();
            String fieldKey = entry.getKey();
            JSONObject fieldDef = (JSONObject) entry.getValue();
            if (fieldDef == null) {
                continue;
            }
            String dataType = fieldDef.getString("dataType");
            if ("common".equals(dataType)) {
                String entryCommonKey = entryKey.concat(".").concat(fieldKey);
                List<String> values = getEntryFieldStr(resultMap, entryCommonKey);
                if (!values.isEmpty()) {
                    for (int i = 0; i < values.size(); i++) {
                        Map<String, Object> map = null;
                        // Rows are created lazily. Because i grows from 0, list.size() equals i
                        // whenever a new row is needed, so a column longer than all earlier ones
                        // appends rows at the end.
                        if (list.isEmpty() || list.size() < i + 1) {
                            map = new HashMap<>(16);
                            list.add(map);
                        } else {
                            map = list.get(i);
                        }
                        map.put(fieldKey, values.get(i));
                    }
                }
            } else if ("base".equals(dataType)) {
                //基础资料 List<Map<String,String>
                JSONObject baseDef = fieldDef.getJSONObject("value");
                // Each sub-field is looked up under "entry.field.sub" and yields one single-key
                // map per row; maps for the same row are merged under fieldKey. Example:
                // lines.material.number ["M1","M2"] and lines.material.name ["Bolt"] give row 0
                // material {number:M1, name:Bolt} and row 1 material {number:M2}.
                Iterator<Map.Entry<String, Object>> vIts = baseDef.entrySet().iterator();
                while (vIts.hasNext()) {
                    Map.Entry<String, Object> vEntry = vIts.next();
                    String subKey = vEntry.getKey();
                    String entryBaseKey = entryKey.concat(".").concat(fieldKey).concat(".").concat(subKey);
                    List<Map<String, String>> values = getEntryBaseFields(resultMap, entryBaseKey, subKey);
                    if (!values.isEmpty()) {
                        for (int i = 0; i < values.size(); i++) {
                            Map<String, Object> map = null;
                            if (list.isEmpty() || list.size() < i + 1) {
                                map = new HashMap<>(16);
                                list.add(map);
                            } else {
                                map = list.get(i);
                            }
                            // putAll merges into the map stored by the first sub-field for this
                            // row, so that map object becomes the row's combined base value.
                            if (map.containsKey(fieldKey)) {
                                Object existing = map.get(fieldKey);
                                ((Map) existing).putAll((Map) values.get(i));
                                log.info("基础资料放入属性：{}", JSON.toJSONString(values.get(i)));
                            } else {
                                map.put(fieldKey, values.get(i));
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Looks up the exact key once. A String yields one map {fkey:value}, a List yields one map per
     * element via toString, and any other value or no match yields an empty list. The result is
     * logged as JSON on every call.
     */
    private static List<Map<String, String>> getEntryBaseFields(Map<String, Object> resultMap, String entryBaseKey, String fkey) {
        List<Map<String, String>> list = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(entryBaseKey) && StringUtils.isNotEmpty(fkey)
                && resultMap != null && !resultMap.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iterator = resultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (entryBaseKey.equals(key)) {
                    if (value instanceof String) {
                        Map<String, String> map = new HashMap<>(16);
                        map.put(fkey, value.toString());
                        list.add(map);
                    } else if (value instanceof List) {
                        List strs = (List) value;
                        if (!strs.isEmpty()) {
                            for (Object str : strs) {
                                Map<String, String> map = new HashMap<>(16);
                                map.put(fkey, str.toString());
                                list.add(map);
                            }
                        }
                    }
                    break;
                }
            }
        }
        log.info("getEntryBaseFields:{}", JSON.toJSONString(list));
        return list;
    }

    /**
     * Uses the same exact-key lookup for entry columns. A String becomes a one-item list and a
     * List is appended whole, with its elements taken as they are. Other types or a missing key
     * give an empty list.
     */
    private static List<String> getEntryFieldStr(Map<String, Object> resultMap, String keys) {
        List<String> list = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(keys) && resultMap != null && !resultMap.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iterator = resultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                if (keys.equals(key)) {
                    if (value instanceof String) {
                        list.add(((String) value).toString());
                    } else if (value instanceof List) {
                        List<String> value2 = (List) value;
                        list.addAll(value2);
                    }
                    break;
                }
            }
        }
        return list;
    }

    /**
     * For each sub-field of the base layout, looks up "baseKey.subField". A String is used as is,
     * a List or array contributes its first element, and null or other types give "". Sub-fields
     * with no such key are left out. Example: baseKey "supplier", layout {number,name} and
     * supplier.number ["S01","S02"] give {number:"S01"}.
     */
    private static Map<String, String> getBaseStr(Map<String, Object> resultMap,
                                                  String baseKey, JSONObject baseFields) {
        Map<String, String> map = new HashMap<>(16);
        if (baseFields == null || baseFields.isEmpty()) {
            return map;
        }
        Iterator<Map.Entry<String, Object>> iterator = baseFields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String fKey = entry.getKey();
            String baseKeyStr = baseKey.concat(".").concat(fKey);
            Iterator<Map.Entry<String, Object>> iterator1 = resultMap.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Object> resultEntry = iterator1.next();
                String rKey = resultEntry.getKey();
                Object rValue = resultEntry.getValue();
                String valueStr = "";
                if (rValue != null) {
                    if (rValue instanceof String) {
                        valueStr = rValue.toString();
                    } else if (rValue instanceof List || rValue.getClass().isArray()) {
                        valueStr = firstStr(rValue);
                    }
                }
                if (rKey.equals(baseKeyStr)) {
                    map.put(fKey, valueStr);
                    break;
                }
            }
        }
        return map;
    }

    /**
     * Returns the value of the exact key: a String as is, a List or array by its first element. A
     * null or any other type, such as a number, falls through and, like a missing key, ends in "".
     * Example: amount ["12.5","13"] gives "12.5".
     */
    private static String getCommonStr(Map<String, Object> resultMap, String key) {
        Iterator<Map.Entry<String, Object>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> resultEntry = iterator.next();
            String key1 = resultEntry.getKey();
            Object resultValue = resultEntry.getValue();
            if (key.equals(key1)) {
                if (resultValue instanceof String) {
                    return resultValue.toString();
                } else if (resultValue instanceof List || (resultValue != null && resultValue.getClass().isArray())) {
                    return firstStr(resultValue);
                }
            }
        }
        return "";
    }

    /**
     * Returns the first element of a List or array as a String, or "" when there is none.
     */
    private static String firstStr(Object value) {
        Object first = null;
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            first = values.isEmpty() ? null : values.get(0);
        } else if (value != null && value.getClass().isArray()) {
            // Array.get also reads primitive arrays, boxing the element, so an int array {7} gives
            // "7".
            first = Array.getLength(value) == 0 ? null : Array.get(value, 0);
        }
        return first != null ? first.toString() : "";
    }
}
