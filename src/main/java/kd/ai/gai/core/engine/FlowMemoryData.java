/*
 * Keeps string values per chat session in a single static map held in this JVM's memory. Keys are
 * "session_key", for example "s1_answer". Entries have no expiry and stay until getAndRemoveCache
 * takes them.
 */
package kd.ai.gai.core.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/*流程内存缓存，按会话保存字符串值 */
public class FlowMemoryData {
    /**
     * A synchronized map, so single get and put calls are thread-safe. Compound steps still need
     * their own lock on the map.
     */
    public static Map<String,String> flowMemoryMap =  Collections.synchronizedMap(new HashMap<>());

    private FlowMemoryData() {}

    public static final Log log = LogFactory.getLog(FlowMemoryData.class);

    public static void putCache(String chatSessionId, String key, String value) {
        flowMemoryMap.put(String.format("%s_%s",chatSessionId,key),value);
    }

    public static String getCache(String chatSessionId, String key) {
        return flowMemoryMap.get(String.format("%s_%s",chatSessionId,key));
    }

    public static String getAndRemoveCache(String chatSessionId, String key) {
        key=String.format("%s_%s",chatSessionId,key);
        // Locking the map keeps the get and the remove together, so two callers cannot both
        // receive the same value.
        synchronized (flowMemoryMap) {
            String val = flowMemoryMap.get(key);
            if (val != null) {
                flowMemoryMap.remove(key);
            }
            return val;
        }
    }

}
