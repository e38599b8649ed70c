/*
 * Script function invokeOperation calls an OpenAPI endpoint through OpenApiSdkUtil.invoke. It
 * takes a URL, a parameter map and an optional header map, and returns the result converted by
 * fastjson into JSON structures.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class InvokeOperation implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The error message includes the actual argument count, reporting 0 when the argument
        // array is null.
        if(args == null || args.length < 2){
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("OpenAPI.invokeOperation函数要求入参个数为2或3，当前参数个数为：%s", "InvokeOperation_1", "isc-iscb-platform-core", new Object[0]),
                            args == null? 0 : args.length));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        // The header stays null when only two arguments are given; arguments past the third are
        // ignored.
        Map<String, String> header = null;
        if(args.length > 2){
            header = (Map<String, String>) args[2];
        }
        return JSON.toJSON(OpenApiSdkUtil.invoke(apiUrl, params, header));
    }

    @Override
    public String name() {
        return "invokeOperation";
    }
}
