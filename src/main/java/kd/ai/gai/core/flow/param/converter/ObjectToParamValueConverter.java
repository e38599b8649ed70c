/*
 * Converts a Java value into the plain structure that a ParamDefinition tree describes. Basic
 * definitions delegate to their own narrow. Array definitions produce a List from a collection, an
 * array or a single value. Object definitions produce a HashMap from either a Map or a bean's
 * readable properties. The public entry creates one ConversionContext per call, and every nested
 * element or property goes back through the private toParamValue so that the context sees it. The
 * context holds only the objects on the current conversion path, so a value reached again through
 * its own descendants becomes null instead of recursing without end.
 */
package kd.ai.gai.core.flow.param.converter;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 对象到参数值转换器
 * 
 * 将Java对象实例转换为ParamValue格式
 * 支持的Java对象类型：
 * 1. Java基本类型对象（Integer、Long、String等）
 * 2. Java Collection类型（List、Set等）和数组类型，对应JSON数组
 * 3. Java Map类型，适用于对应JSON.Object类型
 * 4. Java 普通类，这个不包括上面的类型，进一步会映射为ParamValue的ObjectValue类型
 *    注意：不支持Java字段具有Java Class类型
 */
public class ObjectToParamValueConverter {
    
    /**
     * 转换上下文，用于跟踪处理过的对象，防止循环引用
     */
    private static class ConversionContext {
        /**
         * Membership uses object identity. Entries are removed once their conversion finishes, so
         * only objects on the current path count, and only a true cycle converts to null.
         */
        private final Set<Object> processedObjects = Collections.newSetFromMap(new IdentityHashMap<>());
        
        /**
         * 将对象添加到已处理集合
         */
        public void addProcessedObject(Object obj) {
            if (obj != null) {
                processedObjects.add(obj);
            }
        }
        
        /**
         * 将对象从已处理集合移除
         */
        public void removeProcessedObject(Object obj) {
            if (obj != null) {
                processedObjects.remove(obj);
            }
        }
        
        /**
         * 检查对象是否已处理过
         */
        public boolean isProcessed(Object obj) {
            return obj != null && processedObjects.contains(obj);
        }
    }
    
    /**
     * 将对象实例转换为ParamValue
     * 
     * @param paramDef 参数定义
     * @param javaObject Java对象实例
     * @return 转换后的ParamValue
     */
    public static Object toParamValue(ParamDefinition paramDef, Object javaObject) {
        // A null input returns null without consulting the definition, so even an array definition
        // yields null here rather than an empty list.
        if (javaObject == null) {
            return null;
        }
        
        // 初始化转换上下文
        ConversionContext context = new ConversionContext();
        
        // Nothing is kept between calls; each call starts with an empty path set.
        return toParamValue(paramDef, javaObject, context);
    }
    
    /**
     * 将对象实例转换为ParamValue（带上下文）
     * 
     * @param paramDef 参数定义
     * @param javaObject Java对象实例
     * @param context 转换上下文（用于跟踪处理过的对象）
     * @return 转换后的ParamValue
     */
    private static Object toParamValue(ParamDefinition paramDef, Object javaObject, ConversionContext context) {
        // Null elements and null property values stop here and become null entries, before the
        // cycle check runs.
        if (javaObject == null) {
            return null;
        }
        
        // 检查是否已处理过此对象
        if (context.isProcessed(javaObject)) {
            // 返回null，避免循环引用
            return null;
        }
        
        // 将当前对象加入已处理集合，集合总是加入，其余跳过基本类型
        if (javaObject instanceof java.util.Collection || 
            !(javaObject instanceof String) &&
            !(javaObject instanceof Number) &&
            !(javaObject instanceof Boolean) &&
            !(javaObject instanceof java.util.Date) &&
            !(javaObject instanceof Enum)) {
            // Strings, numbers, booleans, dates and enums cannot hold a reference back to a
            // container, so only other objects enter the path set. The Collection test is already
            // covered by the negated tests, because a collection is none of those types.
            context.addProcessedObject(javaObject);
        }
        
        // The definition's concrete class picks the branch; any other ParamDefinition subclass
        // reaches the RuntimeException below.
        try {
            if (paramDef instanceof BasicParamDefinition) {
                return processBasicType((BasicParamDefinition) paramDef, javaObject);
            }
            
            if (paramDef instanceof ArrayParamDefinition) {
                return processArrayType((ArrayParamDefinition) paramDef, javaObject, context);
            }
            
            if (paramDef instanceof ObjectParamDefinition) {
                return processObjectType((ObjectParamDefinition) paramDef, javaObject, context);
            }
            
            throw new RuntimeException("未知参数不支持");
        } finally {
            // Removing in finally, also on exceptions, keeps the set equal to the ancestors of the
            // value being converted. A child shared by two siblings is converted both times, while
            // a list that contains itself converts to [null] for its inner reference.
            context.removeProcessedObject(javaObject);
        }
    }
    
    /**
     * 处理基本类型对象
     * 
     * @param paramDef 基本类型参数定义
     * @param javaObject Java基本类型对象
     * @return 标记后的Java对象（不需要包含类型信息）
     */
    private static Object processBasicType(BasicParamDefinition paramDef, Object javaObject) {
        // No context is passed, because narrow does not call back into this converter.
        return paramDef.narrow(javaObject);
    }
    
