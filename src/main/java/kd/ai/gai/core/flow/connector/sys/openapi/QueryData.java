/*
 * Script function queryData runs a paged OpenAPI query through OpenApiSdkUtil.query and returns
 * the result converted by fastjson into JSON structures.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

public class QueryData implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Exactly four arguments are required, in the order apiUrl, data, pageSize, pageNo. Any
        // other count throws, reporting that count, or 0 for null.
        if(args == null || args.length != 4){
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("OpenAPI.queryData(apiUrl, data, pageSize, pageNo)函数要求入参个数为4，当前参数个数为：%s", "QueryData_1", "isc-iscb-platform-core", new Object[0]),
                            args == null? 0 : args.length));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        // Page size and number get no range check here, so zero or negative values reach the SDK
        // unchanged.
        int pageSize = D.i(args[2]);
        int pageNo = D.i(args[3]);
        return JSON.toJSON(OpenApiSdkUtil.query(apiUrl, params, pageSize, pageNo));
    }

    @Override
    public String name() {
        return "queryData";
    }
}
