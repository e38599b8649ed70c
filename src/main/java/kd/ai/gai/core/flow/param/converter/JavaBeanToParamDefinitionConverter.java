/*
 * Turns a Java class into a ParamDefinition tree by reading its JavaBeans properties through
 * Introspector. The private fromClass recursion handles each kind of type as follows. Basic types
 * map to a ParamType, and collections and arrays become typed array definitions using the getter's
 * generic argument or the component type. Maps become empty objects, and every other class is
 * expanded property by property through processProperty. One ConversionContext lives for each
 * public call and is shared down the whole recursion: it marks classes on the current expansion
 * path so a class nested inside itself yields an empty object, and it caches results by class name
 * and parameter name.
 */
package kd.ai.gai.core.flow.param.converter;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * JavaBean 到 ParamDefinition 转换器
 *
 * <p>核心功能：
 * <ul>
 *   <li>递归处理对象类型</li>
 *   <li>循环引用检测（防止类型结构无限递归）</li>
 *   <li>支持泛型类型解析</li>
 * </ul>
 *
 */
class JavaBeanToParamDefinitionConverter {

    /**
     * 转换上下文，用于跟踪递归处理和循环引用
     */
    private static class ConversionContext {
        /**
         * Classes currently being expanded on the path from the root. A class is removed once its
         * expansion finishes, so only an occurrence inside its own ancestor chain comes back as an
         * empty object.
         */
        private final Set<Class<?>> processedClasses = new HashSet<>();
        /**
         * Keyed by class name, '#' and parameter name, e.g. "java.util.Date#created"; a class met
         * again under the same name returns the same instance, while a different name converts it
         * anew.
         */
        private final Map<String, ParamDefinition> typeCache = new HashMap<>();

        public void addProcessedClass(Class<?> clazz) {
            processedClasses.add(clazz);
        }

        public void removeProcessedClass(Class<?> clazz) {
            processedClasses.remove(clazz);
        }

        public boolean isProcessed(Class<?> clazz) {
            return processedClasses.contains(clazz);
        }

        public ParamDefinition getFromCache(String cacheKey) {
            return typeCache.get(cacheKey);
        }

        public void putToCache(String cacheKey, ParamDefinition definition) {
            typeCache.put(cacheKey, definition);
        }
    }

    /**
     * 从Java类生成参数定义
     *
     * @param beanClass 目标Java类
     * @param paramName 参数名称
     * @return ParamDefinition 对象定义
     */
    public static ParamDefinition fromClass(Class<?> beanClass, String paramName) {
        // Each public call starts from an empty context, so no marks or cached definitions carry
        // over between calls.
        return fromClass(beanClass, paramName, new ConversionContext());
    }

    /**
     * 递归转换Java类为ParamDefinition
     */
    private static ParamDefinition fromClass(Class<?> beanClass, String paramName, ConversionContext context) {
        // 检查循环引用
        if (context.isProcessed(beanClass)) {
            // 循环引用，创建一个简单类型
            return ParamDefinitionBuilder.object(paramName).build();
        }

        // 检查缓存
        String cacheKey = beanClass.getName() + "#" + paramName;
        // The cycle check runs before this lookup, so a class still being expanded yields a fresh
        // empty object even though its own definition is already cached.
        ParamDefinition cachedDefinition = context.getFromCache(cacheKey);
        if (cachedDefinition != null) {
            return cachedDefinition;
        }

        // 基本类型处理
        if (isBasicType(beanClass)) {
            BasicParamDefinition basicDef = createBasicParamDefinition(beanClass, paramName);
            context.putToCache(cacheKey, basicDef);
            return basicDef;
        }

        // 集合类型处理
        if (Collection.class.isAssignableFrom(beanClass)) {
            // 无法确定集合元素类型，使用字符串数组
            ArrayParamDefinition arrayDef = ParamDefinitionBuilder.stringArray(paramName).build();
            // A bare Class carries no element type, so a collection class passed in directly, e.g.
            // ArrayList.class, becomes a string array; collection properties take
            // processCollectionProperty instead, which reads the getter's generic type.
            context.putToCache(cacheKey, arrayDef);
            return arrayDef;
        }

        // Map类型处理
        if (Map.class.isAssignableFrom(beanClass)) {
            // Map keys and values are not inspected; the result is an object with no properties.
            ObjectParamDefinition objDef = ParamDefinitionBuilder.object(paramName).build();
            context.putToCache(cacheKey, objDef);
            return objDef;
        }

        // 记录当前类，防止循环引用
        context.addProcessedClass(beanClass);

        // 对象类型处理
        ObjectParamDefinition objDef = ParamDefinitionBuilder.object(paramName).build();
        // Cached before the properties are expanded, so after expansion a later reference with the
        // same class and name gets this same, by then filled, instance.
        context.putToCache(cacheKey, objDef);

        // 获取类的所有属性描述器
        List<PropertyDescriptor> properties = getClassProperties(beanClass);

        for (PropertyDescriptor property : properties) {
            ParamDefinition propDef = processProperty(property, context);
            if (propDef != null) {
                objDef.addProperty(propDef);
            }
        }

        // Unmarking lets the class be expanded in full again in sibling branches; only nesting
        // inside its own expansion is cut short.
        context.removeProcessedClass(beanClass);
        return objDef;
    }

