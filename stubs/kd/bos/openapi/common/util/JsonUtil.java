// Stand-in of the host platform API (kd.bos): plain JSON conversion of OpenAPI beans (fastjson; beans become JSONObject maps).
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {

    /** Converts a bean to its JSON tree (JSONObject for beans and maps, JSONArray for collections); null members are kept. */
    public static Object toJSON(Object obj) {
        if (obj == null) {
            return null;
        }
        return JSON.parse(JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
