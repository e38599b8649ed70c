/*
 * Supplies fixed bill data shaped as API JSON (nested maps and lists) for the converter plugin to
 * send to the conversion service. `getApiData` describes a complete bill for creation.
 * `getModifyApiData` describes a partial change to that same bill. The two methods share header
 * and entry ids so that the second can target rows created from the first. Each call builds new
 * maps, so callers may change the results freely.
 */
package kd.ai.gai.core.api.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WEB API数据转换示例类
 * 提供调用WebApiDataConvertService所用的示例数据
 */
public class WebApiDataConverterExample {

    /**
     * Header fields sit at the top level of the map. Referenced records (creator, modifier, org)
     * are nested maps whose `importprop` entry holds "number", the name of another key in the same
     * map. Entry rows form a list under `entryentity`.
     */
    public static Map<String, Object> getApiData() {
        // 模拟传入的API JSON数据
        Map<String, Object> inputData = new HashMap<>();
        
        // 表头数据
        inputData.put("id", "2200281217754254336");
        inputData.put("billno", "111");
        inputData.put("billstatus", "A");
        inputData.put("timefield", "00:05:00");
        // Timestamps use the layout date, space, HH:mm:ss, then a colon and milliseconds.
        // Date-only and time-only fields use separate layouts.
        inputData.put("createtime", "2025-04-24 19:24:45:674");
        inputData.put("datefield", "2025-04-24");
        inputData.put("modifytime", "2025-04-24 19:26:00:786");
        inputData.put("textfield", "aaa");
        // Numeric and text values are given as strings. `checkboxfield` is a `Boolean` and
        // `rowNum` is an `Integer`.
        inputData.put("integerfield", "100");
        inputData.put("checkboxfield", true);
        inputData.put("rowNum", 4);
        
        // 创建人信息（importprop方式）
        Map<String, Object> creator = new HashMap<>();
        creator.put("importprop", "number");
        creator.put("number", "ID-17299999999");
        creator.put("name", "IERP");
        inputData.put("creator", creator);
        
        // 修改人信息（importprop方式）
        Map<String, Object> modifier = new HashMap<>();
        modifier.put("importprop", "number");
        modifier.put("number", "ID-17299999999");
        modifier.put("name", "IERP");
        inputData.put("modifier", modifier);
        
        // 组织信息（importprop方式）
        Map<String, Object> org = new HashMap<>();
        org.put("importprop", "number");
        org.put("number", "00");
        org.put("name", "环宇国际集团有限公司");
        inputData.put("org", org);

        // 分录数据
        List<Map<String, Object>> entryData = new ArrayList<>();

        // 第一行分录
        Map<String, Object> entityRow1 = new HashMap<>();
        // The ids of these two rows are repeated in `getModifyApiData`, which lets its first two
        // rows refer to them.
        entityRow1.put("id", "2200281217754445824");
        entityRow1.put("entry_textfield", "entry_aaa");
        entityRow1.put("entry_integerfield", "10");
        entityRow1.put("entry_checkboxfield", false);
        entityRow1.put("entry_datefield", "2025-04-08");
        entityRow1.put("entry_timefield", "01:00:04");
        entityRow1.put("modifydatefield", "2025-04-24 19:26:00:786");
        entityRow1.put("rowNum", 4);

        // 分录中的修改人信息
        Map<String, Object> entryModifier1 = new HashMap<>();
        entryModifier1.put("importprop", "number");
        entryModifier1.put("number", "ID-17299999999");
        entryModifier1.put("name", "IERP");
        entityRow1.put("modifierfield", entryModifier1);

        // 第二行分录
        Map<String, Object> entityRow2 = new HashMap<>();
        entityRow2.put("id", "2200281217754445825");
        entityRow2.put("entry_textfield", "entry_bbb");
        entityRow2.put("entry_integerfield", "20");
        entityRow2.put("entry_checkboxfield", true);
        entityRow2.put("entry_datefield", "2017-06-01");
        entityRow2.put("entry_timefield", "05:00:00");
        entityRow2.put("modifydatefield", "2025-04-24 19:26:00:786");
        entityRow2.put("rowNum", 5);

        // 第二行分录中的修改人信息
        Map<String, Object> entryModifier2 = new HashMap<>();
        entryModifier2.put("importprop", "number");
        entryModifier2.put("number", "ID-17299999999");
        entryModifier2.put("name", "IERP");
        entityRow2.put("modifierfield", entryModifier2);

        entryData.add(entityRow1);
        entryData.add(entityRow2);
        inputData.put("entryentity", entryData);

        return inputData;
    }


    /**
     * Carries only the changed header fields, so fields such as `billstatus` and `creator` are
     * absent. There is no header `id`, because the plugin passes the bill id separately.
     */
    public static Map<String, Object> getModifyApiData() {
        // 模拟传入的API JSON数据
        Map<String, Object> inputData = new HashMap<>();
        
        // 表头数据
        inputData.put("billno", "111-Updated");
        inputData.put("textfield", "aaa-Modified");
        inputData.put("checkboxfield", false);
        // 组织信息（importprop方式）
        Map<String, Object> org = new HashMap<>();
        // Unlike in `getApiData`, this org reference has no `name` key. It keeps only `importprop`
        // and `number`.
        org.put("importprop", "number");
        org.put("number", "00");
        inputData.put("org", org);
        
        // 分录数据
        List<Map<String, Object>> entryData = new ArrayList<>();
        
        // 第一行分录
        Map<String, Object> entityRow1 = new HashMap<>();
        // The first two rows reuse the entry ids from `getApiData` and change only a few fields
        // each. The third row has no id at all.
        entityRow1.put("id", "2200281217754445824");
        entityRow1.put("entry_textfield", "entry_aaa-Modified");
        entityRow1.put("entry_integerfield", "15");
        
        // 第二行分录
        Map<String, Object> entityRow2 = new HashMap<>();
        entityRow2.put("id", "2200281217754445825");
        entityRow2.put("entry_textfield", "entry_bbb-Modified");
        entityRow2.put("entry_datefield", "2023-01-15");
        
        // 第三行分录 - 不带id
        Map<String, Object> entityRow3 = new HashMap<>();
        entityRow3.put("entry_textfield", "entry_ccc-New");
        entityRow3.put("entry_integerfield", "30");
        entityRow3.put("entry_checkboxfield", true);
        entityRow3.put("entry_datefield", "2023-05-20");
        entityRow3.put("entry_timefield", "08:30:00");
        
        // 分录中的修改人信息
        Map<String, Object> entryModifier3 = new HashMap<>();
        entryModifier3.put("importprop", "number");
        entryModifier3.put("number", "ID-17299999999");
        entryModifier3.put("name", "IERP");
        entityRow3.put("modifierfield", entryModifier3);
        
        // The list keeps the order of these calls: the two rows with ids first, then the row
        // without one.
        entryData.add(entityRow1);
        entryData.add(entityRow2);
        entryData.add(entityRow3);
        inputData.put("entryentity", entryData);
        
        return inputData;
    }

}