    /**
     * 处理单个属性
     */
    private static ParamDefinition processProperty(PropertyDescriptor property, ConversionContext context) {
        // Setter-only properties have no read method and are dropped.
        Method readMethod = property.getReadMethod();
        if (readMethod == null) {
            return null; // 没有读取方法的属性跳过
        }

        String propName = property.getName();
        Class<?> propType = property.getPropertyType();

        // 跳过对应字段为static或transient的属性
        Field field = null;
        try {
            // The field is searched by property name from the getter's declaring class upward. A
            // property with no matching field, such as a computed getter, is kept, and any
            // exception from the lookup is swallowed so the property is kept too.
            field = findField(readMethod.getDeclaringClass(), propName);
            if (field != null &&
                    (Modifier.isStatic(field.getModifiers()) ||
                            Modifier.isTransient(field.getModifiers()))) {
                return null;
            }
        } catch (Exception e) {
            // 忽略异常，继续处理
        }

        // 基本类型
        if (isBasicType(propType)) {
            return createBasicParamDefinition(propType, propName);
        }

        // 集合类型
        if (Collection.class.isAssignableFrom(propType)) {
            // Collections are tested before arrays; the element type comes from the getter's
            // generic return type, not from propType.
            return processCollectionProperty(readMethod, propName, context);
        }

        // 数组类型
        if (propType.isArray()) {
            // e.g. int[] has component int and becomes an integer array, while Foo[] becomes an
            // array whose item is Foo expanded under the name "item".
            return processArrayProperty(propType.getComponentType(), propName, context);
        }

        // Map类型
        if (Map.class.isAssignableFrom(propType)) {
            return ParamDefinitionBuilder.object(propName).build();
        }

        // 对象类型（递归）
        ParamDefinition objDef = fromClass(propType, propName, context);
        // Any other type recurses with the shared context, so a cycle running through this
        // property is cut at the repeated class.
        return objDef;
    }

    /**
     * 处理集合属性
     */
    private static ParamDefinition processCollectionProperty(
            Method readMethod, String propName, ConversionContext context) {

        // 尝试获取泛型类型
        Class<?> itemClass = Object.class;
        try {
            // e.g. List<String> gives String and so a string array. Nested generics or wildcards
            // such as List<List<String>> or List<? extends Foo> give a non-Class argument and
            // leave Object.
            Type returnType = readMethod.getGenericReturnType();
            if (returnType instanceof ParameterizedType) {
                ParameterizedType paramType = (ParameterizedType) returnType;
                Type[] typeArgs = paramType.getActualTypeArguments();
                if (typeArgs.length > 0 && typeArgs[0] instanceof Class) {
                    itemClass = (Class<?>) typeArgs[0];
                }
            }
        } catch (Exception e) {
            // 无法确定泛型类型，使用Object
        }

        // Object is not a basic type, so a raw or unresolved collection becomes an array whose
        // item is Object expanded as a bean, which has no properties once "class" is excluded.
        return processArrayProperty(itemClass, propName, context);
    }

