// Stand-in of the host platform API (kd.bos): trace ids (random 64-bit hex strings).
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public class TraceIdUtil {
    public static String createTraceIdString() {
        return String.format("%016x", ThreadLocalRandom.current().nextLong());
    }
}
