// Stand-in of the host platform API (kd.bos): small filter helpers.
package kd.bos.orm.query;

public class QFilterUtil {
    private QFilterUtil() {
    }

    public static boolean isNumber(Class<?> cls) {
        return cls != null && (Number.class.isAssignableFrom(cls) || cls == int.class || cls == long.class
                || cls == short.class || cls == byte.class || cls == double.class || cls == float.class);
    }
}
