package kd.ai.gai.core.flow.param.converter.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ParamDefinition系列注解定义集合
 * 
 * 包含用于类型到ParamDefinition转换的所有注解：
 * 
 * 1. @Direction - 指定参数方向(输入/输出/双向)
 * 2. @Visibility - 指定参数可见性(公开/私有)
 * 3. @DefaultValue - 指定参数默认值
 * 4. @ArrayItem - 指定数组项定义信息
 * 5. @Ignore - 指定字段应被忽略
 * 
 * 以及已有的基础注解：
 * - @ParamName - 参数名称
 * - @Description - 参数描述
 * - @Required - 参数是否必需
 */
public class ParamDefinitionAnnotations {
    
    /**
     * 参数方向注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
    public @interface Direction {
        
        /**
         * 参数方向枚举
         */
        enum DirectionType {
            
            /**
             * 输入参数
             */
            INPUT,
            
            /**
             * 输出参数
             */
            OUTPUT,
            
            /**
             * 输入输出双向参数
             */
            BOTH
        }
        
        /**
         * 参数方向
         */
        DirectionType value();
    }
    
    /**
     * 参数可见性注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
    public @interface Visibility {
        
        /**
         * 参数可见性枚举
         */
        enum VisibilityType {
            
            /**
             * 公开参数
             */
            PUBLIC,
            
            /**
             * 私有参数
             */
            PRIVATE
        }
        
        /**
         * 参数可见性
         */
        VisibilityType value();
    }
    
    /**
     * 默认值注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface DefaultValue {
        
        /**
         * 默认值类型
         */
        enum ValueType {
            
            /**
             * 根据字段类型自动推断
             */
            AUTO,
            
            /**
             * 字符串类型默认值
             */
            STRING,
            
            /**
             * 整数类型默认值
             */
            INTEGER,
            
            /**
             * 浮点数类型默认值
             */
            FLOAT,
            
            /**
             * 布尔类型默认值
             */
            BOOLEAN
        }
        
        /**
         * 字符串类型默认值
         */
        String strValue() default "";
        
        /**
         * 整数类型默认值
         */
        long intValue() default 0L;
        
        /**
         * 浮点数类型默认值
         */
        double floatValue() default 0.0;
        
        /**
         * 布尔类型默认值
         */
        boolean boolValue() default false;
        
        /**
         * 指定使用的类型字段
         */
        ValueType useType() default ValueType.AUTO;
    }
    
    /**
     * 数组项定义注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface ArrayItem {
        
        /**
         * 数组项描述
         */
        String description() default "";
        
        /**
         * 数组项是否必需
         */
        boolean required() default false;
    }
    
    /**
     * 字段忽略注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface Ignore {
        // 标记注解，无属性
    }
    
    /**
     * 参数名称注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface ParamName {
        
        /**
         * 参数名称
         */
        String value();
    }
    
    /**
     * 参数描述注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
    public @interface Description {
        
        /**
         * 参数描述
         */
        String value();
    }
    
    /**
     * 参数必需性注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface Required {
        
        /**
         * 是否必需
         */
        boolean value() default true;
    }
}
