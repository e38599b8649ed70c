/*
 * Turns an extraction response string into two maps: a template output keyed by extracted field
 * names, and a business output keyed by the business field names given in a mapping. transform
 * checks errorCode and data.status, then passes the four sections of data.extractData to
 * buildTemplateFields, which flattens them through getCommonFields and getTableFields.
 * buildBizFields then reads that template map through the mapping array. Single fields become
 * strings and table fields become lists of row maps. The business output keeps that split, holding
 * either a copied value or a list of one column's strings.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * <p>信息提取结果转换实现类</p>
 */
public class IeTransformServiceImpl implements TransformService {

    private static final Log logger = LogFactory.getLog(IeTransformServiceImpl.class);

    /**
     * 校验信息提取结果，并转换为模版输出与业务字段输出
     *
     * @param result     信息提取结果
     * @param bizMapping 业务字段映射关系
     */
    @Override
    public Map<String, Object> transform(String result, JSONObject bizMapping, String templateNumber) {
        logger.info("信息提取结果转换开始...result:{},bizJSONObj:{}", result, bizMapping != null ? bizMapping.toJSONString() : "");
        // Stays empty and is returned as is when the result is blank, parses to null, has empty
        // data or has a status other than success; only a full pass adds templateOutput and
        // bizOutput.
        Map<String, Object> map = new HashMap<>();
        if (StringUtils.isNotEmpty(result)) {
            JSONObject jsonObject = JSON.parseObject(result);
            if (jsonObject != null) {
                Integer code = jsonObject.getInteger("errorCode");
                // An errorCode other than 0 aborts with the extract error instead of returning an
                // empty map, so a failed extraction is told apart from one with no data.
                if (code != 0) {
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.VISION_FLOW_CVP_EXTRACT_ERROR));
                }
                JSONObject data = jsonObject.getJSONObject("data");
                if (data != null && !data.isEmpty()) {
                    String status = data.getString("status");
                    if (!"success".equals(status)) {
                        return map;
                    }
                    // Once status is success, extractData must be present; its tie sections and
                    // llm sections are merged below.
                    JSONObject extractData = data.getJSONObject("extractData");
                    JSONObject tieInfo = extractData.getJSONObject("tieInfo");
                    JSONObject tieTableInfo = extractData.getJSONObject("tieTableInfo");
                    extractData.getJSONArray("extractSeq");
                    JSONObject llmInfo = extractData.getJSONObject("llmInfo");
                    JSONObject llmTableInfo = extractData.getJSONObject("llmTableInfo");
                    extractData.getJSONArray("llmSeq");
                    // The template map is built first because buildBizFields looks up every mapped
                    // key in it.
                    Map<String, Object> templateMap = buildTemplateFields(tieInfo, tieTableInfo, llmInfo, llmTableInfo);
                    logger.info("输出的模版结构：{}", JSON.toJSONString(templateMap));
                    Map<String, Object> bizMap = buildBizFields(templateMap, bizMapping);
                    logger.info("业务字段输出结构：{}", JSON.toJSONString(bizMap));
                    map.put("templateOutput", templateMap);
                    map.put("bizOutput", bizMap);
                }
            }
        }
        logger.info("输出内容：{}", JSON.toJSONString(map));
        return map;
    }

    /**
     * 构建业务字段
     *
     * @param templateMap 模版输出内容
     * @param bizJSONObj  业务字段映射关系
     */
    private Map<String, Object> buildBizFields(Map<String, Object> templateMap,
                                               JSONObject bizJSONObj) {
        // Each element of the mapping array is an object from template key to business key. An
        // exact template key copies the value, while a key of the form table.field collects that
        // field from every row of the table named before the dot. A business key mapped more than
        // once keeps the last value written.
        Map<String, Object> map = new HashMap<>(16);
        // With no mapping object the business output is an empty map.
        if (bizJSONObj != null) {
            JSONArray relateArr = bizJSONObj.getJSONArray("value");
            for (Object o : relateArr) {
                JSONObject jsonObject = JSON.parseObject(o.toString());
                //{"帐号":"bank_bar_code","户名":"object.bank_bar_code"}
                for (Map.Entry<String, Object> jsonEntry : jsonObject.entrySet()) {
                    String templateKey = jsonEntry.getKey();
                    Object bizKey = jsonEntry.getValue();
                    // Mappings with a null or empty business field are skipped, so blank targets
                    // never become keys.
                    if (bizKey == null || StringUtils.isEmpty(bizKey.toString())) {
                        continue;
                    }
                    for (Map.Entry<String, Object> entry : templateMap.entrySet()) {
                        Object value = entry.getValue();
                        String key = entry.getKey();
                        // Every template key is tested against the mapping key, so for
                        // "items.name" a template key "name" also passes contains and reaches the
                        // prefix check below, where it is rejected because the prefix is "items".
                        if (templateKey.equals(key) || templateKey.contains(key)) {
                            if (templateKey.equals(key)) {
                                //单值
                                map.put(bizKey.toString(), value);
                            } else if (templateKey.contains(key) && templateKey.contains(".")) {
                                //分录
                                String[] split = templateKey.split("\\.");
                                // Only the first two dot segments are used: "a.b.c" splits into a,
                                // b, c, and the field read is b.
                                String entryKey = split[0];
                                String fKey = split[1];
                                if (!entryKey.equals(key)) {
                                    logger.warn("模版key结构不正确，不进行赋值，key:{},templteKey:{}", key, entryKey);
                                    continue;
                                } else {
                                    // The prefix must name a table field, whose value from
                                    // getTableFields is a list of row maps. For
                                    // items=[{name:a},{name:b},{}] and "items.name" the list is
                                    // ["a","b",""], one string per row.
                                    List jsonArray = (List) value;
                                    List<String> list = new ArrayList<>(16);
                                    for (Object o1 : jsonArray) {
                                        Map obj = (Map) o1;
                                        Object o2 = obj.get(fKey);
                                        if (o2 == null || StringUtils.isEmpty(o2.toString())) {
                                            o2 = "";
                                        }
                                        list.add(o2.toString());
                                    }
                                    map.put(bizKey.toString(), list);
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 构建模版填充字段
     */
    private Map<String, Object> buildTemplateFields(JSONObject tieInfo, JSONObject tieTableInfo, JSONObject llmInfo, JSONObject llmTableInfo) {
        //组装模版信息
        Map<String, Object> map = new HashMap<>(16);
        // Maps are merged in a fixed order (tie common, llm common, tie table, llm table), so on a
        // duplicate key the later source wins; a field found in both tieInfo and llmInfo takes the
        // llm text.
        Map<String, Object> commonFields = getCommonFields(tieInfo);
        if (!commonFields.isEmpty()) {
            map.putAll(commonFields);
        }
        Map<String, Object> llmCommonFields = getCommonFields(llmInfo);
        if (!llmCommonFields.isEmpty()) {
            map.putAll(llmCommonFields);
        }
        Map<String, Object> tableFields = getTableFields(tieTableInfo);
        if (!tableFields.isEmpty()) {
            map.putAll(tableFields);
        }
        Map<String, Object> llmTableFields = getTableFields(llmTableInfo);
        if (!llmTableFields.isEmpty()) {
            map.putAll(llmTableFields);
        }
        return map;
    }

    /**
     * Each key of a table section holds a JSON array of row objects whose values are cells with a
     * text property. The result maps the key to a list of rows, each a map from column to cell
     * text; {"items":[{"name":{"text":"a"}}]} gives items -> [{name=a}].
     */
    private Map<String, Object> getTableFields(JSONObject tieTableInfo) {
        Map<String, Object> map = new HashMap<>(16);
        if (tieTableInfo != null) {
            for (Map.Entry<String, Object> entry : tieTableInfo.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // A null or empty array still yields the key with an empty list, so a mapping to
                // that table produces an empty column rather than nothing.
                if (value == null || JSON.parseArray(value.toString()).isEmpty()) {
                    map.put(key, new ArrayList<>(1));
                } else {
                    List<Map<String, String>> list = new ArrayList<>(16);
                    JSONArray jsonArray = JSON.parseArray(value.toString());
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        for (Object o : jsonArray) {
                            // Null rows are dropped rather than kept as empty maps, so the list
                            // can be shorter than the source array.
                            if (o != null) {
                                Map<String, String> map_f = new HashMap<>(16);
                                JSONObject jsonObject = JSON.parseObject(o.toString());
                                for (Map.Entry<String, Object> keyMap : jsonObject.entrySet()) {
                                    String fKey = keyMap.getKey();
                                    Object value1 = keyMap.getValue();
                                    // A null cell keeps its column with an empty string, while a
                                    // cell without a text property maps to null.
                                    if (value1 != null) {
                                        JSONObject jsonObject1 = JSON.parseObject(value1.toString());
                                        String v = jsonObject1.getString("text");
                                        map_f.put(fKey, v);
                                    } else {
                                        map_f.put(fKey, "");
                                    }
                                }
                                list.add(map_f);
                            }
                        }
                    }
                    map.put(key, list);
                }
            }
        }
        return map;
    }

    /**
     * Each key of a single-field section holds a JSON array of candidates, and only the first
     * one's text is kept; {"amount":[{"text":"100.00"},{"text":"99"}]} gives amount -> "100.00".
     */
    private Map<String, Object> getCommonFields(JSONObject infoObj) {
        Map<String, Object> map = new HashMap<>(16);
        if (infoObj != null) {
            for (Map.Entry<String, Object> entry : infoObj.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // A null or empty array maps to an empty string, so the key is still present.
                if (value == null || JSON.parseArray(value.toString()).isEmpty()) {
                    map.put(key, "");
                } else {
                    JSONArray jsonArray = JSON.parseArray(value.toString());
                    Object o = jsonArray.get(0);
                    // If the first candidate is null, the key is left out entirely, unlike the
                    // empty-array case.
                    if (o != null) {
                        JSONObject firstData = JSON.parseObject(o.toString());
                        String text = firstData.getString("text");
                        map.put(key, text);
                    }
                }
            }
        }
        return map;
    }
}
