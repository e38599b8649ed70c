// Stand-in of the host platform API (kd.bos): the result body of a standard OpenAPI operation.
// Kept as an ordered map of the result's members so that it serializes to exactly those keys.
package kd.bos.openapi.api.result;

import java.util.LinkedHashMap;

public class ApiServiceResult extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public ApiServiceResult member(String key, Object value) {
        put(key, value);
        return this;
    }
}
