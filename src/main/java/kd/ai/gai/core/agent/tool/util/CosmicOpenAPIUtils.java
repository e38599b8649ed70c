/*
 * Reads an API record from "openapi_apilist" and turns its request, response and header
 * definitions into a CosmicOpenAPIInfo of nested CosmicOpenAPIParam trees and header maps.
 * parserCosmicOpenAPIInfo first calls checkIsSupportCosmicOperationOpenAPI, which rejects service
 * types not allowed on main version 5 or below and operation names outside a fixed set, then
 * branches on the service type. Operation, script and servlet APIs group entry rows by "pid" and
 * build trees from the rows under "0"; custom APIs copy the CustomApiParam tree returned by
 * CustomApiUtil. Response trees are placed under generated errorCode, message, status and data
 * nodes, and setParamLevel renumbers levels whenever rows are moved under such a node. All state
 * is local to each call apart from the static logger and constants.
 */
package kd.ai.gai.core.agent.tool.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceResult;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.util.CollectionUtils;

public class CosmicOpenAPIUtils {

    private static final Log logger = LogFactory.getLog(CosmicOpenAPIUtils.class);

    /**
     * Main version used when the platform reports an empty version string; 6 is above the <= 5
     * limit in checkIsSupportCosmicOperationOpenAPI, so no service-type restriction applies in
     * that case.
     */
    private static final int DEFAULT_COSMIC_VER = 6;

    /**
     * Header names removed from entry-defined header lists by buildOperationOpenAPIHeaders;
     * List.contains is case-sensitive, so a row named "content-type" would be kept.
     */
    private static final List<String> COMMON_HEADERS = Arrays.asList("accesstoken", "Content-Type", "Idempotency-Key");


