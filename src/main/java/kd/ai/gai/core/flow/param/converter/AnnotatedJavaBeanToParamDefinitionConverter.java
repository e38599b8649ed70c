/*
 * Turns a Java bean class into a tree of parameter definitions by reading its bean properties
 * through java.beans introspection and mapping each property's type and annotations to a basic,
 * array or object definition. fromClass is the entry point. For an ordinary class it builds an
 * object definition from the class-level annotations, then sends each readable property through
 * processAnnotatedProperty. That method picks by type: a basic definition, the collection and
 * array helpers, an empty object for maps, or a recursive fromClass call. Annotations on the field
 * win over those on the getter, checked separately for each annotation kind. One ConversionContext
 * per top-level call holds the classes on the current recursion path, used to cut cycles, and a
 * cache keyed by class name and parameter name.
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
import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * 带注解的Java Bean到参数定义转换器
 * 使用完全独立的注解系统，不依赖JSR-303/471等标准注解
 */
class AnnotatedJavaBeanToParamDefinitionConverter {

    /**
     * 转换上下文，用于跟踪处理状态和缓存
     */
    private static class ConversionContext {
        // 记录已处理过的类，避免无限递归
        private final Set<Class<?>> processedClasses = new HashSet<>();
        // 缓存已创建的参数定义，避免重复创建
        private final Map<String, ParamDefinition> typeCache = new HashMap<>();

        /**
         * fromClass adds a class here before converting its properties and removes it afterwards,
         * so while an object is converted the set contains that object's class and the classes
         * enclosing it.
         */
        public void addProcessedClass(Class<?> clazz) {
            processedClasses.add(clazz);
        }

        public boolean isProcessed(Class<?> clazz) {
            return processedClasses.contains(clazz);
        }

        public void removeProcessedClass(Class<?> clazz) {
            processedClasses.remove(clazz);
        }

        /**
         * Keys are built by fromClass as the fully qualified class name, '#', then the parameter
         * name, so the same class under a different parameter name is converted again rather than
         * reused.
         */
        public ParamDefinition getFromCache(String cacheKey) {
            return typeCache.get(cacheKey);
        }

        public void putToCache(String cacheKey, ParamDefinition definition) {
            typeCache.put(cacheKey, definition);
        }
    }


    /**
     * 从Java Bean类转换为参数定义，使用指定的参数名
     */
    public static ParamDefinition fromClass(Class<?> beanClass, String paramName) {
        // Each public call starts a fresh context, so the cycle set and the cache never carry over
        // from one call to the next.
        return fromClass(beanClass, paramName, new ConversionContext());
    }


