/*
 * Script function invokeMicroService calls a platform microservice chosen by cloud, app, service
 * and method name. parseService builds a MicroService from the first four arguments and passes any
 * further arguments as the call's parameters. call then picks the dispatch route from the cloud id
 * and the service's ISV flag.
 */
package kd.ai.gai.core.flow.connector.sys;

import javax.script.ScriptContext;

import kd.ai.gai.core.flow.connector.sys.params.MicroService;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MicroServiceInvoker implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        MicroService service = parseService(args);

        // Order matters: a cloud id of bos, in any letter case, wins over the ISV flag. Otherwise
        // ISV services go through invokeService and all others through invokeBizService.
        if ("bos".equalsIgnoreCase(service.getCloudId())) {
            return DispatchServiceHelper.invokeBOSService(service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());
        } else if (service.isIsv()) {
            return DispatchServiceHelper.invokeService(service.getCloudId(), service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());
        }
        return DispatchServiceHelper.invokeBizService(service.getCloudId(), service.getAppId(), service.getServiceName(), service.getMethodName(), service.getParams());
    }

    private MicroService parseService(Object[] args) {
        // Fewer than four arguments is rejected with a localized IllegalArgumentException.
        if(args == null || args.length < 4){
            throw new IllegalArgumentException(ResManager.loadKDString("参数不合法，应包含cloudId, appId, serviceName, method，params等参数!",
                    "MicroServiceInvoker_0", "isc-iscb-platform-core", new Object[0]));
        }
        // With exactly four arguments, params is null rather than an empty array.
        if(args.length == 4){
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), null);
        }else{
            // Example: six arguments give a two-element params array holding args[4] and args[5],
            // in order.
            Object[] params = new Object[args.length - 4];
            System.arraycopy(args, 4, params, 0, args.length - 4);
            return new MicroService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]), params);
        }
    }

    @Override
    public String name() {
        return "invokeMicroService";
    }
}
