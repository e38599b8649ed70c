// Stand-in of the recognition service's flow support (ai/cvp AgentFlowService, another application of the product, outside
// this code): the field definitions a vision flow node fills, from the template catalogue (Templates) and the stored
// template-to-bill field mapping (cvp_plan.templateconfig, or cvp_ie_relateconfig.relateconfig for "ie" templates).
package kd.ai.cvp.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AgentFlowService {

    /**
     * {code, message, data: {templateOutput: {templateNumber: {data: defs}}, bizOutput: {bizFormId: {data: defs}}}};
     * a definition is {dataType: common} or, for a table, {dataType: entry, value: [{column: {dataType: common}}]}.
     * bizOutput only when a bill is named (bizFormId); its fields are the mapped bill fields ("entry.column" = a column
     * of an entry). An unknown template answers code 1.
     */
    public String getTemplateAndMappingFields(String templateId, String templateType, String bizFormId, String mapId) {
        JSONObject template = Templates.find(templateId);
        JSONObject res = new JSONObject(true);
        if (template == null) {
            res.put("code", 1);
            res.put("message", "template " + templateId + " not found");
            return res.toJSONString();
        }
        JSONObject defs = new JSONObject(true);
        for (Object f : template.getJSONArray("fields")) {
            defs.put(String.valueOf(f), common());
        }
        JSONObject tables = template.getJSONObject("tables");
        if (tables != null) {
            for (String t : tables.keySet()) {
                JSONObject cols = new JSONObject(true);
                for (Object c : tables.getJSONArray(t)) {
                    cols.put(String.valueOf(c), common());
                }
                defs.put(t, entry(cols));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("templateOutput", single(template.getString("number"), single("data", defs)));
        if (bizFormId != null && !bizFormId.isEmpty()) {
            data.put("bizOutput", single(bizFormId, single("data", billFields(templateId, templateType, mapId))));
        }
        res.put("code", 0);
        res.put("message", "success");
        res.put("data", data);
        return JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** The bill fields the stored mapping names ({"value": [{templateKey: billKey}]} under the template id). */
    private static JSONObject billFields(String templateId, String templateType, String mapId) {
        JSONObject defs = new JSONObject(true);
        long id = mapId == null || !mapId.matches("\\d+") ? 0 : Long.parseLong(mapId);
        if (id == 0) {
            return defs;
        }
        boolean ie = "ie".equals(templateType);
        String config = ie ? "relateconfig" : "templateconfig";
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ie ? "cvp_ie_relateconfig" : "cvp_plan", "id," + config);
        String text = row == null ? null : row.getString(config);
        JSONObject mapping = text == null || text.isEmpty() ? null : JSON.parseObject(text).getJSONObject(templateId);
        JSONArray pairs = mapping == null ? null : mapping.getJSONArray("value");
        if (pairs == null) {
            return defs;
        }
        Map<String, JSONObject> entries = new LinkedHashMap<>();
        for (Object o : pairs) {
            for (Object billKey : JSON.parseObject(o.toString()).values()) {
                String key = String.valueOf(billKey);
                int dot = key.indexOf('.');
                if (key.isEmpty()) {
                    continue;
                }
                if (dot < 0) {
                    defs.put(key, common());
                } else {
                    entries.computeIfAbsent(key.substring(0, dot), k -> new JSONObject(true)).put(key.substring(dot + 1), common());
                }
            }
        }
        entries.forEach((name, cols) -> defs.put(name, entry(cols)));
        return defs;
    }

    private static JSONObject common() {
        return single("dataType", "common");
    }

    private static JSONObject entry(JSONObject columns) {
        JSONObject e = single("dataType", "entry");
        JSONArray value = new JSONArray();
        value.add(columns);
        e.put("value", value);
        return e;
    }

    private static JSONObject single(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }
}