    /**
     * 从Java Bean类转换为参数定义，使用指定的上下文
     */
    private static ParamDefinition fromClass(Class<?> beanClass, String paramName, ConversionContext context) {
        // 检查循环引用
        if (context.isProcessed(beanClass)) {
            // 如果已处理过该类，创建一个简单的对象引用，避免递归
            return ParamDefinitionBuilder.object(paramName)
                    .build();
        }

        // 检查缓存
        String cacheKey = beanClass.getName() + "#" + paramName;
        // A hit returns the stored instance itself, so a later property with the same class and
        // the same name in this conversion shares one definition object with the earlier one.
        ParamDefinition cachedDefinition = context.getFromCache(cacheKey);
        if (cachedDefinition != null) {
            return cachedDefinition;
        }

        // The class stays marked while its properties are converted and is unmarked afterwards.
        // A request for the same class during that time, a true cycle, gets the empty object stub
        // from the check above. Example: in
        // Node { List<Node> children; } the children items become an empty object.
        context.addProcessedClass(beanClass);

        // 获取类级别的注解
        ParamDefinitionAnnotations.Description classDescAnno = beanClass.getAnnotation(ParamDefinitionAnnotations.Description.class);
        ParamDefinitionAnnotations.Direction classDirectionAnno = beanClass.getAnnotation(ParamDefinitionAnnotations.Direction.class);
        ParamDefinitionAnnotations.Visibility classVisibilityAnno = beanClass.getAnnotation(ParamDefinitionAnnotations.Visibility.class);

        // 处理基本类型
        if (isBasicType(beanClass)) {
            // Reached only when a basic class is passed in directly; properties of basic type are
            // built by createBasicParamDefinition inside processAnnotatedProperty and never read
            // the type's class-level annotations.
            BasicParamDefinition basicDef = createBasicParamDefinition(beanClass, paramName);
            // 应用类级别的注解
            applyClassLevelAnnotations(basicDef, classDescAnno, classDirectionAnno, classVisibilityAnno);
            context.putToCache(cacheKey, basicDef);
            return basicDef;
        }

        // 处理集合类型，作为字符串数组
        if (Collection.class.isAssignableFrom(beanClass)) {
            // A Class object carries no element type, so any collection class given here becomes a
            // string array; for example fromClass(ArrayList.class, "tags") yields a string array
            // named tags.
            ArrayParamDefinition arrayDef = ParamDefinitionBuilder.stringArray(paramName)
                    .build();
            applyClassLevelAnnotations(arrayDef, classDescAnno, classDirectionAnno, classVisibilityAnno);
            context.putToCache(cacheKey, arrayDef);
            return arrayDef;
        }

        // 处理Map类型
        if (Map.class.isAssignableFrom(beanClass)) {
            // Maps are not inspected for key or value types; the result is an object definition
            // with no properties.
            ObjectParamDefinition objDef = ParamDefinitionBuilder.object(paramName).build();
            applyClassLevelAnnotations(objDef, classDescAnno, classDirectionAnno, classVisibilityAnno);
            context.putToCache(cacheKey, objDef);
            return objDef;
        }

        // 创建对象参数定义
        ParamDefinitionBuilder.ObjectParamBuilder builder = ParamDefinitionBuilder.object(paramName);

        // 应用类级别注解到builder
        if (classDescAnno != null) {
            builder.description(classDescAnno.value());
        }

        // Class-level direction and visibility go through the builder here, whereas
        // applyClassLevelAnnotations sets them on the finished definition for the early-return
        // kinds above; both handle INPUT, OUTPUT, BOTH, PUBLIC and PRIVATE.
        if (classDirectionAnno != null) {
            switch (classDirectionAnno.value()) {
                case INPUT:
                    builder.asInput();
                    break;
                case OUTPUT:
                    builder.asOutput();
                    break;
                case BOTH:
                    builder.asBoth();
                    break;
            }
        }

        if (classVisibilityAnno != null) {
            switch (classVisibilityAnno.value()) {
                case PUBLIC:
                    builder.makePublic();
                    break;
                case PRIVATE:
                    builder.makePrivate();
                    break;
            }
        }

        // 构建对象定义并放入缓存，避免递归引用问题
        ObjectParamDefinition objDef = builder.build();
        // The object is cached before its properties are filled in. During that time a recursive
        // request for this class is stopped by the cycle check, which runs before the cache
        // lookup, so the cached object is handed out only after it is complete.
        context.putToCache(cacheKey, objDef);

        // 获取类的所有属性
        List<PropertyDescriptor> properties = getClassProperties(beanClass);

        // 处理每个属性
        for (PropertyDescriptor property : properties) {
            // 在属性处理之前已经应用了类级别的注解，这里只处理属性级别的注解
            ParamDefinition propDef = processAnnotatedProperty(beanClass, property, context);
            // Null means the property was skipped (no getter, an Ignore annotation, or a static or
            // transient field); the others are added in the order getClassProperties returns them.
            if (propDef != null) {
                objDef.addProperty(propDef);
            }
        }

        // Unmarking lets sibling properties of the same type be converted in full; for example a
        // Person with home and work Address properties gets two complete Address objects, since
        // Address is no longer marked when work is reached.
        context.removeProcessedClass(beanClass);
        return objDef;
    }


