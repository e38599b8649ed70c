/*
 * Runs built-in system actions by name inside this process. invokeAction resolves the name through
 * findActionClass, first as a whole class name and then by splitting off the last segment as the
 * action. It creates a new instance for every call and passes that instance the action and the
 * parameters.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 系统（预置）操作。操作记录的类名为本类时，流程节点不经业务应用的 IGPTService 分发，
 * 而是在本进程中运行本应用自带的系统动作（kd.ai.gai.core.engine.sys.action 包下的 IGPTAction）。
 * <p>
 * 操作名写作 "类名" 或 "类名.动作名"，类名相对于该包或写全名，例如 "DyRepo"、"query.StringAction.concat"、
 * "kd.ai.gai.core.engine.sys.action.query.StringAction.concat"。整串能解析为类时动作名取类的简单名，
 * 否则最后一段为动作名。该包之外的类、非 IGPTAction 的类都不会被运行。
 */
public class SysOperateHandler implements IGPTAction {

    private static final Log log = LogFactory.getLog(SysOperateHandler.class);

    static final String SYS_ACTION_PACKAGE = "kd.ai.gai.core.engine.sys.action";

    /**
     * Runs the named system action with the node's parameters and returns its output map (never
     * null). An unknown or unsupported name throws KDBizException with operationNotExistedError.
     */
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        if (actionName == null || actionName.trim().isEmpty()) {
            throw new KDBizException(Errors.operationNotExistedError(String.valueOf(actionName)));
        }
        String name = actionName.trim();
        Class<?> actionClass = findActionClass(name);
        String action;
        // Example: for "query.StringAction.concat" the whole name is not a class, so the split
        // below tries "query.StringAction". If that is an IGPTAction in the package, the action
        // becomes "concat".
        if (actionClass != null) {
            action = actionClass.getSimpleName();
        } else {
            int dot = name.lastIndexOf('.');
            // Only one split is tried, at the last dot. A name with no dot, or whose only dot is
            // the first character, has no class part and is rejected.
            actionClass = dot > 0 ? findActionClass(name.substring(0, dot)) : null;
            if (actionClass == null) {
                throw new KDBizException(Errors.operationNotExistedError(actionName));
            }
            action = name.substring(dot + 1);
        }
        IGPTAction gptAction;
        try {
            // A fresh instance is made per call, so no action instance is reused between
            // invocations; the class needs an accessible no-argument constructor.
            gptAction = (IGPTAction) actionClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("系统操作实例化失败:" + actionClass.getName(), e);
            throw new KDBizException(Errors.instanceHandlerError(actionClass.getName()));
        }
        log.info("执行系统操作 {}，动作 {}", actionClass.getName(), action);
        Map<String, String> result = gptAction.invokeAction(action,
                params == null ? new HashMap<>() : params);
        return result == null ? Collections.emptyMap() : result;
    }

    /**
     * The IGPTAction class of that name inside the system action package, or null.
     */
    private static Class<?> findActionClass(String name) {
        String className = name.startsWith(SYS_ACTION_PACKAGE + ".") ? name : SYS_ACTION_PACKAGE + "." + name;
        Class<?> clazz;
        try {
            // With initialize set to false, a lookup does not run static initializers, so rejected
            // classes are never initialized. LinkageError is caught so that a class failing to
            // link counts as not found.
            clazz = Class.forName(className, false, SysOperateHandler.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
        if (!IGPTAction.class.isAssignableFrom(clazz) || clazz.isInterface()
                || java.lang.reflect.Modifier.isAbstract(clazz.getModifiers())) {
            return null;
        }
        return clazz;
    }
}
