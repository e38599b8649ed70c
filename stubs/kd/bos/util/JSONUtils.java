// Stand-in of the host platform API (kd.bos): JSON text of plain Java values (Jackson).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
