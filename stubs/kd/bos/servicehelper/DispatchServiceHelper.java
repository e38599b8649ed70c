// Stand-in of the host platform API (kd.bos): microservice calls routed in-process to implementations registered in gai-services.properties / stub-services.properties.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    /**
     * Properties.load overwrites earlier keys, and stub-services.properties is read first, so a
     * key that gai-services.properties also defines gets its class from gai-services.properties.
     */
    private static final String[] REGISTRIES = {"stub-services.properties", "gai-services.properties"}; // the project's own win
    private static final ErrorCode SERVICE_NOT_FOUND = new ErrorCode("bos.dispatch.serviceNotFound", "Service not found: %s");
    private static final ErrorCode METHOD_NOT_FOUND = new ErrorCode("bos.dispatch.methodNotFound", "Service %s has no method %s for %s argument(s)");
    private static final ErrorCode CALL_FAILED = new ErrorCode("bos.dispatch.callFailed", "Call of %s.%s failed: %s");
    private static volatile Properties registry;
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    /** A service of a business cloud/app: key "<cloud>.<app>.<Service>". */
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return (T) call(cloudId + "." + appId + "." + serviceName, methodName, args);
    }

    /** An ISV service: key "<cloud>.<app>.<Service>". */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return call(cloudId + "." + appId + "." + serviceName, methodName, args);
    }

    /** A platform service: key "bos.<Service>"; IGPTService is the host's own (runs a named class's method). */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        // Only invokeGptAction is intercepted; any other IGPTService method goes through the
        // registry under the key "bos.IGPTService".
        if ("IGPTService".equals(serviceName) && "invokeGptAction".equals(methodName)) {
            return invokeGptAction(args);
        }
        return call("bos." + serviceName, methodName, args);
    }

    /** args = {className, methodName, Object[] arguments}: creates the class and calls the method, as the host's IGPTService does. */
    private static Object invokeGptAction(Object[] args) {
        if (args == null || args.length < 2) {
            throw new KDException(new ErrorCode("bos.gpt.params", "invokeGptAction needs {className, methodName, args}, got %s"),
                    args == null ? 0 : args.length);
        }
        String className = String.valueOf(args[0]);
        String method = String.valueOf(args[1]);
        Object[] callArgs = args.length > 2 && args[2] instanceof Object[] ? (Object[]) args[2]
                : args.length > 2 ? new Object[]{args[2]} : new Object[0];
        Object target = TypesContainer.createInstance(className);
        return invoke(target, className, method, callArgs);
    }

    private static Object call(String key, String methodName, Object[] args) {
        String implClass = registry().getProperty(key);
        if (implClass == null || implClass.trim().isEmpty()) {
            throw new KDException(SERVICE_NOT_FOUND, key);
        }
        // One instance per service key is created on first use and reused for the rest of the
        // JVM's life, so the implementation must tolerate concurrent calls.
        Object impl = INSTANCES.computeIfAbsent(key, k -> TypesContainer.createInstance(implClass.trim()));
        return invoke(impl, key, methodName, args == null ? new Object[0] : args);
    }

    private static Object invoke(Object target, String serviceName, String methodName, Object[] args) {
        Method method = find(target.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(METHOD_NOT_FOUND, serviceName, methodName, args.length);
        }
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(CALL_FAILED, serviceName, methodName, cause.getMessage(), cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new KDException(CALL_FAILED, serviceName, methodName, e.getMessage(), e);
        }
    }

    /** A public method of that name whose parameters accept the arguments (same count). */
    private static Method find(Class<?> cls, String name, Object[] args) {
        Method fallback = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
            // When no same-count overload accepts the arguments, the first same-count one is still
            // returned; method.invoke then raises IllegalArgumentException, which is reported as
            // CALL_FAILED rather than METHOD_NOT_FOUND.
            fallback = fallback == null ? m : fallback;
        }
        return fallback;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            // A null argument matches any reference parameter but no primitive one; for example,
            // (null, 5) fits (String, int) but not (int, int).
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) return Integer.class;
        if (p == long.class) return Long.class;
        if (p == boolean.class) return Boolean.class;
        if (p == double.class) return Double.class;
        if (p == float.class) return Float.class;
        if (p == short.class) return Short.class;
        if (p == byte.class) return Byte.class;
        return Character.class;
    }

    /** The registrations of all registry resources on the classpath (loaded once). */
    private static Properties registry() {
        Properties p = registry;
        if (p == null) {
            synchronized (DispatchServiceHelper.class) {
                if (registry == null) {
                    Properties loaded = new Properties();
                    ClassLoader cl = DispatchServiceHelper.class.getClassLoader();
                    for (String name : REGISTRIES) {
                        try {
                            for (Enumeration<URL> urls = cl.getResources(name); urls.hasMoreElements(); ) {
                                try (InputStream in = urls.nextElement().openStream()) {
                                    loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                                }
                            }
                        } catch (java.io.IOException e) {
                            throw new KDException(new ErrorCode("bos.dispatch.registry", "Cannot read %s: %s"), name, e.getMessage(), e);
                        }
                    }
                    registry = loaded;
                }
                p = registry;
            }
        }
        return p;
    }
}
