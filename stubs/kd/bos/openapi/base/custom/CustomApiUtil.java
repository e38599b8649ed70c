// Stand-in of the host platform API (kd.bos): describes a custom OpenAPI by reading its Java method and the
// @ApiModel/@ApiParam annotations of its parameter and result types (there is no API registry on this host).
package kd.bos.openapi.base.custom;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

public class CustomApiUtil {
    private static final Log log = LogFactory.getLog(CustomApiUtil.class);

    /**
     * Finds the public method methodName of className; null when the class or method is unknown. Request
     * parameters: each method parameter (an @ApiModel bean expands to its @ApiParam fields); response: the
     * @ApiParam fields of the result type when it is an @ApiModel bean. No headers are declared this way.
     */
    public static CustomApiInfo getCustomApiInfo(String appNumber, String className, String methodName) {
        Method method = findMethod(className, methodName);
        if (method == null) {
            log.info("custom API not found: app {}, {}.{}", appNumber, className, methodName);
            return null;
        }
        CustomApiInfo info = new CustomApiInfo();
        Type[] paramTypes = method.getGenericParameterTypes();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> raw = rawClass(paramTypes[i]);
            ApiParam ann = find(paramAnnotations[i]);
            if (ann == null && raw.isAnnotationPresent(ApiModel.class)) {
                info.getRequest().addAll(beanParams(raw, 1, new HashSet<>()));
            } else {
                String name = method.getParameters()[i].isNamePresent() ? method.getParameters()[i].getName() : "arg" + i;
                info.getRequest().add(param(name, paramTypes[i], ann, 1, new HashSet<>()));
            }
        }
        Class<?> ret = rawClass(method.getGenericReturnType());
        if (ret.isAnnotationPresent(ApiModel.class)) {
            info.setResponse(beanParams(ret, 1, new HashSet<>()));
        }
        return info;
    }

    private static Method findMethod(String className, String methodName) {
        if (className == null || methodName == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName)) {
                    return m;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            log.info("custom API class not loadable: {} ({})", className, e.toString());
        }
        return null;
    }

    private static List<CustomApiParam> beanParams(Class<?> cls, int level, Set<Class<?>> seen) {
        List<CustomApiParam> list = new ArrayList<>();
        if (!seen.add(cls)) {
            return list;
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                ApiParam ann = f.getAnnotation(ApiParam.class);
                if (ann != null && !Modifier.isStatic(f.getModifiers())) {
                    list.add(param(f.getName(), f.getGenericType(), ann, level, seen));
                }
            }
        }
        seen.remove(cls);
        return list;
    }

    private static CustomApiParam param(String name, Type type, ApiParam ann, int level, Set<Class<?>> seen) {
        CustomApiParam p = new CustomApiParam();
        p.setParamName(name);
        p.setParamType(typeName(type));
        p.setDesc(ann != null ? ann.value() : "");
        p.setExample(ann != null ? ann.example() : "");
        p.setRequired(ann != null && ann.required());
        p.setLevel(level);
        Class<?> element = elementClass(type);
        if (element != null && element.isAnnotationPresent(ApiModel.class)) {
            p.getChildList().addAll(beanParams(element, level + 1, seen));
        }
        return p;
    }

    private static ApiParam find(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof ApiParam) {
                return (ApiParam) a;
            }
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        return Object.class;
    }

    /** The bean class a parameter describes: the type itself, or the element type of a collection/array. */
    private static Class<?> elementClass(Type type) {
        Class<?> raw = rawClass(type);
        if (raw.isArray()) {
            return raw.getComponentType();
        }
        if (Collection.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getActualTypeArguments()[0]);
        }
        return raw;
    }

    private static String typeName(Type type) {
        Class<?> raw = rawClass(type);
        if (raw.isArray() || Collection.class.isAssignableFrom(raw)) {
            Class<?> element = elementClass(type);
            String name = element == null || element == raw ? "Object" : simpleName(element);
            return "Array<" + name + ">";
        }
        return simpleName(raw);
    }

    private static String simpleName(Class<?> c) {
        if (c == String.class || c == char.class || c == Character.class) return "String";
        if (c == long.class || c == Long.class) return "Long";
        if (c == int.class || c == Integer.class || c == short.class || c == Short.class || c == byte.class) return "Integer";
        if (c == boolean.class || c == Boolean.class) return "Boolean";
        if (c == float.class || c == Float.class || c == double.class || c == Double.class) return "Float";
        if (c == BigDecimal.class) return "Decimal";
        if (Date.class.isAssignableFrom(c)) return "DateTime";
        if (Map.class.isAssignableFrom(c)) return "Map";
        return "Object";
    }
}
