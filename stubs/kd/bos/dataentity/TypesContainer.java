// Stand-in of the host platform API (kd.bos): creates objects of classes named at run time.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    /** A new instance of the class, made by its no-arg constructor. */
    public static Object createInstance(String className) {
        try {
            Class<?> cls = Class.forName(className, true, loader());
            java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDException(new ErrorCode("bos.createInstance", "Cannot create %s: %s"), className, cause, cause);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(new ErrorCode("bos.createInstance", "Cannot create %s: %s"), className, e, e);
        }
    }

    /** The one instance of the class, created on first use. */
    public static Object getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            o = createInstance(className);
            Object prev = SINGLETONS.putIfAbsent(className, o);
            if (prev != null) {
                o = prev;
            }
        }
        return o;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : TypesContainer.class.getClassLoader();
    }
}
