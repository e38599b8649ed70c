/*
 * Script function invokeMicroService2 calls a platform microservice like invokeMicroService, with
 * two differences. It takes all parameters as one fifth argument, and it accepts an optional sixth
 * argument naming a proxy user. With a proxy user, the current request context is swapped for one
 * restored for that user around the call and switched back afterwards. Without one, the call runs
 * in the caller's context. Routing between BOS, ISV and business services follows the cloud id and
 * the ISV flag.
 */
package kd.ai.gai.core.flow.connector.sys;

import java.util.List;

import javax.script.ScriptContext;

import kd.ai.gai.core.flow.connector.sys.params.MicroService;
import kd.ai.gai.core.flow.connector.sys.util.ContextUtil;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MicroServiceInvoker2 implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {

        MicroService service = parseService(args);

        String proxyUser = service.getProxyUser();
        // A null proxy user runs the call directly in the current context.
        if (proxyUser == null) {
            return invokeMicroService(service);
        }
        return invokeWithProxyUser(service, proxyUser);
    }

    private Object invokeWithProxyUser(MicroService service, String proxyUser) {
        // The caller's context is saved first so the finally block can put it back even when the
        // call throws.
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            return invokeMicroService(service);
        } finally {
            // switch back to the caller's context after running as the proxy user
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private Object invokeMicroService(MicroService service) {
        // A cloud id of bos, in any letter case, takes priority over the ISV flag.
        if ("bos".equalsIgnoreCase(service.getCloudId())) {
            return DispatchServiceHelper.invokeBOSService(service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());
        } else if (service.isIsv()) {
            return DispatchServiceHelper.invokeService(service.getCloudId(), service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());
        }
        return DispatchServiceHelper.invokeBizService(service.getCloudId(), service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());

    }

    private MicroService parseService(Object[] args) {
        // Exactly five or six arguments are accepted; any other count throws a localized
        // IllegalArgumentException.
        if (args == null || args.length < 5 || args.length > 6) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数不合法，应为cloudId, appId, serviceName, method，params, proxy_user这6个参数!", "MicroServiceInvoker2_0", "isc-iscb-platform-core", new Object[0]));
        }
        if (args.length == 5) {
            return innerParse(args);
        }
        return parseWithProxyUser(args);
    }

    private MicroService parseWithProxyUser(Object[] args) {
        String proxy_user = D.s(args[5]);
        MicroService service = innerParse(args);
        service.setProxyUser(proxy_user);
        return service;
    }

    private MicroService innerParse(Object[] args) {
        // Parameters are shaped here: null gives no params, a List is spread into an array, and
        // any other value becomes a one-element array. Example: a list [a, b] yields params {a,
        // b}, while a map m yields {m}.
        if(args[4] == null){
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), null);
        }
        if(args[4] instanceof List){
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), ((List<Object>) args[4]).toArray());
        }
        return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), new Object[]{args[4]});
    }

    @Override
    public String name() {
        return "invokeMicroService2";
    }
}
