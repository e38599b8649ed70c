// Stand-in of the host platform API (kd.bos): a distributed key/value and list cache, kept in JVM memory with expiry times.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    /**
     * Entries live only in this JVM's map, so another process never sees them and a restart loses
     * them, unlike the platform's distributed cache, which all nodes share.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    private static final class Entry {
        final Object value; // String or List<String>
        final long expiry;  // 0 = never

        Entry(Object value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }
    }

    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expiry > 0 && System.currentTimeMillis() > e.expiry) {
            entries.remove(key, e);
            return null;
        }
        return e;
    }

    private static long expiry(int timeout, TimeUnit unit) {
        return timeout > 0 ? System.currentTimeMillis() + unit.toMillis(timeout) : 0;
    }

    /** The String value of key, or null. */
    public Object get(String key) {
        Entry e = live(key);
        return e == null || !(e.value instanceof String) ? null : e.value;
    }

    public void put(String key, String value) {
        entries.put(key, new Entry(value, 0));
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, expiry(timeout, unit)));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /** Appends the values to the list at key (re-setting its timeout); returns the new length. */
    @SuppressWarnings("unchecked")
    public synchronized int addList(String key, String[] values, int timeout, TimeUnit unit) {
        Entry e = live(key);
        List<String> list = e != null && e.value instanceof List ? (List<String>) e.value : new ArrayList<>();
        list.addAll(Arrays.asList(values));
        entries.put(key, new Entry(list, expiry(timeout, unit)));
        return list.size();
    }

    public synchronized String[] getList(String key) {
        return list(key).toArray(new String[0]);
    }

    /** count elements from index start. */
    public synchronized String[] getList(String key, int start, int count) {
        List<String> list = list(key);
        int from = Math.max(0, Math.min(start, list.size()));
        int to = Math.max(from, Math.min(list.size(), from + count));
        return list.subList(from, to).toArray(new String[0]);
    }

    public synchronized int getListLength(String key) {
        return list(key).size();
    }

    public synchronized String getListObject(String key, int index) {
        List<String> list = list(key);
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    /** Removes count elements from index start. */
    public synchronized void removeListObjects(String key, int start, int count) {
        List<String> list = list(key);
        int from = Math.max(0, Math.min(start, list.size()));
        int to = Math.max(from, Math.min(list.size(), from + count));
        list.subList(from, to).clear();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Entry e = live(key);
        return e != null && e.value instanceof List ? (List<String>) e.value : new ArrayList<>();
    }
}
