/*
 * Script function invokeJavaAction runs a Java action class through the BOS dispatch service. call
 * takes appId, class name, action name and params from four positional arguments. callAction then
 * asks that app's IGPTService to run invokeGptAction, passing the class name, the fixed method
 * name invokeAction, and the action name with its params.
 */
package kd.ai.gai.core.flow.connector.sys;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.servicehelper.DispatchServiceHelper;

public class JavaActionInvoker implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The message object only gathers the casts; fewer than four arguments throws
        // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
        JavaActionMessage message = new JavaActionMessage();
        message.setAppId((String) args[0]);
        message.setClassName((String) args[1]);
        message.setActionName((String) args[2]);
        message.setParams((Map) args[3]);

        return callAction(message.getAppId(), message.getClassName(),
                new Object[]{message.getActionName(), message.getParams()});
    }

    public Map<String, String> callAction(String appId, String className, Object[] bizParams) {
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                new Object[]{className, "invokeAction", bizParams});
        // Any non-map result, null included, becomes an empty immutable map, so callers never
        // receive null.
        if(ret instanceof Map){
            return (Map<String, String>) ret;
        }else{
            return Collections.emptyMap();
        }
    }

    @Override
    public String name() {
        return "invokeJavaAction";
    }
}
