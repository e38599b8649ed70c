// Stand-in of the recognition service (ai/cvp, another application of the product, outside this code): its template
// catalogue, the stand-in's own small data in stubs/cvp/templates.json (id, number, name, type preset|custom|ie, fields,
// tables: table name -> columns).
package kd.ai.cvp.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Templates {
    private static volatile JSONArray all;

    private Templates() {
    }

    /** The template of this id or number, or null. */
    static JSONObject find(String idOrNumber) {
        for (Object o : all()) {
            JSONObject t = (JSONObject) o;
            if (t.getString("id").equals(idOrNumber) || t.getString("number").equals(idOrNumber)) {
                return t;
            }
        }
        return null;
    }

    static boolean isPreset(String number) {
        JSONObject t = find(number);
        return t != null && "preset".equals(t.getString("type"));
    }

    private static JSONArray all() {
        if (all == null) {
            try (InputStream in = Templates.class.getClassLoader().getResourceAsStream("cvp/templates.json")) {
                if (in == null) {
                    throw new IllegalStateException("cvp/templates.json is not on the classpath");
                }
                all = JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cvp/templates.json cannot be read: " + e, e);
            }
        }
        return all;
    }
}
