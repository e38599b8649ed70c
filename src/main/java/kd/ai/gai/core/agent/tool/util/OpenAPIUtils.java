/*
 * Turns two kinds of tool configuration into maps of OperationParam keyed by operation id: an
 * OpenAPI 3 JSON document, and a simpler REST tool config with an apiList of endpoints and their
 * input and output fields. The OpenAPI route runs in two passes: parserSwaggerConfig builds an
 * OpenAPI model of paths, operations, responses and security, then parseOperationParam walks every
 * GET, POST, PUT and DELETE operation, merges path-level and operation-level parameters, and
 * resolves security requirement names against the components' schemes. The REST route turns query,
 * path and header fields into Parameters and folds every other field into a generated object
 * schema for the request body, plus a second schema for a 200 response. All members are static and
 * share no mutable state; containsInternalIP separately checks whether a URL's host resolves to a
 * loopback, link-local or private address unless a system parameter allows such hosts.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Info;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityRequirement;
import kd.ai.gai.core.agent.tool.openapi.v3.models.SecurityScheme;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Server;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Tag;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OpenAPIUtils {

    private static final Log logger = LogFactory.getLog(OpenAPIUtils.class);
    private static final String IPV4_REGEX =
            "^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$";

    /**
     * Parses with Feature.OrderedField so the JSON objects keep the key order of the source text,
     * then delegates to the JSONObject overload.
     */
    public static OpenAPI parserSwaggerConfig(String swaggerConfig) {
        JSONObject swagger = JSONObject.parseObject(swaggerConfig, Feature.OrderedField);
        return parserSwaggerConfig(swagger);
    }

    /**
     * Copies the top-level OpenAPI fields into an OpenAPI model. Tags, security and components are
     * bound as beans by fastjson, while paths go through getPaths so that every parsed operation
     * ends up with an id.
     */
    public static OpenAPI parserSwaggerConfig(JSONObject swagger) {
        String openapi = swagger.getString("openapi");
        Info info = JSONObject.parseObject(swagger.getString("info"), Info.class);

        List<Tag> tags = new ArrayList<>();
        JSONArray tagArrays = swagger.getJSONArray("tags");
        if (tagArrays != null && !tagArrays.isEmpty()) {
            tags = JSONArray.parseArray(tagArrays.toJSONString(), Tag.class);
        }

        List<Server> servers = new ArrayList<>();
        JSONArray serverArrays = swagger.getJSONArray("servers");
        if (serverArrays != null && !serverArrays.isEmpty()) {
            servers = JSONArray.parseArray(serverArrays.toJSONString(), Server.class);
        } else {
            // With no servers declared, the base URL defaults to "/", so a model built here always
            // has at least one server for parseOperationParam to read at index 0.
            servers.add(new Server("/"));
        }

        List<SecurityRequirement> security = JSONArray.parseArray(swagger.getString("security"),
                SecurityRequirement.class);

        Map<String, Path> paths = new LinkedHashMap<>();
        // Each key is a URL template such as /pets/{id}, and each value is that path's item
        // object.
        Map<String, JSONObject> pathsRoot = JSONObject.parseObject(swagger.getString("paths"), Map.class);

        getPaths(pathsRoot, paths);

        OpenAPI openAPI = new OpenAPI();


        // Components are set only when present, so getComponents() may be null;
        // parseOperationParam checks for this before reading securitySchemes.
        JSONObject components = swagger.getJSONObject("components");
        if (components != null) {
            Components component = JSONObject.parseObject(components.toJSONString(), Components.class);
            openAPI.setComponents(component);
        }
        openAPI.setOpenapi(openapi);
        openAPI.setInfo(info);
        openAPI.setTags(tags);
        openAPI.setSecurity(security);
        openAPI.setPaths(paths);
        openAPI.setServers(servers);
        return openAPI;
    }

    /**
     * Builds one Path per entry of pathsRoot and stores it in paths under the same location key.
     * It copies the path-level summary, description, $ref and parameters. Each key of the item
     * that names GET, POST, PUT or DELETE, in any case, is then parsed as an operation; all other
     * keys, such as patch or head, are ignored.
     */
    private static void getPaths(Map<String, JSONObject> pathsRoot, Map<String, Path> paths) {
        if (pathsRoot == null || pathsRoot.isEmpty()) {
            return;
        }
        pathsRoot.keySet().stream().forEach(new Consumer<String>() {
            @Override
            public void accept(String location) {
                JSONObject operations = pathsRoot.get(location);
                Path path = new Path();
                logger.info("解析Path({})", location);
                // A location whose item is null or empty is skipped entirely, so it never appears
                // in paths.
                if (operations == null || operations.isEmpty()) {
                    return;
                }
                path.setSummary(operations.getString("summary"));
                path.setDescription(operations.getString("description"));
                path.set$ref(operations.getString("$ref"));
                // Starts as an empty list rather than null, because combineParameters later calls
                // isEmpty on it.
                List<Parameter> pathParameters = new LinkedList<>();
                JSONArray pathParamArrays = operations.getJSONArray("parameters");
                if (pathParamArrays != null && !pathParamArrays.isEmpty()) {
                    pathParameters = JSONArray.parseArray(pathParamArrays.toJSONString(), Parameter.class);
                }
                path.setParameters(pathParameters);
                operations.keySet().stream().forEach(new Consumer<String>() {
                    @Override
                    public void accept(String key) {
                        if (StringUtils.equalsIgnoreCase(key, HttpMethod.GET.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            Operation op = parseGetOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                // The fallback id is built from the location and the key as
                                // written. For example, location /pets/{id} with key get gives
                                // pets{id}_get, and with key GET it gives pets{id}_GET.
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setGet(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.POST.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setPost(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.PUT.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            // PUT, like POST and DELETE, goes through parsePostOperation so its
                            // requestBody is kept; only GET drops the body.
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setPut(op);
                        } else if (StringUtils.equalsIgnoreCase(key, HttpMethod.DELETE.toString())) {
                            JSONObject operation = operations.getJSONObject(key);
                            Operation op = parsePostOperation(operation);
                            if (StringUtils.isEmpty(op.getOperationId())) {
                                op.setOperationId(buildOperationId(location, key));
                            }
                            path.setDelete(op);
                        }
                    }
                });
                paths.put(location, path);
            }
        });
    }

    /**
     * Reads a GET operation without a request body: common fields come from parseOperation,
     * followed by the operation's own parameters, which default to an empty list.
     */
    private static Operation parseGetOperation(JSONObject operation) {
        Operation op = new Operation();
        parseOperation(op, operation);

        List<Parameter> parameters = new LinkedList<>();
        JSONArray paramArrays = operation.getJSONArray("parameters");
        if (paramArrays != null && !paramArrays.isEmpty()) {
            parameters = JSONArray.parseArray(paramArrays.toJSONString(), Parameter.class);
        }
        op.setParameters(parameters);
        return op;
    }

    /**
     * Works like parseGetOperation but also binds the optional requestBody as a whole to
     * RequestBody. It is used for POST, PUT and DELETE.
     */
    private static Operation parsePostOperation(JSONObject operation) {
        Operation op = new Operation();
        parseOperation(op, operation);

        JSONObject requestBody = operation.getJSONObject("requestBody");
        if (requestBody != null) {
            RequestBody body = JSONObject.parseObject(requestBody.toJSONString(), RequestBody.class);
            op.setRequestBody(body);
        }
        List<Parameter> parameters = new LinkedList<>();
        JSONArray paramArrays = operation.getJSONArray("parameters");
        if (paramArrays != null && !paramArrays.isEmpty()) {
            parameters = JSONArray.parseArray(paramArrays.toJSONString(), Parameter.class);
        }
        op.setParameters(parameters);
        return op;
    }

    /**
     * Copies the fields shared by every method into op. Responses and security are rebuilt by hand
     * rather than bound as beans: each response keeps only its description and a schema per media
     * type, and each security requirement becomes a map from scheme name to scope list.
     */
    private static void parseOperation(Operation op, JSONObject operation) {
        op.setSummary(operation.getString("summary"));
        op.setDescription(operation.getString("description"));
        op.setOperationId(operation.getString("operationId"));
        op.setDeprecated(operation.getBoolean("deprecated"));

        Map<String, Response> responses = new LinkedHashMap<>();
        // Keys are the response codes as written in the document, such as "200" or "default", and
        // each one becomes a key of the responses map.
        Map<String, JSONObject> responsesRoot = JSONObject.parseObject(operation.getString("responses"), Map.class);
        if (!ObjectUtils.isEmpty(responsesRoot)) {
            for (Map.Entry<String, JSONObject> responseEntry : responsesRoot.entrySet()) {
                String mapKey = responseEntry.getKey();
                JSONObject responseObj = responseEntry.getValue();
                Response response = new Response();
                // A response entry whose value is null still produces an empty Response under its
                // status key.
                if (responseObj != null) {
                    response.setDescription(responseObj.getString("description"));
                    JSONObject contentObj = responseObj.getJSONObject("content");
                    if (contentObj != null && !contentObj.isEmpty()) {
                        Map<String, MediaType> contentMap = new HashMap<>(contentObj.keySet().size());
                        for (String contentType : contentObj.keySet()) {
                            JSONObject content = contentObj.getJSONObject(contentType);
                            if (content == null) {
                                continue;
                            }
                            JSONObject schemaObj = content.getJSONObject("schema");
                            // Only the schema is carried into the MediaType; any other media type
                            // fields in the document, such as examples, are not copied.
                            Schema schema = JSONObject.parseObject(JSONObject.toJSONString(schemaObj), Schema.class);
                            MediaType mediaType = new MediaType();
                            mediaType.setSchema(schema);
                            contentMap.put(contentType, mediaType);
                        }
                        response.setContent(contentMap);
                    }
                }
                responses.put(mapKey, response);
            }
        }

        op.setResponses(responses);

        List<String> tags = new ArrayList<>();
        JSONArray arrays = operation.getJSONArray("tags");
        if (arrays != null && !arrays.isEmpty()) {
            tags = JSONArray.parseArray(arrays.toJSONString(), String.class);
        }
        op.setTags(tags);

        List<Map<String, List<String>>> security = new ArrayList<>(1);
        JSONArray securitys = operation.getJSONArray("security");
        if (securitys != null && !securitys.isEmpty()) {
            for (int i = 0; i < securitys.size(); i++) {
                JSONObject securityObj = securitys.getJSONObject(i);
                // Empty requirement objects are dropped. Each kept object becomes one list entry,
                // so [{"apiKey":[]},{"oauth":["read"]}] yields two maps.
                if (securityObj == null || securityObj.isEmpty()) {
                    continue;
                }
                Map<String, List<String>> securityMap = new HashMap<>();
                for (String securitySchema : securityObj.keySet()) {
                    JSONArray array = securityObj.getJSONArray(securitySchema);
                    List<String> scopes = JSONObject.parseArray(JSONObject.toJSONString(array), String.class);
                    // A scheme with no scope array gets an empty list, so the stored scope lists
                    // are never null.
                    securityMap.put(securitySchema, scopes == null ? new ArrayList<>() : scopes);
                }
                security.add(securityMap);
            }
        }
        op.setSecurity(security);
    }


    /**
     * Flattens the model into one OperationParam per operation, keyed by operation id. Every
     * operation shares the first server URL. An operation with an id already in the map replaces
     * the earlier entry. A null openAPI yields an empty map.
     */
    public static Map<String, OperationParam> parseOperationParam(OpenAPI openAPI) {
        Map<String, OperationParam> operationParamMap = new HashMap<>();
        if (openAPI != null) {
            Map<String, Path> pathMap = openAPI.getPaths();
            List<Server> servers = openAPI.getServers();
            Components components = openAPI.getComponents();
            Map<String, SecurityScheme> securitySchemes = null;
            if (components != null) {
                securitySchemes = components.getSecuritySchemes();
            }
            // Only the first server is used; parserSwaggerConfig guarantees there is one by
            // defaulting to "/".
            String server = servers.get(0).getUrl();
            for (Map.Entry<String, Path> entry : pathMap.entrySet()) {
                String locationPath = entry.getKey();
                Path path = entry.getValue();
                if (path == null) {
                    continue;
                }
                // Path-level parameters are passed along with each method of the path, so
                // combineParameters can merge them with that operation's own parameters.
                List<Parameter> pathParameters = path.getParameters();
                Operation getOp = path.getGet();
                if (getOp != null) {
                    handlerOperation(getOp, HttpMethod.GET, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
                Operation postOp = path.getPost();
                if (postOp != null) {
                    handlerOperation(postOp, HttpMethod.POST, server, locationPath, pathParameters, operationParamMap,
                            securitySchemes);
                }
                Operation putOp = path.getPut();
                if (putOp != null) {
                    handlerOperation(putOp, HttpMethod.PUT, server, locationPath, pathParameters, operationParamMap, securitySchemes);
                }
                Operation deleteOp = path.getDelete();
                if (deleteOp != null) {
                    handlerOperation(deleteOp, HttpMethod.DELETE, server, locationPath, pathParameters, operationParamMap,
                            securitySchemes);
                }
            }
        }
        return operationParamMap;
    }

    /**
     * Builds the OperationParam for one method of one path and stores it in operationParamMap
     * under its operation id, replacing any previous entry with that id.
     */
    private static void handlerOperation(Operation operation, HttpMethod method, String server, String locationPath,
                                         List<Parameter> pathParameters, Map<String, OperationParam> operationParamMap,
                                         Map<String, SecurityScheme> securitySchemes) {
        String operationId = operation.getOperationId();
        // Operations parsed by getPaths already carry an id, so this fallback applies only to
        // models built some other way. It lowercases the method, so GET on /pets gives pets_get.
        if (StringUtils.isEmpty(operationId)) {
            operationId = buildOperationId(locationPath, method.toString().toLowerCase(Locale.ROOT));
        }
        List<Parameter> opParameters = operation.getParameters();
        List<Parameter> parameters = combineParameters(pathParameters, opParameters);

        RequestBody requestBody = operation.getRequestBody();

        String summary = operation.getSummary();

        OperationParam op = new OperationParam(server, operationId, locationPath, method.toString(), parameters);
        op.setSummary(summary);
        op.setRequestBody(requestBody);

        Map<String, Response> responseMap = operation.getResponses();
        op.setResponses(responseMap);

        // Each requirement name is looked up in components.securitySchemes, and the results are
        // collected in order of appearance. When the document has no components, the list set
        // below stays empty.
        List<Map<String, List<String>>> securities = operation.getSecurity();
        if (securities != null && !securities.isEmpty()) {
            List<SecurityScheme> securitySchemeList = new ArrayList<>(1);
            for (Map<String, List<String>> entry : securities) {
                for (Map.Entry<String, List<String>> entryMap : entry.entrySet()) {
                    String securitySchemaName = entryMap.getKey();
                    if (securitySchemes != null) {
                        SecurityScheme scheme = securitySchemes.get(securitySchemaName);
                        securitySchemeList.add(scheme);
                    }
                }
            }
            op.setSecuritySchemes(securitySchemeList);
        }
        operationParamMap.put(operationId, op);
    }

    /**
     * Strips every slash from the location and appends the method after an underscore: /v1/users
     * with post gives v1users_post. Because only slashes are removed, /a/b and /ab both give
     * ab_get.
     */
    private static String buildOperationId(String locationPath, String method) {
        String operationId = String.format("%s_%s", locationPath.replaceAll("/", ""), method);
        return operationId;
    }


    /**
     * 解析swagger配置
     *
     * @param swaggerConfig swagger配置
     * @return 解析后的操作参数
     */
    public static Map<String, OperationParam> parseOperationParam(String swaggerConfig) {
        OpenAPI openAPI = parserSwaggerConfig(swaggerConfig);
        return parseOperationParam(openAPI);
    }

    /**
     * Merges by parameter name, with operation parameters overriding path parameters of the same
     * name: path [id, lang] and operation [lang] give id plus the operation's lang. If either list
     * is empty, the other is returned as is. Otherwise the result comes from a HashMap, so it does
     * not keep declaration order. Only the name is compared, so a query parameter and a header
     * parameter with the same name also collapse into one.
     */
    private static List<Parameter> combineParameters(
            List<Parameter> pathParameters,
            List<Parameter> opParameters) {
        if (pathParameters.isEmpty()) {
            return opParameters;
        }
        if (opParameters.isEmpty()) {
            return pathParameters;
        }
        Map<String, Parameter> parameterMap = new HashMap<>();
        pathParameters.stream().forEach(new Consumer<Parameter>() {
            @Override
            public void accept(Parameter parameter) {
                parameterMap.put(parameter.getName(), parameter);
            }
        });
        opParameters.stream().forEach(new Consumer<Parameter>() {
            @Override
            public void accept(Parameter parameter) {
                parameterMap.put(parameter.getName(), parameter);
            }
        });

        return parameterMap.values().stream().collect(Collectors.toList());

    }

    /**
     * 生成一个Long类型的Id
     *
     * @return Long ID
     */
    public static long genLongId() {
        return ID.genLongId();
    }

    /**
     * 解析restful工具，生成请求OPENAPI参数
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(String toolConfig, String[] operationIds) {

        // OrderedField keeps inputParams and outputParams in configuration order, which in turn
        // fixes the order of the generated Parameters.
        JSONObject configJo = JSONObject.parseObject(toolConfig, Feature.OrderedField);

        // Without an apiList no operation can be produced, so an empty map is returned even when
        // url is set.
        JSONArray apiList = configJo.getJSONArray("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return new HashMap<>();
        }
        String server = configJo.getString("url");
        Map<String, OperationParam> operationParamMap = new HashMap<>(0);
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            String path = api.getString("location");
            String operationId = api.getString("operationId");
            // A null or empty operationIds array keeps every api; otherwise only apis whose
            // operationId is listed are kept.
            if (!(operationIds == null || operationIds.length <= 0
                    || Arrays.asList(operationIds).contains(operationId))) {
                continue;
            }
            String method = api.getString("method");
            String contentType = api.getString("contentType");
            String description = api.getString("description");
            String testStatus = api.getString("testStatus");
            String name = api.getString("name");

            // Each input field is routed by type and paramWay. A basic type sent in query, path or
            // header becomes a Parameter. A basic type with any other paramWay, or an object or
            // array type, becomes a property of one shared body schema created on first use.
            // Fields of any other type are dropped.
            JSONObject inputParams = api.getJSONObject("inputParams");

            List<Parameter> parameters = new ArrayList<>(0);

            Schema bodySchema = null;
            if (inputParams != null && !inputParams.isEmpty()) {
                for (String propName : inputParams.keySet()) {
                    JSONObject propJo = inputParams.getJSONObject(propName);
                    String paramType = propJo.getString("type");
                    if (StringUtils.isEmpty(paramType)) {
                        logger.warn("param {} data type is null，set default type is string", propName);
                        paramType = ToolConstant.ParamType.STRING.getName();
                        // The default is written back into propJo, so the inputParamsJson
                        // serialized at the end also shows string for this field.
                        propJo.put("type", paramType);
                    }
                    if (ToolConstant.ParamType.isBasicType(paramType)) {
                        String paramWay = propJo.getString("paramWay");
                        if (StringUtils.isEmpty(paramWay)) {
                            // A basic field without paramWay defaults to query, so it becomes a
                            // Parameter rather than a body property.
                            paramWay = ToolConstant.OpenAPIConstant.In.QUERY.getValue();
                        }
                        String paramDesc = propJo.getString("desc");
                        if (StringUtils.isEmpty(paramDesc)) {
                            // desc takes precedence over description here, but buildBasicProp,
                            // which is used for body properties, reads only desc.
                            paramDesc = propJo.getString("description");
                        }
                        Object defaultValue = propJo.get("default");

                        if (StringUtils.equalsIgnoreCase(paramWay, ToolConstant.OpenAPIConstant.In.QUERY.getValue())
                                || StringUtils.equalsIgnoreCase(paramWay,
                                ToolConstant.OpenAPIConstant.In.PATH.getValue())
                                || StringUtils.equalsIgnoreCase(paramWay,
                                ToolConstant.OpenAPIConstant.In.HEADER.getValue())) {
                            Schema paramSchema = new Schema();
                            paramSchema.setType(paramType);
                            Parameter parameter = new Parameter(propName, paramWay, paramDesc);
                            parameter.setSchema(paramSchema);
                            parameter.setDefaultValue(defaultValue);
                            parameters.add(parameter);
                        } else {
                            if (bodySchema == null) {
                                bodySchema = initBodySchema();
                            }
                            Map<String, Object> objProperties = bodySchema.getProperties();
                            if (objProperties == null) {
                                objProperties = new HashMap<>();
                            }
                            Map<String, Object> prop = buildBasicProp(propJo);
                            objProperties.put(propName, prop);
                            bodySchema.setProperties(objProperties);
                        }
                    } else {
                        if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.OBJECT.getName())) {
                            if (bodySchema == null) {
                                bodySchema = initBodySchema();
                            }
                            JSONObject propertiesJo = propJo.getJSONObject("properties");
                            // An object field without properties, or an array field without items,
                            // adds nothing to the body.
                            if (propertiesJo != null) {
                                Map<String, Object> prop = buildObjectProp(propertiesJo);
                                Map<String, Object> properties = bodySchema.getProperties();
                                // getProperties is non-null here because initBodySchema always
                                // installs a map.
                                properties.put(propName, prop);
                            }
                        } else if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.ARRAY.getName())) {
                            if (bodySchema == null) {
                                bodySchema = initBodySchema();
                            }
                            JSONObject itemsJo = propJo.getJSONObject("items");
                            if (itemsJo != null) {
                                Map<String, Object> itemsProp = buildArrayProp(itemsJo);
                                Map<String, Object> properties = bodySchema.getProperties();
                                properties.put(propName, itemsProp);
                            }
                        }
                    }
                }
            }

            JSONObject outputParams = api.getJSONObject("outputParams");
            // The response schema is created up front; whether its properties end up empty decides
            // below whether any response is attached.
            Schema responseSchema = initBodySchema();
            if (outputParams != null && !outputParams.isEmpty()) {
                for (String propName : outputParams.keySet()) {
                    JSONObject propJo = outputParams.getJSONObject(propName);
                    String paramType = propJo.getString("type");
                    if (StringUtils.isEmpty(paramType)) {
                        logger.warn("param {} data type is null，set default type is string", propName);
                        paramType = ToolConstant.ParamType.STRING.getName();
                        propJo.put("type", paramType);
                    }
                    if (ToolConstant.ParamType.isBasicType(paramType)) {
                        Map<String, Object> objProperties = responseSchema.getProperties();
                        Map<String, Object> prop = buildBasicProp(propJo);
                        objProperties.put(propName, prop);
                    } else {
                        if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.OBJECT.getName())) {
                            JSONObject propertiesJo = propJo.getJSONObject("properties");
                            if (propertiesJo != null) {
                                Map<String, Object> prop = buildObjectProp(propertiesJo);
                                Map<String, Object> properties = responseSchema.getProperties();
                                properties.put(propName, prop);
                            }
                        } else if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.ARRAY.getName())) {
                            JSONObject itemsJo = propJo.getJSONObject("items");
                            if (itemsJo != null) {
                                Map<String, Object> itemsProp = buildArrayProp(itemsJo);
                                Map<String, Object> properties = responseSchema.getProperties();
                                properties.put(propName, itemsProp);
                            }
                        }
                    }
                }
            }

            // server is the config's url, shared by every api of this tool.
            OperationParam op = new OperationParam(server, operationId, path, method, parameters);
            // A request body is attached only when at least one field landed in bodySchema, and it
            // is stored under the api's contentType as its single media type key.
            if (bodySchema != null) {
                MediaType mediaType = new MediaType();
                mediaType.setSchema(bodySchema);
                RequestBody requestBody = new RequestBody();
                Map<String, MediaType> content = new HashMap<>(0);
                content.put(contentType, mediaType);
                requestBody.setContent(content);
                op.setRequestBody(requestBody);
            }
            // Output fields are published as a single 200 response that uses the same contentType
            // as the request.
            if (!responseSchema.getProperties().isEmpty()) {
                Map<String, Response> responses = new HashMap<>(0);
                MediaType mediaType = new MediaType();
                mediaType.setSchema(responseSchema);
                Map<String, MediaType> content = new HashMap<>(0);
                content.put(contentType, mediaType);
                Response response = new Response();
                response.setContent(content);
                responses.put("200", response);
                op.setResponses(responses);
            }
            op.setContentType(contentType);
            op.setSummary(description);
            op.setTestStatus(testStatus);
            op.setName(name);
            // The raw input and output definitions are kept as JSON alongside the derived schemas;
            // inputParams already includes any type defaulted above.
            op.setInputParamsJson(JSONObject.toJSONString(inputParams));
            op.setOutputParamsJson(JSONObject.toJSONString(outputParams));
            operationParamMap.put(operationId, op);
        }
        return operationParamMap;
    }

    /**
     * 解析restful工具，生成请求OPENAPI参数
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(JSONObject toolConfigJo,
                                                                          String[] operationIds) {
        // Serializes and re-parses so that the string overload, with its ordered parse, does all
        // the work.
        return parserRestfulOperationParam(JSONObject.toJSONString(toolConfigJo), operationIds);
    }

    /**
     * 解析restful工具，生成单个请求OPENAPI参数
     */
    public static OperationParam parserSingleRestfulOperationParam(JSONObject configJo, String operationId) {
        // Filters down to the single id and looks it up; the result is null when no api in apiList
        // has that operationId.
        Map<String, OperationParam> operationParamMap = parserRestfulOperationParam(configJo, new String[]{operationId});
        OperationParam operationParam = operationParamMap.get(operationId);
        return operationParam;
    }

    public static OperationParam parserSingleRestfulOperationParam(String toolConfig, String operationId) {
        Map<String, OperationParam> operationParamMap = parserRestfulOperationParam(toolConfig,
                new String[]{operationId});
        OperationParam operationParam = operationParamMap.get(operationId);
        return operationParam;
    }

    public static Map<String, OperationParam> parserRestfulOperationParam(String toolConfig, String operationId) {

        // Unlike the single-result overloads, this returns the whole filtered map.
        return parserRestfulOperationParam(toolConfig, new String[]{operationId});
    }

    /**
     * Creates an object schema with an empty, mutable properties map; callers rely on
     * getProperties being non-null so they can put into it directly.
     */
    private static Schema initBodySchema() {
        Schema bodySchema = new Schema();
        bodySchema.setType(ToolConstant.ParamType.OBJECT.getType());
        bodySchema.setProperties(new HashMap<>(0));
        return bodySchema;
    }

    /**
     * Recursively converts a properties object into a map of the form {type, properties}. For
     * example, {"city":{"type":"string","desc":"name"}} becomes type object with properties city
     * -> {type string, desc name}. Nested objects and arrays recurse through this method and
     * buildArrayProp. Unlike top-level fields, missing types are not defaulted to string, and
     * entries whose type is neither basic, object nor array are skipped.
     */
    private static Map<String, Object> buildObjectProp(JSONObject objPropertiesJo) {
        Map<String, Object> objProp = new HashMap<>(0);
        Map<String, Object> properties = new HashMap<>(0);
        objProp.put("properties", properties);
        objProp.put("type", ToolConstant.ParamType.OBJECT.getName());
        for (String propName : objPropertiesJo.keySet()) {
            JSONObject propJo = objPropertiesJo.getJSONObject(propName);
            String paramType = propJo.getString("type");
            if (ToolConstant.ParamType.isBasicType(paramType)) {
                Map<String, Object> prop = buildBasicProp(propJo);
                properties.put(propName, prop);
            } else if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.OBJECT.getName())) {
                JSONObject propertiesJo = propJo.getJSONObject("properties");
                if (propertiesJo != null) {
                    Map<String, Object> subObjProp = buildObjectProp(propertiesJo);
                    properties.put(propName, subObjProp);
                }
            } else if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.ARRAY.getName())) {
                JSONObject itemsJo = propJo.getJSONObject("items");
                if (itemsJo != null) {
                    Map<String, Object> subObjProp = buildArrayProp(itemsJo);
                    properties.put(propName, subObjProp);
                }
            }
        }
        return objProp;
    }

    /**
     * Builds {type: array, items: ...}. A basic item type gives items {type}, and an object item
     * with properties recurses into buildObjectProp. Any other item type, or an object item
     * without properties, leaves items absent.
     */
    private static Map<String, Object> buildArrayProp(JSONObject itemsJo) {
        Map<String, Object> arrayProp = new HashMap<>(0);
        arrayProp.put("type", ToolConstant.ParamType.ARRAY.getName());
        String paramType = itemsJo.getString("type");
        if (ToolConstant.ParamType.isBasicType(paramType)) {
            Map<String, Object> data = new HashMap<>(0);
            data.put("type", paramType);
            arrayProp.put("items", data);
        } else if (StringUtils.equalsIgnoreCase(paramType, ToolConstant.ParamType.OBJECT.getName())) {
            JSONObject propertiesJo = itemsJo.getJSONObject("properties");
            if (propertiesJo != null) {
                Map<String, Object> subObjProp = buildObjectProp(propertiesJo);
                arrayProp.put("items", subObjProp);
            }
        }
        return arrayProp;
    }

    /**
     * Always copies type and desc, even when null. format and default are copied only when the key
     * exists, so an explicit null default is kept while an absent default is not.
     */
    private static Map<String, Object> buildBasicProp(JSONObject propJo) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("type", propJo.getString("type"));
        prop.put("desc", propJo.getString("desc"));
        if (propJo.containsKey("format")) {
            prop.put("format", propJo.getString("format"));
        }
        if (propJo.containsKey("default")) {
            prop.put("default", propJo.get("default"));
        }

        return prop;
    }

    /**
     * 校验url的主机是否为内网IP地址
     */
    public static boolean containsInternalIP(String url) {
        // When the system parameter holds the YES value, the check is switched off and every URL
        // counts as not internal.
        String allowAccessInternalIp =
                GaiParamConfigService.getConfigValue(ParamConfigEnum.ALLOW_ACCESS_INTERNAL_IP.getId());
        if (StringUtils.equalsIgnoreCase(allowAccessInternalIp, EnableEnum.YES.getKeyStr())) {
            return false;
        }
        try {
            // A malformed URL, or a host that cannot be resolved, throws and is reported as
            // internal by the catch below.
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();

            if (StringUtils.isEmpty(host)) {
                return false;
            }
            // Every resolved address is checked, so a name that resolves to both a public and a
            // private address counts as internal.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) {
                if (isInternalAddress(address)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Combines InetAddress's own checks for wildcard, loopback, link-local and site-local
     * addresses with explicit checks on the raw bytes.
     */
    private static boolean isInternalAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()) {
            return true;
        }
        byte[] ipBytes = address.getAddress();
        if (ipBytes.length == 4) {
            // Masking with 0xFF turns Java's signed byte into the range 0..255: byte -84 becomes
            // 172, so the comparisons below see dotted-decimal values.
            int firstByte = ipBytes[0] & 0xFF;
            int secondByte = ipBytes[1] & 0xFF;
            return (firstByte == 10) || (firstByte == 172 && secondByte >= 16 && secondByte <= 31) || (firstByte == 192 && secondByte == 168);
        } else if (ipBytes.length == 16) {
            int firstByte = ipBytes[0] & 0xFF;
            // Clearing the lowest bit with 0xFE makes both 0xFC and 0xFD compare equal to 0xFC,
            // which covers the fc00::/7 unique local IPv6 range.
            return (firstByte & 0xFE) == 0xFC;
        } else {
            return false;
        }
    }

}
