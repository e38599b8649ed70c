// Stand-in of the host platform API (kd.bos): an application cache region (in-JVM in the stand-in).
package kd.bos.entity.cache;

public interface IAppCache {
    /** The value converted to type, as a distributed cache would give it back (e.g. a long put is read as String). */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    /** Stores value for timeoutSeconds. */
    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