    /**
     * 处理数组/集合属性
     */
    private static ParamDefinition processArrayProperty(
            Class<?> itemClass, String propName, ConversionContext context) {

        // 基本类型数组
        if (isBasicType(itemClass)) {
            // e.g. Long maps to INTEGER and gives an integer array, BigDecimal maps to FLOAT and
            // gives a float array, and an enum gives a string array.
            ParamType itemType = getParamTypeForClass(itemClass);
            switch (itemType) {
                case STRING:
                    return ParamDefinitionBuilder.stringArray(propName).build();
                case INTEGER:
                    return ParamDefinitionBuilder.integerArray(propName).build();
                case FLOAT:
                    return ParamDefinitionBuilder.floatArray(propName).build();
                case BOOLEAN:
                    return ParamDefinitionBuilder.booleanArray(propName).build();
                case DATE:
                    return ParamDefinitionBuilder.dateArray(propName).build();
                default:
                    return ParamDefinitionBuilder.stringArray(propName).build();
            }
        }

        // 复杂类型数组
        ParamDefinition itemDef = fromClass(itemClass, "item", context);
        // Item definitions are always named "item", so every complex array of the same element
        // class shares the cache key "<class name>#item" and thus one item definition within a
        // call.
        return ParamDefinitionBuilder.array(propName, itemDef).build();
    }

    /**
     * 获取类的属性描述器（不包含Object类的属性）
     */
    private static List<PropertyDescriptor> getClassProperties(Class<?> beanClass) {
        List<PropertyDescriptor> properties = new ArrayList<>();
        try {
            // Bean info covers inherited properties, including Object's getClass, which surfaces
            // as "class" and is dropped below.
            BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor descriptor : descriptors) {
                // 排除Object类的原生属性
                if (!"class".equals(descriptor.getName())) {
                    properties.add(descriptor);
                }
            }
        } catch (Exception e) {
            // 异常处理：返回已收集的属性
            System.err.println("Error getting properties for class " + beanClass.getName() + ": " + e.getMessage());
        }
        // If introspection fails the error is printed and the list may be empty, so the class
        // becomes an object with no properties.
        return properties;
    }

    /**
     * 判断是否为基本类型
     */
    private static boolean isBasicType(Class<?> type) {
        // Number covers subclasses such as BigInteger and BigDecimal, Date covers its subclasses,
        // and enums count as basic and map to STRING.
        return type.isPrimitive() ||
                Number.class.isAssignableFrom(type) ||
                String.class.equals(type) ||
                Boolean.class.equals(type) ||
                Character.class.equals(type) ||
                Date.class.isAssignableFrom(type) ||
                Enum.class.isAssignableFrom(type);
    }

    /**
     * 创建基本类型参数定义
     */
    private static BasicParamDefinition createBasicParamDefinition(Class<?> type, String name) {
        ParamType paramType = getParamTypeForClass(type);
        return new BasicParamDefinition(name, paramType);
    }

    /**
     * 将Java类型映射到ParamDefinition的类型
     */
    private static ParamType getParamTypeForClass(Class<?> type) {
        // Order matters: Float, Double and BigDecimal are tested before the general Number case,
        // so BigDecimal gives FLOAT while Long, BigInteger and other Number subclasses fall
        // through to INTEGER.
        if (String.class.equals(type) ||
                Enum.class.isAssignableFrom(type) ||
                Character.class.equals(type) ||
                char.class.equals(type)) {
            return ParamType.STRING;
        } else if (Boolean.class.equals(type) ||
                boolean.class.equals(type)) {
            return ParamType.BOOLEAN;
        } else if (Date.class.isAssignableFrom(type)) {
            return ParamType.DATE;
        } else if (Float.class.equals(type) ||
                float.class.equals(type) ||
                Double.class.equals(type) ||
                double.class.equals(type) ||
                BigDecimal.class.equals(type)) {
            return ParamType.FLOAT;
        } else if (Number.class.isAssignableFrom(type) ||
                int.class.equals(type) ||
                long.class.equals(type) ||
                short.class.equals(type) ||
                byte.class.equals(type)) {
            return ParamType.INTEGER;
        }
        return ParamType.STRING; // 默认类型
    }

    /**
     * 查找类的字段（包括继承的字段）
     */
    private static Field findField(Class<?> clazz, String fieldName) {
        Class<?> searchType = clazz;
        // Stops at Object or when the superclass is null, as for interfaces. The nearest class
        // declaring the name wins, so a subclass field hides a superclass field of the same name.
        while (searchType != null && !Object.class.equals(searchType)) {
            try {
                return searchType.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                searchType = searchType.getSuperclass();
            }
        }
        return null;
    }

    /**
     * 从JavaBean生成参数定义，目前与fromClass相同
     *
     */
    public static ParamDefinition fromClassWithAnnotations(Class<?> beanClass, String paramName) {
        // Gives exactly what fromClass gives; no annotation is read.
        return fromClass(beanClass, paramName);
    }
}
