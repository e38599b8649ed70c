/*
 * Returns an input stream for an attachment path, either straight from the platform attachment
 * file service or through an extension class named in a per-tenant system property. When the
 * property is empty the default service is used. Otherwise the class is loaded by reflection, its
 * public decode(String) method is invoked on a fresh instance, and the result is cast to
 * InputStream. Each reflection failure is logged with the configured class name and rethrown as a
 * RuntimeException that wraps the cause.
 */
package kd.ai.gai.core.service;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ClassUtils;

/**
 * AI文件服务
 */
public class AIFileService {


    private static Log LOGGER = LogFactory.getLog(AIFileService.class);

    /**
     * Property key read per tenant; its value must be a fully qualified class name.
     */
    private static final String REPO_FILE_DECODE_EXT = "ai.fileservice.ext.impl.classname";
    /**
     * Looked up with exactly one String parameter, so an overload taking another type is not
     * found.
     */
    private static final String METHOD_EXT = "decode";

    /**
     * 若需要文件处理操作，需要配置ai.fileservice.ext.impl.classname mc配置项作为文件io流处理扩展入口，
     * 扩展类需提供decode(String)方法
     *
     * @param path 路径
     * @return 文件流
     */
    public static InputStream getAttachmentFileInputStream(String path) {

        String tenantId = RequestContext.get().getTenantId();
        // The value depends on the current request's tenant, so tenants can route attachments
        // differently.
        String extClassname = SystemPropertyUtils.getProptyByTenant(REPO_FILE_DECODE_EXT, tenantId);
        // 未扩展的情况
        if (StringUtils.isEmpty(extClassname)) {
            return FileServiceFactory.getAttachmentFileService().getInputStream(path);
        }
        LOGGER.info("【AI】存在文件服务扩展配置，获取扩展处理后的文件流,ext classname:{}, path:{}", extClassname, path);
        try {
            Class<?> extClass = ClassUtils.getClass(extClassname);
            // getMethod only finds public methods, inherited ones included.
            Method method = extClass.getMethod(METHOD_EXT, String.class);
            // A new instance is made on every call through the no-arg constructor, and exceptions
            // thrown inside decode arrive wrapped in InvocationTargetException; a return value
            // that is not an InputStream raises a ClassCastException, which none of the catches
            // below handle.
            return (InputStream) method.invoke(extClass.newInstance(), path);
        } catch (ClassNotFoundException e) {
            LOGGER.error("【AI】获取【ai.fileservice.ext.impl.classname】扩展类不存在。mc key【{}】msg:{}", extClassname, e.getMessage(), e);
            throw new RuntimeException("mc config key【ai.fileservice.ext.impl.classname】valvue class not found.msg:" + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            LOGGER.error("【AI】获取【ai.fileservice.ext.impl.classname】扩展处理后的文件流,mc key【{}】method【decode】不存在.{}", extClassname, e.getMessage(), e);
            throw new RuntimeException("mc config key【ai.fileservice.ext.impl.classname】no such method【decode】.msg:" + e.getMessage(), e);
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
            LOGGER.error("【AI】获取【ai.fileservice.ext.impl.classname】执行异常。mc key【{}】msg:{}", extClassname, e.getMessage(), e);
            throw new RuntimeException("mc config key【ai.fileservice.ext.impl.classname】.msg:" + e.getMessage(), e);
        }

    }
}
