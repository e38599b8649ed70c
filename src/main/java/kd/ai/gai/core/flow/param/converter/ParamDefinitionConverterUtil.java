package kd.ai.gai.core.flow.param.converter;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * ParamDefinition转换工具类
 * 
 * 提供简单的工厂方法，用于将不同来源的对象转换为ParamDefinition
 */
public class ParamDefinitionConverterUtil {
    
    /**
     * 将Java JavaBean类转换为ParamDefinition
     * 
     * 此提取分析JavaBean的属性生成相应的ParamDefinition，
     * 不使用任何自定义字段注解。
     * 
     * @param beanClass 要转换的Java类对象
     * @param paramName 参数名称
     * @return 转换后的ParamDefinition
     * @throws RuntimeException 当转换过程中发生错误时抛出异常
     */
    public static ParamDefinition fromJavaBean(Class<?> beanClass, String paramName) {
        // Thin delegate; the result and any exceptions are those of
        // JavaBeanToParamDefinitionConverter.fromClass.
        return JavaBeanToParamDefinitionConverter.fromClass(beanClass, paramName);
    }
    
    /**
     * 将使用注解的Java类转换为ParamDefinition
     * 
     * 此方法解析类字段的注解信息来构建更精确的ParamDefinition。
     * 支持 @ParamName, @Required, @DefaultValue, @Description 等注解。
     * 
     * @param beanClass 要转换的Java类对象
     * @param paramName 参数名称
     * @return 转换后的ParamDefinition
     * @throws RuntimeException 当转换过程中发生错误时抛出异常
     */
    public static ParamDefinition fromAnnotatedJavaBean(Class<?> beanClass, String paramName) {
        // Thin delegate to the annotation-aware converter; behaviour and exceptions are its own.
        return AnnotatedJavaBeanToParamDefinitionConverter.fromClass(beanClass, paramName);
    }
}
