// Stand-in of the host platform API (kd.bos): DynamicObject <-> JSON. An object becomes a map (HashMap) of its
// properties: plain values, dates as "yyyy-MM-dd HH:mm:ss", multi-language text as its text (or language -> text with
// setIsLocaleValueFull(true)), a reference as a map of the referenced row's plain values, entries and multi-basedata
// fields as lists of maps.
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * Turns a DynamicObject into a HashMap by walking its type's properties: entries recurse, a
 * reference becomes a map of the referenced row with nested references as bare ids, or an id-only
 * map, or null for a zero, null or empty id, and other values go through plain.
 * deserializeFromString rebuilds an object from JSON, keeping only a reference's id; the option
 * arguments are ignored.
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        return toMap((DynamicObject) dataEntity, true);
    }

    public String serializeToString(Object dataEntity, Object option) {
        return JSON.toJSONString(serializeToMap(dataEntity, option), SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    /** A DynamicObject of the binder's type from a JSON object text (as written by serializeToString). */
    public Object deserializeFromString(String json, Object option) {
        return fromMap(JSON.parseObject(json), binder.getDataEntityType());
    }

    private Map<String, Object> toMap(DynamicObject o, boolean deep) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof ICollectionProperty) {
                if (deep) {
                    List<Object> rows = new ArrayList<>();
                    for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                        rows.add(toMap(row, true));
                    }
                    map.put(p.getName(), rows);
                }
            } else if (p instanceof BasedataProp) {
                Object id = o.get(p.getName() + "_id");
                if (!deep) {
                    map.put(p.getName(), id);
                } else {
                    DynamicObject ref = (DynamicObject) o.get(p);
                    if (ref != null) {
                        map.put(p.getName(), toMap(ref, false));
                    } else if (id instanceof Number && ((Number) id).longValue() == 0L || id == null || "".equals(id)) {
                        map.put(p.getName(), null);
                    } else {
                        Map<String, Object> idOnly = new HashMap<>();
                        idOnly.put("id", id);
                        map.put(p.getName(), idOnly);
                    }
                }
            } else {
                map.put(p.getName(), plain(o.get(p)));
            }
        }
        return map;
    }

    private Object plain(Object v) {
        if (v instanceof ILocaleString) {
            if (localeValueFull) {
                return new HashMap<>((Map<?, ?>) LocaleString.fromMap(toStringMap(v)));
            }
            return ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> toStringMap(Object v) {
        return v instanceof Map ? (Map<String, String>) v : new HashMap<>();
    }

    static DynamicObject fromMap(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            Object v = json.get(p.getName());
            if (p instanceof ICollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) o.get(p);
                if (v instanceof JSONArray) {
                    for (Object row : (JSONArray) v) {
                        if (row instanceof JSONObject) {
                            rows.add(fromMap((JSONObject) row, ((ICollectionProperty) p).getItemType()));
                        }
                    }
                }
            } else if (p instanceof BasedataProp && v instanceof JSONObject) {
                o.set(p, ((JSONObject) v).get("id"));
            } else {
                o.set(p, v);
            }
        }
        return o;
    }
}