    /**
     * 应用类级别的注解到参数定义
     */
    private static void applyClassLevelAnnotations(ParamDefinition def,
                                                   ParamDefinitionAnnotations.Description descAnno,
                                                   ParamDefinitionAnnotations.Direction directionAnno,
                                                   ParamDefinitionAnnotations.Visibility visibilityAnno) {
        // Each annotation is optional; a missing one leaves the definition's current value
        // untouched.
        if (descAnno != null) {
            def.setDescription(descAnno.value());
        }

        if (directionAnno != null) {
            switch (directionAnno.value()) {
                case INPUT:
                    def.setDirection(ParamDirection.INPUT);
                    break;
                case OUTPUT:
                    def.setDirection(ParamDirection.OUTPUT);
                    break;
                case BOTH:
                    def.setDirection(ParamDirection.BOTH);
                    break;
            }
        }

        if (visibilityAnno != null) {
            switch (visibilityAnno.value()) {
                case PUBLIC:
                    def.setVisibility(ParamVisibility.PUBLIC);
                    break;
                case PRIVATE:
                    def.setVisibility(ParamVisibility.PRIVATE);
                    break;
            }
        }
    }

    /**
     * 处理带注解的属性
     */
    private static ParamDefinition processAnnotatedProperty(Class<?> beanClass, PropertyDescriptor property, ConversionContext context) {
        // 获取读方法，只有能读取的属性我们才处理
        Method readMethod = property.getReadMethod();
        // Properties without a getter, such as write-only ones, are dropped. Under standard
        // introspection a Boolean wrapper exposed only through isX() has no read method and never
        // appears here with one.
        if (readMethod == null) {
            return null;
        }

        // propName is the introspected name, e.g. getFirstName() gives firstName, and is also the
        // name findField searches for; a ParamName annotation changes only the name written into
        // the definition.
        String propName = property.getName();
        Class<?> propType = property.getPropertyType();

        // 查找字段对象，用于获取字段上的注解
        Field field = findField(beanClass, propName);

        // 检查是否有Ignore注解
        if ((field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.Ignore.class)) ||
                readMethod.isAnnotationPresent(ParamDefinitionAnnotations.Ignore.class)) {
            return null; // 忽略此属性
        }

        // 检查字段是否被static或transient修饰
        if (field != null &&
                (Modifier.isStatic(field.getModifiers()) ||
                        Modifier.isTransient(field.getModifiers()))) {
            // This check runs only when a field of the property's name was found; a getter with no
            // such field anywhere in the class chain, such as a computed getFullName(), skips it
            // and is kept.
            return null; // 忽略static或transient字段
        }

