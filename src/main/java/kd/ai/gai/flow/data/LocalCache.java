/*
 * Keeps key/value pairs in an access-ordered LinkedHashMap, so each get or put moves that key to
 * the newest end. The map changes even on get, which is why all three methods synchronize on the
 * cache.
 */
package kd.ai.gai.flow.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process cache holding at most max entries; the least recently used entry is dropped first.
 */
public class LocalCache<K, V> {
    private final Map<K, V> map;

    public LocalCache(int max) {
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insertion: with max 2, putting a third key makes size 3 > 2
                // and drops the least recently touched key. A max of 0 or less keeps nothing.
                return size() > max;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void put(K key, V value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