    /**
     * 处理数组类型对象
     * 
     * @param paramDef 数组类型参数定义
     * @param javaObject Java数组或集合对象
     * @param context 转换上下文（用于跟踪处理过的对象）
     * @return 表示数组的List（不需要用Map包装）
     */
    private static Object processArrayType(ArrayParamDefinition paramDef, Object javaObject, ConversionContext context) {
        // 如果不是集合或数组，将其作为单个项处理
        if (!(javaObject instanceof java.util.Collection) && !javaObject.getClass().isArray()) {
            List<Object> singleItemList = new ArrayList<>(1);
            // A bean or Map given to an array definition becomes a one-element list. The caller
            // has just added this object to the path, so it is removed first; otherwise the
            // recursive call would see it as processed and return null. That call's finally
            // removes it again.
            context.removeProcessedObject(javaObject);
            Object itemValue = toParamValue(paramDef.getItemDefinition(), javaObject, context);
            singleItemList.add(itemValue);
            return singleItemList;
        }
        
        // 处理集合或数组类型
        Collection<?> collection = convertToCollection(javaObject);
        if (collection == null) {
            return null;
        }
        
        // Every element is converted with the same item definition, and null results are kept, so
        // the output size equals the input size. For example, int[]{1, 2} gives two converted
        // items.
        List<Object> resultList = new ArrayList<>(collection.size());
        ParamDefinition itemDef = paramDef.getItemDefinition();
        
        for (Object item : collection) {
            Object convertedItem = toParamValue(itemDef, item, context);
            resultList.add(convertedItem);
        }
        
        return resultList;
    }
    
    /**
     * 处理对象类型参数
     * 
     * @param paramDef 对象类型参数定义
     * @param javaObject Java对象
     * @param context 转换上下文（用于跟踪处理过的对象）
     * @return 表示对象的Map（不需要用Map包装）
     */
    private static Object processObjectType(ObjectParamDefinition paramDef, Object javaObject, ConversionContext context) {
        // 如果是Map，直接处理键值对
        if (javaObject instanceof Map) {
            // A Map is read as a keyed object instead of being introspected as a bean.
            return processMapToObject(paramDef, (Map<?, ?>) javaObject, context);
        }
        
        // 处理Java普通类
        Map<String, Object> result = new HashMap<>();
        
        try {
            // 获取Java对象的所有属性
            BeanInfo beanInfo = Introspector.getBeanInfo(javaObject.getClass());
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            
            // Introspector also reports getClass() as a property named class. It is skipped so
            // that the Class object is never converted.
            for (PropertyDescriptor descriptor : descriptors) {
                // 跳过class属性
                if ("class".equals(descriptor.getName())) {
                    continue;
                }
                
                Method readMethod = descriptor.getReadMethod();
                // Properties without a getter, that is write-only ones, are left out.
                if (readMethod == null) {
                    continue;
                }
                
                String propName = descriptor.getName();
                Object propValue;
                
                // A getter that throws drops only that property; the rest of the bean still
                // converts.
                try {
                    // 使用反射获取属性值
                    propValue = readMethod.invoke(javaObject);
                } catch (Exception e) {
                    // 读取失败时跳过该属性
                    continue;
                }
                
                ParamDefinition propDef = paramDef.getProperty(propName);
                // Properties with no matching definition are dropped, so the definition decides
                // which keys appear. Keys use the Introspector property name, for example
                // getUserName gives userName.
                if (propDef != null) {
                    // 递归处理属性值
                    Object convertedValue = toParamValue(propDef, propValue, context);
                    result.put(propName, convertedValue);
                }
            }
            
            // A HashMap keeps no property order.
            return result; // 直接返回Map，不包装在ObjectValue key/value中
        } catch (Exception e) {
            // Anything thrown inside, including errors from nested property conversions, is
            // rewrapped with this prefix, so each nested bean level adds one more prefix.
            throw new RuntimeException("转换对象为ParamValue失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 将Map转换为ParamValue
     * 
     * @param paramDef 对象类型参数定义
     * @param sourceMap 源Map对象
     * @param context 转换上下文（用于跟踪处理过的对象）
     * @return 转换后的Map表示
     */
    private static Object processMapToObject(ObjectParamDefinition paramDef, Map<?, ?> sourceMap, ConversionContext context) {
        Map<String, Object> result = new HashMap<>();
        
        for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
            // Keys are matched by toString, so an Integer key 1 matches a property named "1". A
            // null key throws NullPointerException here. If two keys give the same string, the
            // later one in iteration order overwrites the earlier.
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            
            // 查找对应的属性定义
            ParamDefinition propDef = paramDef.getProperty(key);
            if (propDef != null) {
                // 递归处理属性值
                Object convertedValue = toParamValue(propDef, value, context);
                result.put(key, convertedValue);
            }
        }
        
        // Unlike the bean path, failures here are not rewrapped at this level.
        return result; // 直接返回Map，不包装在ObjectValue key/value中
    }
    
    /**
     * 将对象转换为Collection
     */
    private static Collection<?> convertToCollection(Object obj) {
        if (obj instanceof Collection) {
            // A collection is returned as is, not copied.
            return (Collection<?>) obj;
        }
        
        if (obj.getClass().isArray()) {
            // Array elements are read through reflection, which boxes primitive elements, for
            // example an int becomes an Integer.
            int length = java.lang.reflect.Array.getLength(obj);
            List<Object> result = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                result.add(java.lang.reflect.Array.get(obj, i));
            }
            return result;
        }
        
        // Neither a collection nor an array: the caller gets null.
        return null;
    }
}