        // 获取参数名注解
        ParamDefinitionAnnotations.ParamName paramNameAnno = null;
        // The field's annotation takes precedence and the getter's is read only when there is no
        // field or the field lacks it. The same rule is repeated below for each annotation kind on
        // its own, so Description on the field and Required on the getter both take effect.
        if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.ParamName.class)) {
            paramNameAnno = field.getAnnotation(ParamDefinitionAnnotations.ParamName.class);
        } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.ParamName.class)) {
            paramNameAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.ParamName.class);
        }

        // 确定最终参数名
        String finalPropName = (paramNameAnno != null) ? paramNameAnno.value() : propName;

        // 处理不同类型的属性
        ParamDefinition propDef = null;

        // Order matters: basic types first, then collections, Java arrays, maps, and anything else
        // recurses as a bean. A Date subclass or an enum is therefore basic, and a class
        // implementing both Collection and Map becomes an array.
        if (isBasicType(propType)) {
            // 基本类型
            propDef = createBasicParamDefinition(propType, finalPropName);
        } else if (Collection.class.isAssignableFrom(propType)) {
            // 集合类型
            propDef = processAnnotatedCollectionProperty(readMethod, finalPropName, field, context);
        } else if (propType.isArray()) {
            // 数组类型
            propDef = processAnnotatedArrayProperty(propType.getComponentType(), finalPropName, field, context);
        } else if (Map.class.isAssignableFrom(propType)) {
            // Map类型，作为对象处理
            propDef = ParamDefinitionBuilder.object(finalPropName).build();
        } else {
            // 复杂对象类型，递归处理
            propDef = fromClass(propType, finalPropName, context);
        }

        // 处理描述注解
        if (propDef != null) {
            // These property-level settings come after the definition is built, so for a
            // bean-typed property they override the description, direction and visibility that
            // fromClass took from the property type's class-level annotations.
            ParamDefinitionAnnotations.Description descAnno = null;
            if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.Description.class)) {
                descAnno = field.getAnnotation(ParamDefinitionAnnotations.Description.class);
            } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.Description.class)) {
                descAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.Description.class);
            }

            if (descAnno != null) {
                propDef.setDescription(descAnno.value());
            }

            // 处理必填注解
            ParamDefinitionAnnotations.Required requiredAnno = null;
            if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.Required.class)) {
                requiredAnno = field.getAnnotation(ParamDefinitionAnnotations.Required.class);
            } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.Required.class)) {
                requiredAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.Required.class);
            }

            if (requiredAnno != null) {
                // Required takes the annotation's value, so a Required annotation whose value is
                // false marks the property optional explicitly.
                propDef.setRequired(requiredAnno.value());
            }

            // 处理方向注解
            ParamDefinitionAnnotations.Direction directionAnno = null;
            if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.Direction.class)) {
                directionAnno = field.getAnnotation(ParamDefinitionAnnotations.Direction.class);
            } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.Direction.class)) {
                directionAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.Direction.class);
            }

            if (directionAnno != null) {
                switch (directionAnno.value()) {
                    case INPUT:
                        propDef.setDirection(ParamDirection.INPUT);
                        break;
                    case OUTPUT:
                        propDef.setDirection(ParamDirection.OUTPUT);
                        break;
                    case BOTH:
                        propDef.setDirection(ParamDirection.BOTH);
                        break;
                }
            }

            // 处理可见性注解
            ParamDefinitionAnnotations.Visibility visibilityAnno = null;
            if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.Visibility.class)) {
                visibilityAnno = field.getAnnotation(ParamDefinitionAnnotations.Visibility.class);
            } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.Visibility.class)) {
                visibilityAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.Visibility.class);
            }

            if (visibilityAnno != null) {
                switch (visibilityAnno.value()) {
                    case PUBLIC:
                        propDef.setVisibility(ParamVisibility.PUBLIC);
                        break;
                    case PRIVATE:
                        propDef.setVisibility(ParamVisibility.PRIVATE);
                        break;
                }
            }

            // 处理默认值注解
            ParamDefinitionAnnotations.DefaultValue defaultValueAnno = null;
            if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.DefaultValue.class)) {
                defaultValueAnno = field.getAnnotation(ParamDefinitionAnnotations.DefaultValue.class);
            } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.DefaultValue.class)) {
                defaultValueAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.DefaultValue.class);
            }

            // Defaults go only to basic definitions; on an array, object or map property a
            // DefaultValue annotation has no effect.
            if (defaultValueAnno != null && propDef instanceof BasicParamDefinition) {
                applyDefaultValue((BasicParamDefinition) propDef, defaultValueAnno);
            }
        }

        return propDef;
    }

    /**
     * 应用默认值注解
     */
    private static void applyDefaultValue(BasicParamDefinition def, ParamDefinitionAnnotations.DefaultValue anno) {
        // Dispatches on the definition's own type, not the annotation's: a DATE definition, or any
        // type outside these four cases, gets no default. Within a case the value is set only when
        // useType is AUTO or names that same type; e.g. an INTEGER property annotated with useType
        // STRING ends up with no default.
        switch (def.getType()) {
            case STRING:
                if (anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.AUTO ||
                        anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.STRING) {
                    def.setStringValue(anno.strValue());
                }
                break;
            case INTEGER:
                if (anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.AUTO ||
                        anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.INTEGER) {
                    def.setIntegerValue((int) anno.intValue());
                }
                break;
            case FLOAT:
                if (anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.AUTO ||
                        anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.FLOAT) {
                    def.setFloatValue((float) anno.floatValue());
                }
                break;
            case BOOLEAN:
                if (anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.AUTO ||
                        anno.useType() == ParamDefinitionAnnotations.DefaultValue.ValueType.BOOLEAN) {
                    def.setBooleanValue(anno.boolValue());
                }
                break;
        }
    }

    /**
     * 处理带注解的集合类型属性
     */
    private static ParamDefinition processAnnotatedCollectionProperty(Method readMethod, String propName,
                                                                      Field field, ConversionContext context) {
        // 尝试从泛型签名获取元素类型
        Class<?> itemClass = Object.class; // 默认类型
        // Only a direct class argument is used. List<Address> gives Address, while a raw List, a
        // type variable as in List<T>, a wildcard, or a nested generic such as List<List<String>>
        // leaves Object. Object is not basic, so such items go through fromClass and, having no
        // property other than class, become an empty object named item.
        try {
            Type returnType = readMethod.getGenericReturnType();
            if (returnType instanceof ParameterizedType) {
                ParameterizedType paramType = (ParameterizedType) returnType;
                Type[] typeArgs = paramType.getActualTypeArguments();
                if (typeArgs.length > 0 && typeArgs[0] instanceof Class) {
                    itemClass = (Class<?>) typeArgs[0];
                }
            }
        } catch (Exception e) {
            // 无法获取泛型信息，使用默认类型
        }

        // 检查ArrayItem注解
        ParamDefinitionAnnotations.ArrayItem arrayItemAnno = null;
        // For collections ArrayItem is taken from the field or, failing that, from the getter.
        if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.ArrayItem.class)) {
            arrayItemAnno = field.getAnnotation(ParamDefinitionAnnotations.ArrayItem.class);
        } else if (readMethod.isAnnotationPresent(ParamDefinitionAnnotations.ArrayItem.class)) {
            arrayItemAnno = readMethod.getAnnotation(ParamDefinitionAnnotations.ArrayItem.class);
        }

        // 创建数组定义
        return processAnnotatedArrayProperty(itemClass, propName, arrayItemAnno, context);
    }

    /**
     * 处理带注解的数组类型属性
     */
    private static ParamDefinition processAnnotatedArrayProperty(Class<?> itemClass, String propName,
                                                                 Field field, ConversionContext context) {
        // 获取ArrayItem注解
        ParamDefinitionAnnotations.ArrayItem arrayItemAnno = null;
        // Java arrays consult only the field's ArrayItem, so an ArrayItem placed on the getter of
        // an array property is not read.
        if (field != null && field.isAnnotationPresent(ParamDefinitionAnnotations.ArrayItem.class)) {
            arrayItemAnno = field.getAnnotation(ParamDefinitionAnnotations.ArrayItem.class);
        }

        return processAnnotatedArrayProperty(itemClass, propName, arrayItemAnno, context);
    }

    /**
     * 处理带注解的数组类型属性
     */
    private static ParamDefinition processAnnotatedArrayProperty(Class<?> itemClass, String propName,
                                                                 ParamDefinitionAnnotations.ArrayItem arrayItemAnno,
                                                                 ConversionContext context) {
        // The element type decides the shape: basic elements give a typed array built with the
        // builder's own item definition, and anything else gives an array whose item definition
        // comes from converting the element class with fromClass.
        if (isBasicType(itemClass)) {
            // 基本类型数组
            ParamDefinitionBuilder.ArrayParamBuilder builder;
            // The mapping follows getParamTypeForClass; for example int[] and long[] give integer
            // arrays, char[] and enum elements give string arrays, and BigDecimal elements give a
            // float array.
            ParamType itemType = getParamTypeForClass(itemClass);

            switch (itemType) {
                case STRING:
                    builder = ParamDefinitionBuilder.stringArray(propName);
                    break;
                case INTEGER:
                    builder = ParamDefinitionBuilder.integerArray(propName);
                    break;
                case FLOAT:
                    builder = ParamDefinitionBuilder.floatArray(propName);
                    break;
                case BOOLEAN:
                    builder = ParamDefinitionBuilder.booleanArray(propName);
                    break;
                case DATE:
                    builder = ParamDefinitionBuilder.dateArray(propName);
                    break;
                default:
                    builder = ParamDefinitionBuilder.stringArray(propName);
                    break;
            }

            // 应用ArrayItem注解
            if (arrayItemAnno != null) {
                // 构建后获取数组定义并应用注解
                ArrayParamDefinition arrayDef = builder.build();
                ParamDefinition itemDef = arrayDef.getItemDefinition();

                // In both branches a blank ArrayItem description leaves the item's description
                // unchanged, while required is set from the annotation whenever ArrayItem is
                // present.
                if (!arrayItemAnno.description().isEmpty()) {
                    itemDef.setDescription(arrayItemAnno.description());
                }

                itemDef.setRequired(arrayItemAnno.required());

                return arrayDef;
            } else {
                // 标准构建
                return builder.build();
            }
        } else {
            // 对象类型数组
            ParamDefinition itemDef = fromClass(itemClass, "item", context);

            // 应用ArrayItem注解
            if (arrayItemAnno != null) {
                if (!arrayItemAnno.description().isEmpty()) {
                    itemDef.setDescription(arrayItemAnno.description());
                }
                itemDef.setRequired(arrayItemAnno.required());
            }

            // The element definition was fetched by fromClass under the key element class name
            // plus #item, so within one conversion several collections or arrays of the same bean
            // element class can receive the same item definition object.
            return ParamDefinitionBuilder.array(propName, itemDef).build();
        }
    }


    /**
     * 获取类的所有属性
     */
    private static List<PropertyDescriptor> getClassProperties(Class<?> beanClass) {
        List<PropertyDescriptor> properties = new ArrayList<>();

        try {
            // getBeanInfo includes getters inherited from superclasses, so inherited properties
            // are converted too; the class property that comes from Object.getClass() is the one
            // excluded.
            BeanInfo beanInfo = Introspector.getBeanInfo(beanClass);
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();

            for (PropertyDescriptor descriptor : descriptors) {
                // 跳过"class"属性
                if (!"class".equals(descriptor.getName())) {
                    properties.add(descriptor);
                }
            }
        } catch (Exception e) {
            // On an introspection failure the error is printed and the list gathered so far is
            // returned, which fromClass turns into an object with fewer properties or none.
            System.err.println("Error getting properties for class " + beanClass.getName() + ": " + e.getMessage());
        }

        return properties;
    }

    /**
     * 判断是否为基本类型
     */
    private static boolean isBasicType(Class<?> type) {
        // Primitives, every Number subclass (BigDecimal and BigInteger included), String, Boolean,
        // Character, Date and its subclasses, and enums count as basic; Object and all other types
        // do not.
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
        // Only the name and type are set here; callers apply description, direction, visibility,
        // required and defaults afterwards.
        ParamType paramType = getParamTypeForClass(type);
        return new BasicParamDefinition(name, paramType);
    }

    /**
     * 获取类对应的参数类型
     */
    private static ParamType getParamTypeForClass(Class<?> type) {
        // The float test comes before the general Number test, so Double and BigDecimal map to
        // FLOAT, while Integer, Long, BigInteger and other Number types map to INTEGER. Characters
        // and enums become STRING, and a type matching none of the branches falls back to STRING.
        if (String.class.equals(type) || Enum.class.isAssignableFrom(type) ||
                Character.class.equals(type) || char.class.equals(type)) {
            return ParamType.STRING;
        } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return ParamType.BOOLEAN;
        } else if (Date.class.isAssignableFrom(type)) {
            return ParamType.DATE;
        } else if (Float.class.equals(type) || float.class.equals(type) ||
                Double.class.equals(type) || double.class.equals(type) ||
                BigDecimal.class.equals(type)) {
            return ParamType.FLOAT;
        } else if (Number.class.isAssignableFrom(type) ||
                int.class.equals(type) || long.class.equals(type) ||
                short.class.equals(type) || byte.class.equals(type)) {
            return ParamType.INTEGER;
        }
        return ParamType.STRING;  // 默认为字符串类型
    }

    /**
     * 查找类中的字段（包括继承链上的父类）
     */
    private static Field findField(Class<?> clazz, String fieldName) {
        // Walks up from the bean class until Object or null, returning the first declared field
        // with exactly that name, whatever its visibility; a subclass field therefore shadows a
        // same-named superclass field, and null is returned when no class in the chain declares
        // it.
        Class<?> searchType = clazz;
        while (searchType != null && !Object.class.equals(searchType)) {
            try {
                return searchType.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // 尝试父类
                searchType = searchType.getSuperclass();
            }
        }
        return null;
    }
}
