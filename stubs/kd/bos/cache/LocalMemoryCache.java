// Stand-in of the host platform API (kd.bos): a local in-memory cache keeping object references, with an item limit and a timeout.
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final int maxItems;
    private final long timeoutMillis;
    private final LinkedHashMap<String, Object[]> items = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.maxItems = config == null || config.getMaxItemSize() <= 0 ? Integer.MAX_VALUE : config.getMaxItemSize();
        this.timeoutMillis = config == null ? 0 : config.getTimeout() * 1000L;
    }

    public synchronized Object get(String key) {
        Object[] e = items.get(key);
        if (e == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() - (Long) e[1] > timeoutMillis) {
            items.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized boolean contains(String key) {
        return get(key) != null;
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        items.put(key, new Object[]{value, System.currentTimeMillis()});
        // the oldest items go first when the limit is passed
        Iterator<Map.Entry<String, Object[]>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }
}
