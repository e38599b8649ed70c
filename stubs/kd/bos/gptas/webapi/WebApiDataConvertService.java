// Stand-in of the host platform API (kd.bos): fills a DynamicObject of a form from a web-API data map (reached by
// class name through IGPTService.invokeGptAction, so it has a public no-argument constructor).
package kd.bos.gptas.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Map keys are field keys; an entry is a list of row maps (a row with the id of an existing row updates it, other
 * rows are added); a reference is an id or a map {"id": ...} or {"importprop": "number", "number": ...} (looked up in
 * the referenced entity). "rowNum" is ignored. Unknown fields, unknown references and unreadable values are
 * reported in the errors (row 0), the rest is still filled.
 */
public class WebApiDataConvertService {
    public WebApiDataConvertService() {
    }

    /** A new object of the form filled from the map. */
    public ConversionResult convertData(String formId, String appId, Map<String, Object> dataMap) {
        ConversionResult result = new ConversionResult();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        DynamicObject o = new DynamicObject(type);
        fill(o, dataMap, result, "");
        result.setData(o);
        return result;
    }

    /** The stored object with that id, changed by the map. */
    public ConversionResult convertData(String formId, String appId, String pkId, Map<String, Object> dataMap) {
        ConversionResult result = new ConversionResult();
        DynamicObject o = BusinessDataServiceHelper.loadSingle(pkId, formId);
        if (o == null) {
            result.addError(0, formId + ": no data with id " + pkId);
            o = new DynamicObject(MetadataServiceHelper.getDataEntityType(formId));
        }
        fill(o, dataMap, result, "");
        result.setData(o);
        return result;
    }

    @SuppressWarnings("unchecked")
    private void fill(DynamicObject o, Map<String, Object> data, ConversionResult result, String path) {
        if (data == null) {
            return;
        }
        DynamicObjectType type = o.getDynamicObjectType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if ("rowNum".equalsIgnoreCase(key)) {
                continue;
            }
            IDataEntityProperty p = type.getProperties().get(key);
            if (p == null) {
                result.addError(0, "Field \"" + path + key + "\" does not exist in " + type.getName() + ".");
                continue;
            }
            try {
                if (p instanceof EntryProp) {
                    if (!(value instanceof List)) {
                        result.addError(0, "Entry \"" + path + key + "\" needs a list of rows.");
                        continue;
                    }
                    DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                    for (Object r : (List<Object>) value) {
                        if (!(r instanceof Map)) {
                            continue;
                        }
                        Map<String, Object> rowMap = (Map<String, Object>) r;
                        DynamicObject row = findRow(rows, rowMap.get("id"));
                        fill(row == null ? rows.addNew() : row, rowMap, result, path + key + ".");
                    }
                } else if (p instanceof MulBasedataProp) {
                    java.util.List<Object> ids = new java.util.ArrayList<>();
                    for (Object item : value instanceof List ? (List<Object>) value : java.util.Collections.singletonList(value)) {
                        Object id = referenceId(((MulBasedataProp) p).getBaseEntityId(), item, result, path + key);
                        if (id != null) {
                            ids.add(id);
                        }
                    }
                    o.set(key, ids);
                } else if (p instanceof BasedataProp) {
                    o.set(key, referenceId(((BasedataProp) p).getBaseEntityId(), value, result, path + key));
                } else if ("id".equalsIgnoreCase(key) && (value == null || "".equals(value))) {
                    continue;
                } else {
                    o.set(key, value);
                }
            } catch (RuntimeException ex) {
                result.addError(0, "Field \"" + path + key + "\": " + ex.getMessage());
            }
        }
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object id) {
        if (id == null || "".equals(id)) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Object referenceId(String entity, Object value, ConversionResult result, String field) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> m = (Map<String, Object>) value;
        if (m.get("id") != null && !"".equals(m.get("id"))) {
            return m.get("id");
        }
        String prop = m.get("importprop") != null ? String.valueOf(m.get("importprop")) : "number";
        Object key = m.get(prop);
        if (key == null) {
            return null;
        }
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(prop, "=", key)});
        if (found == null) {
            result.addError(0, "Field \"" + field + "\": no " + entity + " with " + prop + " = " + key + ".");
            return null;
        }
        return found.get("id");
    }
}
