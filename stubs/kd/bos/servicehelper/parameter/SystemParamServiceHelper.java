// Stand-in of the host platform API (kd.bos): app parameters; the stand-in has none configured beyond the host settings.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.param.AppParam;
import kd.bos.session.SystemPropertyUtils;

public class SystemParamServiceHelper {
    /** The app's parameters: setting appparam.<appId> (a JSON object), or an empty map when it is not set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        String json = SystemPropertyUtils.getProperty("appparam." + param.getAppId(), null);
        Map<String, Object> values = new HashMap<>();
        if (json != null) {
            values.putAll(JSON.parseObject(json));
        }
        return values;
    }
}
