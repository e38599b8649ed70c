/*
 * Makes fastjson's auto-type check non-fatal during flow runtime deserialization. Each of the
 * three checkAutoType overloads delegates to ParserConfig. If that call throws any exception, the
 * overload logs the exception message at info level and returns null instead of propagating it. A
 * parser using this config therefore gets null as the resolved class for a type name the base
 * check rejects or cannot resolve.
 */
package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.parser.ParserConfig;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流程定义json序列化自定义配置
 */
public class FlowRuntimeParserConfig extends ParserConfig {

    public static final Log logger = LogFactory.getLog(FlowRuntimeParserConfig.class);

    @Override
    public Class<?> checkAutoType(Class expectClass) {

        try {
            return super.checkAutoType(expectClass);
        } catch (Exception ex) {
            logger.info(String.format("流程运行时反序列化忽略转换异常：" + ex.getMessage()));
            return null;
        }
    }

    @Override
    public Class<?> checkAutoType(String typeName, Class<?> expectClass) {

        try {
            return super.checkAutoType(typeName, expectClass);
        } catch (Exception ex) {
            logger.info(String.format("流程运行时反序列化忽略转换异常：" + ex.getMessage()));
            return null;
        }
    }

    @Override
    public Class<?> checkAutoType(String typeName, Class<?> expectClass, int features) {

        try {
            return super.checkAutoType(typeName, expectClass, features);
        } catch (Exception ex) {
            logger.info(String.format("流程运行时反序列化忽略转换异常：" + ex.getMessage()));
            return null;
        }
    }

}
