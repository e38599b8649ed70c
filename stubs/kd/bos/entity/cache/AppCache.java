// Stand-in of the host platform API (kd.bos): named application cache regions kept in JVM memory; values are stored serialized, so readers get copies.
package kd.bos.entity.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return REGIONS.computeIfAbsent(name, n -> new Region());
    }

    /** One region: key -> stored form (String, serialized bytes or the object itself) with an optional expiry. */
    private static final class Region implements IAppCache {
        private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] e = entries.get(key);
            if (e == null) {
                return null;
            }
            if (e[1] != null && System.currentTimeMillis() > (Long) e[1]) {
                entries.remove(key, e);
                return null;
            }
            return convert(restore(e[0]), type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new Object[]{store(value), null});
            }
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            if (value == null) {
                entries.remove(key);
            } else {
                Long expiry = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : null;
                entries.put(key, new Object[]{value, expiry});
            }
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }
    }

    /** Scalars are kept as text; Serializable objects as bytes (a copy); anything else as JSON text. */
    private static Object store(Object value) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        if (value instanceof Serializable) {
            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                 ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
                out.flush();
                return new Serialized(bytes.toByteArray());
            } catch (Exception e) {
                // not serializable after all (a field is not): fall back to JSON text
            }
        }
        return JSON.toJSONString(value);
    }

    private static Object restore(Object stored) {
        if (stored instanceof Serialized) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(((Serialized) stored).bytes)) {
                @Override
                protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws java.io.IOException, ClassNotFoundException {
                    try {
                        return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            }) {
                return in.readObject();
            } catch (Exception e) {
                throw new IllegalStateException("cached value cannot be read back: " + e, e);
            }
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) JSON.toJSONString(value);
        }
        if (value instanceof String) {
            String s = (String) value;
            if (type == Integer.class) return (T) Integer.valueOf(new BigDecimal(s.trim()).intValueExact());
            if (type == Long.class) return (T) Long.valueOf(new BigDecimal(s.trim()).longValueExact());
            if (type == Boolean.class) return (T) Boolean.valueOf(s.trim());
            return JSON.parseObject(s, type);
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    private static final class Serialized {
        final byte[] bytes;

        Serialized(byte[] bytes) {
            this.bytes = bytes;
        }
    }
}
