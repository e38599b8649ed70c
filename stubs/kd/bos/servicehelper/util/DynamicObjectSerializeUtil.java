// Stand-in of the host platform API (kd.bos): DynamicObjects <-> a JSON array (the object form of DcJsonSerializer).
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(DynamicObject[] dataEntities, DynamicObjectType type) {
        DcJsonSerializer s = new DcJsonSerializer(new DynamicObjectSerializationBinder(type));
        JSONArray array = new JSONArray();
        for (DynamicObject o : dataEntities) {
            array.add(s.serializeToMap(o, null));
        }
        return array.toJSONString();
    }

    /** DynamicObjects of the type from a JSON array whose items are objects or JSON texts of objects. */
    public static Object[] deserialize(String json, DynamicObjectType type) {
        DcJsonSerializer s = new DcJsonSerializer(new DynamicObjectSerializationBinder(type));
        List<Object> result = new ArrayList<>();
        for (Object item : JSON.parseArray(json)) {
            result.add(s.deserializeFromString(item instanceof String ? (String) item : JSON.toJSONString(item), null));
        }
        return result.toArray();
    }
}
