// Stand-in of the host platform API (kd.bos): calls to the host's OpenAPI gateway. invokeOpenApi, invoke and query run
// the standard operation APIs (query, save, delete, submit, unsubmit, audit, unaudit, enable, disable) of the stored
// openapi_apilist rows on their forms in the one store; any other API is refused.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceResult;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OpenApiSdkUtil {
    private static final Log log = LogFactory.getLog(OpenApiSdkUtil.class);

    /** As invokeOpenApi, but an API that is not stored answers a failed OpenApiResult naming it (flow scripts convert the result to JSON). */
    public static Object invoke(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        DynamicObject api = standardApi(apiUrl);
        return api == null ? unavailable(apiUrl) : run(api, params);
    }

    /**
     * Finds the openapi_apilist row whose urlformat is apiUrl and, for an operation API (apiservicetype 0) of one of
     * the standard operations with a form (entityobject), runs it: query selects the response entry fields of the
     * rows matching params.data (field = value, a list for "in"), a page by pageSize/pageNo; save stores each object
     * of params.data as a new row of the form; the other operations run only on the rows that params.data names (an
     * object of field values, or a list of them; an empty object names none). Answers the
     * operation's result body, in an OpenApiResult unless the row is isoutparawithoutstatus; with failed rows the
     * result's status is false. Any other API, or a store error, throws OpenApiException.
     */
    public static Object invokeOpenApi(String apiUrl, Map<String, Object> params, Map<String, String> header) {
        DynamicObject api = standardApi(apiUrl);
        if (api == null) {
            log.warn("OpenAPI call refused, not a standard operation API of this host: {}", apiUrl);
            throw new OpenApiException(ApiErrorCode.Service_Unavailable.getStatusCode(), message(apiUrl));
        }
        return run(api, params);
    }

    private static Object run(DynamicObject api, Map<String, Object> params) {
        String op = api.getString("operation");
        String form = api.getString("entityobject");
        Map<String, Object> p = params == null ? Collections.emptyMap() : params;
        ApiServiceResult body = ApiService.valueOf(op.toUpperCase()).getResultType();
        List<String> errors = new ArrayList<>();
        try {
            if (ApiService.QUERY.name().equalsIgnoreCase(op)) {
                query(api, form, p, body);
            } else {
                operate(op.toLowerCase(), form, p.get("data"), body, errors);
            }
        } catch (RuntimeException e) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid.getStatusCode(), e.getMessage(), e);
        }
        if (api.getBoolean("isoutparawithoutstatus")) {
            return body;
        }
        OpenApiResult result = OpenApiResult.builder().success(body);
        if (!errors.isEmpty()) {
            result.setStatus(false);
            result.setErrorCode(ApiErrorCode.Data_Invalid.getStatusCode());
            result.setMessage(String.join("; ", errors));
        }
        return result;
    }

    /** The stored openapi_apilist row of apiUrl when it is a standard operation API with a form, else null. */
    private static DynamicObject standardApi(String apiUrl) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", new QFilter[]{new QFilter("urlformat", "=", apiUrl)});
        String op = api == null ? null : api.getString("operation");
        String form = api == null ? null : api.getString("entityobject");
        return api == null || api.getInt("apiservicetype") != 0 || form == null || form.isEmpty()
                || op == null || !op.matches("(?i)query|save|delete|submit|unsubmit|audit|unaudit|enable|disable") ? null : api;
    }

    private static void query(DynamicObject api, String form, Map<String, Object> p, ApiServiceResult body) {
        StringJoiner fields = new StringJoiner(",");
        for (DynamicObject resp : api.getDynamicObjectCollection("respentryentity")) {
            if (resp.getString("respparamname") != null && !resp.getString("respparamname").isEmpty()) {
                fields.add(resp.getString("respparamname"));
            }
        }
        QFilter[] filters = filters(p.get("data"));
        DynamicObjectCollection found = QueryServiceHelper.query(form, fields.length() == 0 ? "id" : fields.toString(), filters, "id");
        int pageSize = p.get("pageSize") == null ? 10 : Integer.parseInt(String.valueOf(p.get("pageSize")));
        int pageNo = p.get("pageNo") == null ? 1 : Integer.parseInt(String.valueOf(p.get("pageNo")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < Math.min(found.size(), pageNo * pageSize); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : (fields.length() == 0 ? "id" : fields.toString()).split(",")) {
                row.put(f, found.get(i).get(f));
            }
            rows.add(row);
        }
        StringJoiner filter = new StringJoiner(" AND ");
        for (QFilter f : filters) {
            filter.add(f.toString());
        }
        body.member("filter", filter.toString()).member("lastPage", pageNo * pageSize >= found.size())
                .member("pageNo", pageNo).member("pageSize", pageSize).member("rows", rows).member("totalCount", found.size());
    }

    private static void operate(String op, String form, Object data, ApiServiceResult body, List<String> errors) {
        Object[] targets;
        if ("save".equals(op)) {
            List<Object> objs = new ArrayList<>();
            for (Object row : rows(data)) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(form);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) row).entrySet()) {
                    o.set(String.valueOf(e.getKey()), e.getValue());
                }
                objs.add(o);
            }
            targets = objs.toArray();
        } else {
            Set<Object> ids = new LinkedHashSet<>();
            for (Object row : rows(data)) {
                QFilter[] filters = filters(row);
                if (filters.length > 0) {
                    ids.addAll(QueryServiceHelper.queryPrimaryKeys(form, filters, "id", -1));
                }
            }
            targets = ids.toArray();
        }
        OperationResult done = OperationServiceHelper.executeOperate(op, form, targets);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object id : done.getSuccessPkIds()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(id));
            r.put("billStatus", true);
            r.put("errors", new ArrayList<>());
            results.add(r);
        }
        done.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
        body.member("failCount", String.valueOf(errors.size())).member("result", results)
                .member("successCount", String.valueOf(results.size()));
    }

    /** The row objects a request's data names: the objects of a list, else the one object. */
    private static List<?> rows(Object data) {
        return data instanceof List ? (List<?>) data : Collections.singletonList(data);
    }

    /** field = value for each entry of the request's data object; a list value means "in". */
    private static QFilter[] filters(Object data) {
        List<QFilter> filters = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                filters.add(new QFilter(String.valueOf(e.getKey()), e.getValue() instanceof List ? "in" : "=", e.getValue()));
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** As invoke, the page taken from pageSize and pageNo. */
    public static Object query(String apiUrl, Map<String, Object> params, int pageSize, int pageNo) {
        Map<String, Object> paged = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
        paged.put("pageSize", pageSize);
        paged.put("pageNo", pageNo);
        return invoke(apiUrl, paged, null);
    }

    private static OpenApiResult unavailable(String apiUrl) {
        log.warn("OpenAPI call refused, not a standard operation API of this host: {}", apiUrl);
        return OpenApiResult.builder().fail(message(apiUrl), ApiErrorCode.Service_Unavailable.getStatusCode());
    }

    private static String message(String apiUrl) {
        return "OpenAPI " + apiUrl + " is not available: this host's gateway runs only the stored standard operation APIs";
    }
}