    /**
     * Returns FALSE only for a custom-type API (apiservicetype read as a string and matched,
     * ignoring case, against the CUSTOM code) that has no linked "appid" application; every other
     * existing record gives TRUE. Loads without the cache, unlike
     * checkIsSupportCosmicOperationOpenAPI, and throws KDBizException when the id has no record.
     */
    public static Boolean checkCosmicCustomOpenAPIValidate(Long apiId) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, "openapi_apilist");
        if (api == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的API信息。", "CosmicOpenAPIUtils_1", "ai-gai-core"));
        }
        String apiservicetype = api.getString("apiservicetype");
        if (StringUtils.equalsIgnoreCase(apiservicetype, String.valueOf(CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM.getType()))) {
            DynamicObject bizApp = api.getDynamicObject("appid");
            if (bizApp == null) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Loads the API from cache and throws KDBizException unless the platform version allows its
     * service type and, for OPERATION APIs, its operation is one of delete, submit, unsubmit,
     * audit, unaudit, enable, disable, query or save, compared ignoring case. Returns the loaded
     * record so parserCosmicOpenAPIInfo does not load it again.
     */
    public static DynamicObject checkIsSupportCosmicOperationOpenAPI(Long apiId) {
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(apiId, "openapi_apilist");
        if (api == null) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的API信息。", "CosmicOpenAPIUtils_1", "ai-gai-core"));
        }
        int apiservicetype = api.getInt("apiservicetype");
        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        // The version comes from the industry version service with a fourth segment removed, e.g.
        // "7.2.3.1001" becomes "7.2.3", whose main version is 7.
        String version = getCosmicVer();
        logger.info("当前苍穹版本为：" + version);
        int cosmicMainVer = getCosmicMainVer(version);
        // Only at main version 5 or lower is the type limited to getVer5SupportType; on 6 and
        // above every type passes here and unsupported ones are rejected later by the final else
        // in parserCosmicOpenAPIInfo.
        if (cosmicMainVer <= 5) {
            if (!CosmicOpenAPIConstant.OpenApiServiceType.getVer5SupportType().contains(type)) {
                throw new KDBizException(ResManager.loadKDString(String.format("当前版本暂不支持%s类型的OpenAPI。", type), "CosmicOpenAPIUtils_18", "ai-gai-core", new Object[0]));
            }
        }
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {
            String operation = api.getString("operation");
            // A null operation fails every equalsIgnoreCase test, since
            // String.equalsIgnoreCase(null) returns false, so it is rejected with the same error
            // as an unknown name.
            if (!ApiOperationType.DELETE.getOp().equalsIgnoreCase(operation) && !ApiOperationType.SUBMIT.getOp().equalsIgnoreCase(operation) && !ApiOperationType.UNSUBMIT.getOp().equalsIgnoreCase(operation)
                    && !ApiOperationType.AUDIT.getOp().equalsIgnoreCase(operation) && !ApiOperationType.UNAUDIT.getOp().equalsIgnoreCase(operation)
                    && !ApiOperationType.ENABLE.getOp().equalsIgnoreCase(operation) && !ApiOperationType.DISABLE.getOp().equalsIgnoreCase(operation)
                    && !ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation) && !ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation)) {
                //除了delete、submit、unsubmit、audit、unaudit、enable、disable、query、save其他暂不支持。
                throw new KDBizException(ResManager.loadKDString(String.format("暂不支持%s操作类型的自定义API。", operation), "CosmicOpenAPIUtils_16", "ai-gai-core", new Object[0]));
            }
        }
        return api;
    }

    /**
     * Builds the tool description for one API id. Validation runs first, so every later step can
     * rely on a loaded record and, for OPERATION APIs, on one of the nine accepted operation
     * names. Shared fields are copied, the httpmethod integer is stored as its string form, and
     * request, response and headers are then filled per service type.
     */
    public static CosmicOpenAPIInfo parserCosmicOpenAPIInfo(Long apiId) {
        DynamicObject api = checkIsSupportCosmicOperationOpenAPI(apiId);
        CosmicOpenAPIInfo cosmicOpenAPIInfo = new CosmicOpenAPIInfo();
        int apiservicetype = api.getInt("apiservicetype");
        // Decides how response trees are wrapped: for operation APIs, true gives fixed errorCode,
        // message, status and data nodes, while false serializes the full OpenApiResult envelope;
        // script and servlet responses get the fixed nodes either way.
        Boolean withoutStatus = api.getBoolean("isoutparawithoutstatus");
        cosmicOpenAPIInfo.setUrl(api.getString("urlformat"));
        cosmicOpenAPIInfo.setName(api.getString("name"));
        cosmicOpenAPIInfo.setDescription(api.getString("discription"));
        cosmicOpenAPIInfo.setNumber(api.getString("number"));
        cosmicOpenAPIInfo.setHttpMethod(String.valueOf(api.getInt("httpmethod")));
        // An httpmethod of 0 sets isGet, which only affects operation APIs: there a GET request is
        // wrapped only for query.
        Boolean isGet = api.getInt("httpmethod") == 0;
        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {
            String operation = api.getString("operation");
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            // setHeaders is only called when header rows exist; with none, the info's headers are
            // left untouched.
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            // Body and response rows both come from this record; the entry key passed along
            // selects which column names are read from each row and whether response wrapping
            // applies.
            cosmicOpenAPIInfo.setRequest(transformOperationOpenAPIParam(withoutStatus,
                    "bodyentryentity", operation, isGet, bodyentryentity));
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformOperationOpenAPIParam(withoutStatus, "respentryentity",
                    operation, isGet, respentryentity));
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM) {
            String className = api.getString("classname");
            String methodName = api.getString("methodname");
            // The owning application's number, together with class and method names, locates the
            // custom API definition, so a missing application stops parsing here.
            DynamicObject bizApp = api.getDynamicObject("appid");
            if (bizApp == null) {
                throw new KDBizException(ResManager.loadKDString("自定义API所属应用为空，无法解析API信息。",
                        "CosmicOpenAPIUtils_3", "ai-gai-core"));
            }
            // Both names must be non-empty; either one empty throws before CustomApiUtil is
            // queried.
            if (!StringUtils.isNotEmpty(className) || !StringUtils.isNotEmpty(methodName)) {
                throw new KDBizException(ResManager.loadKDString("自定义API的类名或者方法名为空，无法解析API信息。", "CosmicOpenAPIUtils_19", "ai-gai-core"));
            }
            CustomApiInfo customApiInfo = CustomApiUtil.getCustomApiInfo(bizApp.getString("number"),
                    className, methodName);
            if (customApiInfo == null) {
                throw new KDBizException(ResManager.loadKDString("没有找到对应的API信息。",
                        "CosmicOpenAPIUtils_1", "ai-gai-core"));
            }
            // Request, response and headers are each set only when non-empty. CustomApiParam trees
            // keep their own levels, so no generated wrapper nodes or renumbering are applied to
            // custom APIs.
            List<CustomApiParam> request = customApiInfo.getRequest();
            if (CollectionUtils.isNotEmpty(request)) {
                cosmicOpenAPIInfo.setRequest(transformCustomOpenAPIParam(request));
            }
            List<CustomApiParam> response = customApiInfo.getResponse();
            if (CollectionUtils.isNotEmpty(response)) {
                cosmicOpenAPIInfo.setResponse(transformCustomOpenAPIParam(response));
            }
            List<CustomApiHeader> headers = customApiInfo.getHeaders();
            if (CollectionUtils.isNotEmpty(headers)) {
                cosmicOpenAPIInfo.setHeaders(buildCustomOpenAPIHeader(headers));
            }
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SCRIPT) {
            // Script APIs read headers, body and response rows like operation APIs, but their
            // request tree is returned without any data wrapper.
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            cosmicOpenAPIInfo.setRequest(transformScriptOpenAPIParam(withoutStatus,
                    "bodyentryentity", bodyentryentity));
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformScriptOpenAPIParam(withoutStatus, "respentryentity",
                    respentryentity));
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SERVLET) {

            // Servlet APIs follow the same path as script APIs through
            // transformServletOpenAPIParam.
            DynamicObjectCollection headerentryentity = api.getDynamicObjectCollection("headerentryentity");
            if (headerentryentity != null && !headerentryentity.isEmpty()) {
                cosmicOpenAPIInfo.setHeaders(buildOperationOpenAPIHeaders(headerentryentity));
            }
            DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
            cosmicOpenAPIInfo.setRequest(transformServletOpenAPIParam(withoutStatus,
                    "bodyentryentity", bodyentryentity));
            DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
            cosmicOpenAPIInfo.setResponse(transformServletOpenAPIParam(withoutStatus, "respentryentity",
                    respentryentity));
        } else {
            throw new KDBizException(ResManager.loadKDString(String.format("当前版本暂不支持%s类型的OpenAPI。", type), "CosmicOpenAPIUtils_18", "ai-gai-core", new Object[0]));
        }
        return cosmicOpenAPIInfo;
    }

    /**
     * Maps each declared custom header to a name/desc/example map; unlike
     * buildOperationOpenAPIHeaders, no COMMON_HEADERS filtering is done.
     */
    private static List<Map<String, String>> buildCustomOpenAPIHeader(List<CustomApiHeader> request) {
        return request.stream().map(header -> {
            Map<String, String> map = new HashMap<>();
            map.put("name", header.getName());
            map.put("desc", header.getDesc());
            map.put("example", header.getExample());
            return map;
        }).collect(Collectors.toList());
    }
   /**
    * Turns each header row into a name/desc/example map from headername, headerdes and
    * headervalue, then drops maps whose name is in COMMON_HEADERS. Example: rows "accesstoken" and
    * "x-tenant" yield one map for "x-tenant". If every row is common, the result is an empty list
    * and the caller still sets it.
    */
   private static List<Map<String, String>> buildOperationOpenAPIHeaders(DynamicObjectCollection headerentryentity) {
        return (List)((List)headerentryentity.stream().map((e) -> {
            Map<String, String> map = new HashMap();
            map.put("name", e.getString("headername"));
            map.put("desc", e.getString("headerdes"));
            map.put("example", e.getString("headervalue"));
            return map;
        }).collect(Collectors.toList())).stream().filter((map) -> {
            return !COMMON_HEADERS.contains(((Map) map).get("name"));
        }).collect(Collectors.toList());
    }
    /**
     * Converts each top-level custom parameter in order; nesting is handled by
     * buildCustomOpenAPIParam.
     */
    private static List<CosmicOpenAPIParam> transformCustomOpenAPIParam(List<CustomApiParam> request) {
        return request.stream().map(param -> {
            CosmicOpenAPIParam cosmicOpenAPIParam = buildCustomOpenAPIParam(param);
            return cosmicOpenAPIParam;
        }).collect(Collectors.toList());
    }

    /**
     * Copies one CustomApiParam: required becomes "1" or "0" to match the isMust format used for
     * entry rows, and the source level is kept. Children are appended through the overload into
     * getChildList(), so a new CosmicOpenAPIParam must start with a non-null, mutable child list.
     */
    private static CosmicOpenAPIParam buildCustomOpenAPIParam(CustomApiParam param) {
        CosmicOpenAPIParam cosmicOpenAPIParam = new CosmicOpenAPIParam();
        cosmicOpenAPIParam.setParamName(param.getParamName());
        cosmicOpenAPIParam.setParamType(param.getParamType());
        cosmicOpenAPIParam.setExample(param.getExample());
        cosmicOpenAPIParam.setIsMust(param.isRequired() ? "1" : "0");
        cosmicOpenAPIParam.setDesc(param.getDesc());
        cosmicOpenAPIParam.setLevel(param.getLevel());
        if (CollectionUtils.isNotEmpty(param.getChildList())) {
            buildCustomOpenAPIParam(cosmicOpenAPIParam, param.getChildList());
        }
        return cosmicOpenAPIParam;
    }

    /**
     * Builds each child recursively and appends it to the parent in source order, so depth of
     * recursion equals the nesting depth of the custom definition.
     */
    private static void buildCustomOpenAPIParam(CosmicOpenAPIParam cosmicOpenAPIParam, List<CustomApiParam> child) {
        child.stream().forEach(param -> {
            CosmicOpenAPIParam subParam = buildCustomOpenAPIParam(param);
            cosmicOpenAPIParam.getChildList().add(subParam);
        });
    }


    /**
     * Body rows return the grouped tree unchanged. Response rows return errorCode, message, status
     * and data in that order, with the row tree under data; both withoutStatus branches build that
     * same shape. Rows are renumbered from data's level 1, so top rows get level 2 and their
     * children 3.
     */
    private static List<CosmicOpenAPIParam> transformScriptOpenAPIParam(Boolean withoutStatus, String entryKey,
                                                                         DynamicObjectCollection entryentity) {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {

            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            if (withoutStatus) {
                List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
                results.addAll(commonResultParams);
                CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                results.add(dataParam);
                dataParam.getChildList().addAll(cosmicOpenAPIParams);
                // Renumbering is needed because row levels come from the row's own level column
                // and would otherwise not match their new depth under data.
                setParamLevel(dataParam.getLevel() + 1, cosmicOpenAPIParams);
            } else {
                List<CosmicOpenAPIParam> resultParams = buildAPIResultParam();
                CosmicOpenAPIParam data = buildOperationResultCommonParam("data");
                data.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(data.getLevel() + 1, cosmicOpenAPIParams);
                results.addAll(resultParams);
                results.add(data);
            }
            return results;
        } else {
            return cosmicOpenAPIParams;
        }

    }
    /**
     * Same handling as transformScriptOpenAPIParam: body trees pass through and response trees go
     * under a generated data node after errorCode, message and status.
     */
    private static List<CosmicOpenAPIParam> transformServletOpenAPIParam(Boolean withoutStatus, String entryKey,
            DynamicObjectCollection entryentity) {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {

            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            if (withoutStatus) {
                List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
                results.addAll(commonResultParams);
                CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                results.add(dataParam);
                dataParam.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(dataParam.getLevel() + 1, cosmicOpenAPIParams);
            } else {
                List<CosmicOpenAPIParam> resultParams = buildAPIResultParam();
                CosmicOpenAPIParam data = buildOperationResultCommonParam("data");
                data.getChildList().addAll(cosmicOpenAPIParams);
                setParamLevel(data.getLevel() + 1, cosmicOpenAPIParams);
                results.addAll(resultParams);
                results.add(data);
            }
            return results;
        } else {
            return cosmicOpenAPIParams;
        }

    }

    /**
     * Drops rows with an empty parameter name, groups the rest by their "pid" column in first-seen
     * order and builds the tree from the rows whose pid is "0". Children of a dropped container
     * row stay in the map but are never reached, because no kept row has their pid as its id.
     */
    private static List<CosmicOpenAPIParam> getOpenAPIParamByGroup(String entryKey, DynamicObjectCollection entryentity) {
        // Column names depend on the entry key: exactly "bodyentryentity" reads the body columns,
        // and any other key reads the response columns.
        final String paramName = "bodyentryentity".equals(entryKey) ? "paramname"
                : "respparamname"; // 参数名称
        final String paramTypeName = "bodyentryentity".equals(entryKey) ? "paramtype"
                : "respparamtype"; //参数类型
        // A Supplier is used because a Stream can be consumed only once; each get() builds a fresh
        // filtered stream.
        Supplier<Stream<DynamicObject>> supplier = () -> entryentity.stream()
                .filter(it -> StringUtils.isNotEmpty(it.getString(paramName)));
        if (supplier.get() == null) {
            return Collections.emptyList();
        }
        Stream<DynamicObject> stream = supplier.get();
        Map<String, List<DynamicObject>> pidMap = stream.collect(Collectors.groupingBy(it -> it.getString("pid"), LinkedHashMap::new, Collectors.toList()));
        // Example: rows A(id 11, pid 0, type entries), B(pid 11) and C(pid 0) group into {"0": [A,
        // C], "11": [B]} and produce the tree A{B}, C.
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOperationOpenAPIParam(pidMap,"0", entryKey, paramTypeName);
        return cosmicOpenAPIParams;
    }

    /**
     * The response side is delegated to buildOperationRespParam. The request side wraps rows by
     * operation: query gets pageSize, pageNo and a data object; for non-GET calls save gets a data
     * array, and delete, submit, unsubmit, audit, unaudit, enable and disable get a data object. A
     * GET with any operation other than query yields an empty request list, and the row tree is
     * not used.
     */
    private static List<CosmicOpenAPIParam> transformOperationOpenAPIParam(Boolean withoutStatus,
                                                                           String entryKey,
                                                                           String operation,
                                                                           Boolean isGet,
                                                                           DynamicObjectCollection entryentity) {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = getOpenAPIParamByGroup(entryKey, entryentity);
        if (StringUtils.equalsIgnoreCase(entryKey, "respentryentity")) {
            return buildOperationRespParam(withoutStatus, operation, cosmicOpenAPIParams);
        } else {
            List<CosmicOpenAPIParam> results = new ArrayList<>(0);
            if (isGet) {
                if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
                    CosmicOpenAPIParam queryData = buildQueryOperationRequestDataParam();
                    queryData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(queryData.getLevel() + 1, cosmicOpenAPIParams);
                    // Paging parameters are added before the data node, so the request order is
                    // pageSize, pageNo, data.
                    List<CosmicOpenAPIParam> pageParams = buildOperationPageParam();
                    results.addAll(pageParams);
                    results.add(queryData);
                }
            } else {
                if (ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation)) {
                    CosmicOpenAPIParam queryData = buildQueryOperationRequestDataParam();
                    queryData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(queryData.getLevel() + 1, cosmicOpenAPIParams);
                    List<CosmicOpenAPIParam> pageParams = buildOperationPageParam();
                    results.addAll(pageParams);
                    results.add(queryData);
                } else if (ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation)) {
                    // Save uses a multi-valued data node, so the rows describe one element of an
                    // array of objects.
                    CosmicOpenAPIParam saveData = buildSaveOperationRequestDataParam();
                    saveData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(saveData.getLevel() + 1, cosmicOpenAPIParams);
                    results.add(saveData);
                } else if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.SUBMIT.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.UNSUBMIT.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.AUDIT.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.UNAUDIT.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.ENABLE.getOp().equalsIgnoreCase(operation) ||
                        ApiOperationType.DISABLE.getOp().equalsIgnoreCase(operation)
                ) {
                    // This object-typed data node is shared by the seven status-changing
                    // operations listed above.
                    CosmicOpenAPIParam deleteData = buildDeleteOperationRequestDataParam();
                    deleteData.getChildList().addAll(cosmicOpenAPIParams);
                    setParamLevel(deleteData.getLevel() + 1, cosmicOpenAPIParams);
                    results.add(deleteData);
                }
            }
            return results;
        }

    }

    /**
     * Sets each param's level to begin and its descendants' levels to begin+1, begin+2 and so on,
     * recursively. Example: begin 2 on a row with one child and one grandchild gives 2, 3 and 4.
     * Lists are changed in place, so a list already attached elsewhere is renumbered there too.
     */
    private static void setParamLevel(int begin, List<CosmicOpenAPIParam> cosmicOpenAPIParams) {
        cosmicOpenAPIParams.stream().forEach(param -> {
            param.setLevel(begin);
            if (CollectionUtils.isNotEmpty(param.getChildList())) {
                setParamLevel(begin + 1, param.getChildList());
            }
        });
    }

    /**
     * Two integer parameters at level 1, marked "1" for isMust: pageSize with example "10" and
     * pageNo with example "1".
     */
    private static List<CosmicOpenAPIParam> buildOperationPageParam() {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(2);
        CosmicOpenAPIParam pageSize = buildCosmicOpenAPIParam(
                CosmicOpenAPIConstant.DataType.INTEGER.getType(), "pageSize",
                1, "1",
                ResManager.loadKDString("每页条数", "CosmicOpenAPIUtils_13", "ai-gai-core"),
                "10", Boolean.FALSE);
        cosmicOpenAPIParams.add(pageSize);
        CosmicOpenAPIParam pageNo = buildCosmicOpenAPIParam(
                CosmicOpenAPIConstant.DataType.INTEGER.getType(), "pageNo",
                1, "1",
                ResManager.loadKDString("页数", "CosmicOpenAPIUtils_14", "ai-gai-core"),
                "1", Boolean.FALSE);
        cosmicOpenAPIParams.add(pageNo);
        return cosmicOpenAPIParams;
    }

    /**
     * Returns errorCode, message and status in that order, all at level 1 and built by
     * buildOperationResultCommonParam.
     */
    private static List<CosmicOpenAPIParam> buildAPIResultParam() {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(2);
        CosmicOpenAPIParam errorCode = buildOperationResultCommonParam("errorCode");
        cosmicOpenAPIParams.add(errorCode);
        CosmicOpenAPIParam message = buildOperationResultCommonParam("message");
        cosmicOpenAPIParams.add(message);
        CosmicOpenAPIParam status = buildOperationResultCommonParam("status");
        cosmicOpenAPIParams.add(status);
        return cosmicOpenAPIParams;
    }

    /**
     * Query requests put their filter rows under a single object named data at level 1.
     */
    private static CosmicOpenAPIParam buildQueryOperationRequestDataParam() {
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                "data", 1, "1",
                "data",
                "", Boolean.FALSE);
    }

    /**
     * Save requests put their rows under a multi-valued object array named data, which
     * paramTypeTransform keeps as its array-object type.
     */
    private static CosmicOpenAPIParam buildSaveOperationRequestDataParam() {
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(),
                "data", 1, "1",
                "data",
                "", Boolean.TRUE);
    }

    /**
     * Status-changing requests put their rows under a single object named data at level 1.
     */
    private static CosmicOpenAPIParam buildDeleteOperationRequestDataParam() {
        return buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                "data", 1, "1",
                "data",
                "", Boolean.FALSE);
    }


    /**
     * Response tree for operation APIs. operation is non-null here because
     * checkIsSupportCosmicOperationOpenAPI already accepted it. ApiService.valueOf needs an enum
     * constant named by the upper-cased operation; without one it throws IllegalArgumentException.
     */
    private static List<CosmicOpenAPIParam> buildOperationRespParam(Boolean withoutStatus,
                                                                    String operation,
                                                                    List<CosmicOpenAPIParam> entryParams) {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(0);
        if (withoutStatus) {
            List<CosmicOpenAPIParam> commonResultParams = buildAPIResultParam();
            cosmicOpenAPIParams.addAll(commonResultParams);
            // data sits at level 1, so the data sub-parameters built from the serialized result
            // type start at level 2.
            CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
            cosmicOpenAPIParams.add(dataParam);
            ApiServiceResult result = ApiService.valueOf(operation.toUpperCase()).getResultType();
            Map<String, Object> data = (Map<String, Object>) JsonUtil.toJSON(result);
            List<CosmicOpenAPIParam> dataSubParams = buildOperationRespDataSubParam(data, dataParam.getLevel() + 1, operation, entryParams);
            dataParam.getChildList().addAll(dataSubParams);
        } else {
            // Without withoutStatus the whole success envelope is serialized, and each of its keys
            // becomes a top node in the map's iteration order; "data" is expanded like the branch
            // above, and any key unknown to buildOperationResultCommonParam produces an empty
            // CosmicOpenAPIParam.
            Map<String, Object> data = getOperationResultType(operation);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                CosmicOpenAPIParam param = null;
                if (StringUtils.equalsIgnoreCase(key, "data")) {
                    CosmicOpenAPIParam dataParam = buildOperationResultCommonParam("data");
                    cosmicOpenAPIParams.add(dataParam);
                    // Assumes the serialized envelope stores data as a nested map; a different
                    // value type fails this cast with ClassCastException.
                    Map<String, Object> dataChild = (Map<String, Object>) entry.getValue();
                    List<CosmicOpenAPIParam> dataSubParams = buildOperationRespDataSubParam(dataChild, dataParam.getLevel() + 1, operation, entryParams);
                    dataParam.getChildList().addAll(dataSubParams);
                } else {
                    param = buildOperationResultCommonParam(key);
                    cosmicOpenAPIParams.add(param);
                }

            }
        }

        return cosmicOpenAPIParams;
    }

    /**
     * Maps recognised keys of the serialized result object to fixed nodes at the given level and
     * skips all other keys; output order follows the map's iteration order. "result" gets
     * operation-specific children, and "rows" is where the API's own response row tree is attached
     * and renumbered, e.g. rows at level 2 puts the top rows at 3.
     */
    private static List<CosmicOpenAPIParam> buildOperationRespDataSubParam(Map<String, Object> data, int level,
                                                                           String operation,
                                                                           List<CosmicOpenAPIParam> entryParams) {
        List<CosmicOpenAPIParam> params = new ArrayList<>(0);
        CosmicOpenAPIParam param = null;
        for (Map.Entry<String, Object> entryChild : data.entrySet()) {
            if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "result")) {
                // The example is the serialized value's text wrapped in double quotes, so a value
                // printing as [] becomes "\"[]\"".
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(), "result",
                        level, "1",
                        ResManager.loadKDString("返回结果详细信息", "CosmicOpenAPIUtils_9", "ai-gai-core"),
                        "\"" + entryChild.getValue() + "\"", Boolean.TRUE);
                handlerOperationResultParam(param, operation);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "failCount")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.STRING.getType(), "failCount",
                        level, "1",
                        ResManager.loadKDString("操作失败数量", "CosmicOpenAPIUtils_10", "ai-gai-core"),
                        "\"2\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "successCount")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.STRING.getType(), "successCount",
                        level, "1",
                        ResManager.loadKDString("操作成功数量", "CosmicOpenAPIUtils_11", "ai-gai-core"),
                        "\"2\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "pageSize")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.INTEGER.getType(), "pageSize",
                        level, "1",
                        ResManager.loadKDString("每页条数", "CosmicOpenAPIUtils_13", "ai-gai-core"),
                        "\"" + entryChild.getValue() + "\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "pageNo")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.INTEGER.getType(), "pageNo",
                        level, "1",
                        ResManager.loadKDString("页数", "CosmicOpenAPIUtils_14", "ai-gai-core"),
                        "\"2\"", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "filter")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.STRING.getType(), "filter",
                        level, "1",
                        ResManager.loadKDString("查询条件", "CosmicOpenAPIUtils_17", "ai-gai-core"),
                        "[enable is not null  AND enable != '' AND enable != ' ']", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "lastPage")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.BOOLEAN.getType(), "lastPage",
                        level, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "totalCount")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.INTEGER.getType(), "totalCount",
                        level, "1",
                        ResManager.loadKDString("总条数", "CosmicOpenAPIUtils_15", "ai-gai-core"),
                        "20", Boolean.FALSE);
                params.add(param);
            } else if (StringUtils.equalsIgnoreCase(entryChild.getKey(), "rows")) {
                param = buildCosmicOpenAPIParam(
                        CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType(), "rows",
                        level, "1",
                        ResManager.loadKDString("返回结果详细信息", "CosmicOpenAPIUtils_9", "ai-gai-core"),
                        "",
                        Boolean.TRUE);
                // The same entryParams list is attached here each time a "rows" key appears, and
                // setParamLevel renumbers it in place.
                param.getChildList().addAll(entryParams);
                setParamLevel(param.getLevel() + 1, entryParams);
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Adds fixed children one level below the result node: save gets id, number, type, keys and
     * billStatus; delete, submit, unsubmit, unaudit, audit, enable and disable get errors first,
     * then id, number and billStatus. Any other operation, such as query, leaves result with no
     * children.
     */
    private static void handlerOperationResultParam(CosmicOpenAPIParam resultParam, String operation) {
        List<CosmicOpenAPIParam> params = new ArrayList<>(0);
        CosmicOpenAPIParam resultParamChild = null;
        List<String> commonFileds = new ArrayList<>(0);
        if (StringUtils.equalsIgnoreCase(operation, ApiOperationType.SAVE.getOp())) {
            commonFileds = Arrays.asList("id", "number", "type", "keys", "billStatus");
        } else if (StringUtils.equalsIgnoreCase(operation, ApiOperationType.DELETE.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.SUBMIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.UNSUBMIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.UNAUDIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.AUDIT.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.ENABLE.getOp())
                || StringUtils.equalsIgnoreCase(operation, ApiOperationType.DISABLE.getOp())) {
            commonFileds = Arrays.asList("id", "number", "billStatus");
            resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.ARRAY_STRING.getType(),
                    "errors", resultParam.getLevel() + 1, "1",
                    "",
                    "", Boolean.FALSE);
            params.add(resultParamChild);
        }
        // Each listed name maps to a typed node: keys is an object, billStatus a boolean, and the
        // rest are strings; names are emitted in list order.
        for (String filedName : commonFileds) {
            if (StringUtils.equalsIgnoreCase(filedName, "id")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "id", resultParam.getLevel() + 1, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "number")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "number", resultParam.getLevel() + 1, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "type")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.STRING.getType(),
                        "type", resultParam.getLevel() + 1, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "keys")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.OBJECT.getType(),
                        "keys", resultParam.getLevel() + 1, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            } else if (StringUtils.equalsIgnoreCase(filedName, "billStatus")) {
                resultParamChild = buildCosmicOpenAPIParam(CosmicOpenAPIConstant.DataType.BOOLEAN.getType(),
                        "billStatus", resultParam.getLevel() + 1, "1",
                        "",
                        "", Boolean.FALSE);
                params.add(resultParamChild);
            }
        }
        resultParam.getChildList().addAll(params);
    }

    /**
     * Wraps the operation's result type in a success OpenApiResult and serializes it, so the
     * returned keys describe the full response envelope and not only the data part.
     */
    private static Map<String, Object> getOperationResultType(String operation) {
        ApiServiceResult result = ApiService.valueOf(operation.toUpperCase()).getResultType();
        OpenApiResult openApiResult = OpenApiResult.builder().success(result);
        Map<String, Object> data = (Map<String, Object>) JsonUtil.toJSON(openApiResult);
        return data;
    }


    /**
     * Fixed definitions for envelope fields, all at level 1 with isMust "1": errorCode and message
     * are strings, status is boolean, and data is an object with example "{}". Any other key
     * returns the bare CosmicOpenAPIParam created on the first line.
     */
    private static CosmicOpenAPIParam buildOperationResultCommonParam(String key) {
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        if (StringUtils.equalsIgnoreCase(key, "errorCode")) {
            param = buildCosmicOpenAPIParam(
                    CosmicOpenAPIConstant.DataType.STRING.getType(), "errorCode",
                    1, "1",
                    ResManager.loadKDString("错误码", "CosmicOpenAPIUtils_4", "ai-gai-core"),
                    ResManager.loadKDString("成功时为0，失败时会返回错误码如400", "CosmicOpenAPIUtils_5", "ai-gai-core"), Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "message")) {
            param = buildCosmicOpenAPIParam(
                    CosmicOpenAPIConstant.DataType.STRING.getType(), "message",
                    1, "1",
                    ResManager.loadKDString("接口调用错误信息", "CosmicOpenAPIUtils_6", "ai-gai-core"),
                    "true/false", Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "status")) {
            param = buildCosmicOpenAPIParam(
                    CosmicOpenAPIConstant.DataType.BOOLEAN.getType(), "status",
                    1, "1",
                    ResManager.loadKDString("接口访问是否成功", "CosmicOpenAPIUtils_8", "ai-gai-core"),
                    ResManager.loadKDString("成功时为空，失败时会返回错误信息如“操作失败”", "CosmicOpenAPIUtils_7", "ai-gai-core"), Boolean.FALSE);
        } else if (StringUtils.equalsIgnoreCase(key, "data")) {
            param = buildCosmicOpenAPIParam(
                    CosmicOpenAPIConstant.DataType.OBJECT.getType(), "data",
                    1, "1",
                    ResManager.loadKDString("结果数据", "CosmicOpenAPIUtils_12", "ai-gai-core"),
                    "{}", Boolean.FALSE);
        }
        return param;
    }

    /**
     * Stores the platform type both raw, as cosmicParamType, and translated through
     * paramTypeTransform, as paramType, so readers get the generic type while the original stays
     * available.
     */
    private static CosmicOpenAPIParam buildCosmicOpenAPIParam(String paramType, String paramName, int level, String isMust, String desc,
                                                              Object example, Boolean isMulValue) {
        CosmicOpenAPIParam param = new CosmicOpenAPIParam();
        param.setParamType(paramTypeTransform(paramType, isMulValue));
        param.setCosmicParamType(paramType);
        param.setParamName(paramName);
        param.setLevel(level);
        param.setIsMust(isMust);
        param.setDesc(desc);
        param.setExample(example);
        param.setMulValue(isMulValue);
        return param;
    }

    /**
     * Maps platform data types to generic ones, ignoring case: struct becomes array-object when
     * multi-valued and object otherwise, entries becomes array-object, decimal becomes float, date
     * and datetime become string, flex becomes object, boolean stays boolean, and any other type
     * is returned unchanged.
     */
    private static String paramTypeTransform(String paramType, Boolean isMulValue) {
        if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.STRUCT.getType())) {
            return isMulValue ? CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType() : CosmicOpenAPIConstant.DataType.OBJECT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.ENTRIES.getType())) {
            return CosmicOpenAPIConstant.DataType.ARRAY_OBJECT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DECIMAL.getType())) {
            return CosmicOpenAPIConstant.DataType.FLOAT.getType();
        } else if (StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DATE_TIME.getType()) ||
                StringUtils.equalsIgnoreCase(paramType, CosmicOpenAPIConstant.DataType.DATE.getType())) {
            return CosmicOpenAPIConstant.DataType.STRING.getType();
        } else if (CosmicOpenAPIConstant.DataType.BOOLEAN.getType().equalsIgnoreCase(paramType)) {
            return CosmicOpenAPIConstant.DataType.BOOLEAN.getType();
        } else if (CosmicOpenAPIConstant.DataType.FLEX.getType().equalsIgnoreCase(paramType)) {
            return CosmicOpenAPIConstant.DataType.OBJECT.getType();
        } else {
            return paramType;
        }
    }

    /**
     * Recursive tree builder: takes the rows under parentPid in stored order, builds a node for
     * each, and descends only into rows typed entries or struct, using the row's id as the next
     * parent pid. Rows of other types never get children, even if some row names them as its
     * parent.
     */
    private static List<CosmicOpenAPIParam> getOperationOpenAPIParam(Map<String, List<DynamicObject>> pidMap,
                                                                     String parentPid,
                                                                     String entryKey,
                                                                     String dataTypeName) {
        List<CosmicOpenAPIParam> cosmicOpenAPIParams = new ArrayList<>(0);
        if (pidMap == null || pidMap.isEmpty()) {
            return cosmicOpenAPIParams;
        }
        if (CollectionUtils.isNotEmpty(pidMap.get(parentPid))) {
            List<DynamicObject> child = pidMap.get(parentPid);
            for (Iterator<DynamicObject> iterator = child.iterator(); iterator.hasNext(); ) {
                DynamicObject obj = iterator.next();
                String dataType = obj.getString(dataTypeName);
                CosmicOpenAPIParam cosmicOpenAPIParam = buildOperationOpenAPIParam(entryKey, obj);
                cosmicOpenAPIParams.add(cosmicOpenAPIParam);
                // The type test uses exact, case-sensitive equals on the raw column value, whereas
                // paramTypeTransform compares ignoring case.
                if (CosmicOpenAPIConstant.DataType.ENTRIES.getType().equals(dataType) || CosmicOpenAPIConstant.DataType.STRUCT.getType().equals(dataType)) {
                    List<CosmicOpenAPIParam> entryParams = getOperationOpenAPIParam(pidMap, obj.getString("id"), entryKey, dataTypeName);
                    cosmicOpenAPIParam.getChildList().addAll(entryParams);
                }
            }
        }

        return cosmicOpenAPIParams;
    }

    /**
     * Reads one row through body or response column names chosen by the entry key. isMust becomes
     * "1" when the column is "是" or "1" and "0" otherwise, including null. The level comes from
     * the row's own level column and stays as read unless setParamLevel later renumbers a wrapped
     * tree.
     */
    private static CosmicOpenAPIParam buildOperationOpenAPIParam(String entryKey, DynamicObject dynamicObject) {
        final String paramName = "bodyentryentity".equals(entryKey) ? "paramname"
                : "respparamname"; // 参数名称
        final String paramType = "bodyentryentity".equals(entryKey) ? "paramtype"
                : "respparamtype"; //参数类型
        final String isMust = "bodyentryentity".equals(entryKey) ? "must"
                : "respparammust";
        final String example = "bodyentryentity".equals(entryKey) ? "example"
                : "respexample";
        final String desc = "bodyentryentity".equals(entryKey) ? "bodyparamdes"
                : "respdes";
        final String levelName = "bodyentryentity".equals(entryKey) ? "body_level"
                : "resp_level";
        final String isMulValue = "bodyentryentity".equals(entryKey) ? "is_req_mul_value"
                : "is_resp_mul_value";
        String isMustValue = dynamicObject.getString(isMust);
        if ((StringUtils.equalsIgnoreCase(isMustValue, "是")) || (StringUtils.equalsIgnoreCase(isMustValue, "1"))) {
            isMustValue = "1";
        } else {
            isMustValue = "0";
        }
        return buildCosmicOpenAPIParam(dynamicObject.getString(paramType), dynamicObject.getString(paramName),
                dynamicObject.getInt(levelName), isMustValue, dynamicObject.getString(desc),
                dynamicObject.getString(example), dynamicObject.getBoolean(isMulValue));

    }

    /**
     * Parses the part before the first dot as an int, e.g. "7.2.3" gives 7, and a version without
     * dots is parsed whole. An empty or null version gives DEFAULT_COSMIC_VER; a non-numeric first
     * part throws NumberFormatException.
     */
    private static int getCosmicMainVer(String version) {
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            String firstPart = split[0];
            return Integer.parseInt(firstPart);
        }
        return DEFAULT_COSMIC_VER;
    }

    /**
     * Queries IndustryVersionServiceHelper for the platform version record and trims a fourth
     * segment before returning it.
     */
    private static String getCosmicVer() {
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos","kingdee");
        return removeLastVersion(csVersion.getVersion());
    }


    /**
     * 版本号为四段时移除最后一段，否则原样返回。
     *
     * @param version 版本号字符串，例如 "7.2.3.1001"。
     * @return 处理后的版本号字符串，例如 "7.2.3"。
     */
    private static String removeLastVersion(String version) {
        // A null or empty version is returned unchanged, and getCosmicMainVer then falls back to
        // DEFAULT_COSMIC_VER.
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            // 仅处理四段的版本号
            if (split.length == 4) {
                // 使用 String.join() 方法将数组剩余部分重新组合成一个字符串
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }
}
