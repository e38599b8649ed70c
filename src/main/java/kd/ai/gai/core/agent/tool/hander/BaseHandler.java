/*
 * Calls a third-party HTTP operation described by OpenAPI-style metadata on behalf of an agent
 * tool, then wraps the response text in a BaseResult whose data always carries an "output" key.
 * preHandler merges the tool's input values with declared defaults and writes them into header,
 * query and path maps that the caller creates and later passes to sendCall. buildRequestData pulls
 * out the request body and content type, and for JSON bodies fills in shared body parameters.
 * sendCall picks a send method by HTTP verb. Each send method builds the URL with buildUrl, picks
 * an HTTP utility by content type, and turns exceptions or empty responses into failed results.
 * Connection and read timeouts are per-instance state that the send methods multiply by 1000
 * before passing them on.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolConstant.ContentType;
import kd.ai.gai.core.agent.tool.model.FormDataEntity;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.agent.tool.util.MultiPartStringParser;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 执行第三方接口的基本类
 **/

public class BaseHandler {

    private static final Log logger = LogFactory.getLog(BaseHandler.class);

    /**
     * Defaults copied into each new instance: 5 for connecting and 60 for reading. Every call site
     * multiplies them by 1000.
     */
    private static int default_connectionTimeout = 5;
    private static int default_readTimeout = 60;

    /**
     * Instance fields, so a setter changes only this handler and leaves other handlers and the
     * static defaults alone.
     */
    private int connectionTimeout = default_connectionTimeout;

    private int readTimeout = default_readTimeout;

    /**
     * Fills the three caller-owned maps in place and returns nothing.
     * operationParam.getParameters() must be non-null, because handlerParameters streams it
     * without a check. A missing "parameters" array in toolParams is allowed and simply leaves
     * every declared query or path parameter mapped to null.
     */
    public void preHandler(JSONObject toolParams, OperationParam operationParam,
                           Map<String, String> headerParamsMap,
                           Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap) {
        // Used only for logging; routing depends on operationParam alone.
        String operationId = toolParams.getString("operationId");

        logger.info("处理第三方工具接口方法({})", operationId);

        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();

        logger.info("处理第三方工具接口server:{},path:{},method:{}", server, path, method);

        JSONArray inputParameters = toolParams.getJSONArray("parameters");

        logger.info("处理第三方工具接口输入参数({})", JSONObject.toJSONString(inputParameters));

        List<Parameter> parameters = operationParam.getParameters();

        // Maps every declared parameter name to its default, which may be null.
        Map<String, Object> defaultValueMap = handlerDefaultValue(parameters);

        // Sized to the number of inputs, or 0 when the tool sent no "parameters" array.
        Map<String, Object> inputParameterValueMap = new HashMap<>(inputParameters == null ? 0 : inputParameters.size());

        if (inputParameters != null && !inputParameters.isEmpty()) {
            for (int i = 0; i < inputParameters.size(); i++) {
                JSONObject parameter = inputParameters.getJSONObject(i);
                // If two inputs share a name, the later one overwrites the earlier, because these
                // are plain HashMap puts.
                Object value = parameter.get("value");
                String paramName = parameter.getString("name");
                // A default replaces only a null value, so an explicit "" or 0 from the tool is
                // kept. Example: input {name:"page", value:null} with a declared default of 1
                // stores page=1. Input names are used exactly as sent, while handlerParameters
                // looks them up by the trimmed declared name.
                if (value == null && defaultValueMap.containsKey(paramName)) {
                    inputParameterValueMap.put(paramName, defaultValueMap.get(paramName));
                } else {
                    inputParameterValueMap.put(paramName, value);
                }
            }
        }
        // 公用的HTTP header
        JSONArray commonHeaders = toolParams.getJSONArray("headers");

        // Common headers are applied after the declared ones, so a common header with the same
        // name replaces a declared header value.
        handlerParameters(parameters, inputParameterValueMap, headerParamsMap, queryParamsMap, pathParamsMap,
                commonHeaders);
    }

    /**
     * A parameter listed twice keeps the default of its last occurrence. A null or empty list
     * yields an empty map, so no defaults apply.
     */
    private Map<String, Object> handlerDefaultValue(List<Parameter> parameters) {
        Map<String, Object> map = new HashMap<>(0);
        if (parameters != null && !parameters.isEmpty()) {
            parameters.stream().forEach(e -> map.put(e.getName(), e.getDefaultValue()));
        }
        return map;
    }

    /**
     * Returns {contentType, body} when toolParams has a requestBody. Otherwise it returns an empty
     * object, which the send methods take to mean "no body". Shared body parameters are merged
     * only for JSON, matched case-insensitively. Bodies of other content types pass through
     * untouched.
     */
    public JSONObject buildRequestData(JSONObject toolParams, OperationParam operationParam) {
        //处理requestBody基本信息
        JSONObject requestBody = toolParams.getJSONObject("requestBody");
        JSONObject data = new JSONObject();
        if (requestBody != null) {
            String contentType = requestBody.getString("contentType");
            // 公用的body参数
            JSONArray bodyCommonParams = toolParams.getJSONArray("bodyParamList");
            String body = requestBody.getString("body");
            if (StringUtils.equalsIgnoreCase(contentType, ContentType.APPLICATION_JSON.getType())) {
                // May return null when the body parses to a JSON scalar rather than an object or
                // array.
                body = handlerRequestBodyCommonParams(body, bodyCommonParams);
            }
            data.put("contentType", contentType);
            data.put("body", body);
        }
        logger.info("###RequestBody:{}", JSONObject.toJSONString(data));
        return data;
    }

    /**
     * HTTP请求体为 application/json格式时，处理body参数，将公共的请求体参数赋值给请求体
     *
     * @param bodyJson
     * @param bodyCommonParams
     * @return
     */
    private String handlerRequestBodyCommonParams(String bodyJson, JSONArray bodyCommonParams) {
        // With no shared parameters the body text is returned as is, keeping its formatting and
        // skipping any parsing. Once merged, the body is re-serialized by fastjson.
        if (bodyCommonParams != null && !bodyCommonParams.isEmpty()) {
            Map<String, String> bodyParamMap = transformBodyParams(bodyCommonParams);
            Object item = JSON.parse(bodyJson);
            String resJson = null;
            if (item instanceof JSONObject) {
                JSONObject objItem = (JSONObject) item;
                resJson = handleObjectJSON(bodyParamMap, objItem);
            } else if (item instanceof JSONArray) {
                JSONArray array = (JSONArray) item;
                resJson = handleArrayJSON(bodyParamMap, array);
            }
            // Stays null when the top-level JSON is a scalar, and that null becomes the request
            // body.
            return resJson;
        }

        return bodyJson;
    }


    /**
     * 处理JSON为Object类型时，追加body参数
     *
     * @param bodyParamMap
     * @param objItem
     * @return
     */
    private String handleObjectJSON(Map<String, String> bodyParamMap, JSONObject objItem) {
        if (bodyParamMap != null && !bodyParamMap.isEmpty()) {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                if (!objItem.containsKey(paramName) || ObjectUtils.isEmpty(objItem.get(paramName))) {
                    objItem.put(paramName, paramValue);
                }
            }
        }
        return JSONObject.toJSONString(objItem);
    }

    /**
     * 处理JSON为Array类型时，追加body参数
     *
     * @param bodyParamMap
     * @param array
     * @return
     */
    private String handleArrayJSON(Map<String, String> bodyParamMap, JSONArray array) {
        if (bodyParamMap != null && !bodyParamMap.isEmpty()) {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject objItem = array.getJSONObject(i);
                    if (!objItem.containsKey(paramName) || ObjectUtils.isEmpty(objItem.get(paramName))) {
                        objItem.put(paramName, paramValue);
                    }
                }
            }
        }
        return JSONObject.toJSONString(array);
    }


    /**
     * 转换body参数
     *
     * @param bodyCommonParams
     * @return
     */
    private Map<String, String> transformBodyParams(JSONArray bodyCommonParams) {
        Map<String, String> data = new HashMap<>();
        if (bodyCommonParams != null && !bodyCommonParams.isEmpty()) {
            for (int i = 0; i < bodyCommonParams.size(); i++) {
                JSONObject param = bodyCommonParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String value = param.getString("paramValue");
                data.put(paramName, value);
            }
        }
        return data;
    }

    /**
     * Routes each declared parameter by its "in" value, compared case-insensitively. Locations
     * other than header, query and path are ignored. Header values are stringified and dropped
     * when null or empty. Query and path entries are stored even when null: buildUrl later skips
     * null query values and replaces null path values with "".
     */
    private void handlerParameters(List<Parameter> parameters, Map<String, Object> inputParameterValueMap,
                                   Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap,
                                   JSONArray commonHeaders) {
        parameters.stream().forEach(new Consumer<Parameter>() {
            @Override
            public void accept(Parameter parameter) {
                String in = parameter.getIn();
                String name = parameter.getName();
                if (!StringUtils.isEmpty(name)) {
                    // Trimmed so that a declared name like " id " still matches the input key "id"
                    // and produces a clean header or placeholder name.
                    name = name.trim();
                }
                if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.HEADER.getValue())) {
                    Object headerValue = inputParameterValueMap.get(name);
                    // String.valueOf turns any input type into header text, for example the
                    // Integer 5 into "5".
                    String value = headerValue == null ? null : String.valueOf(headerValue);
                    if (!StringUtils.isEmpty(value)) {
                        headerParamsMap.put(name, value);
                    }
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.QUERY.getValue())) {
                    queryParamsMap.put(name, inputParameterValueMap.get(name));
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.PATH.getValue())) {
                    pathParamsMap.put(name, inputParameterValueMap.get(name));
                }
            }
        });

        // 第三方接口文档中不存在的header
        if (commonHeaders != null && !commonHeaders.isEmpty()) {
            // Common headers come from the tool configuration, not from the operation spec. They
            // are added with their trimmed "key" and raw "value", and replace any declared header
            // of the same name.
            for (int i = 0; i < commonHeaders.size(); i++) {
                JSONObject header = commonHeaders.getJSONObject(i);
                String key = header.getString("key");
                if (!StringUtils.isEmpty(key)) {
                    key = key.trim();
                }
                String value = header.getString("value");
                headerParamsMap.put(key, value);
            }
        }
    }

    /**
     * Joins server and path directly, so any slash between them must already be present in one of
     * them. Path placeholders are replaced first, then query parameters are appended after
     * whatever query the URL already had. If the URL cannot be parsed as a URI, the error is only
     * logged and the URL comes back without the extra query parameters.
     */
    public String buildUrl(String server, String path, Map<String, Object> pathParamsMap,
                           Map<String, Object> queryParamsMap) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(StringUtils.isEmpty(server) ? "" : server)
                .append(StringUtils.isEmpty(path) ? "" : path);
        String url = urlBuilder.toString();
        if (!pathParamsMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : pathParamsMap.entrySet()) {
                String pathParamName = entry.getKey();
                Object obj = entry.getValue();
                // Null or empty path values become "", which leaves an empty segment such as
                // "/users/" for "/users/{id}".
                String value = ObjectUtils.isEmpty(obj) ? "" : String.valueOf(obj);
                // The pattern allows spaces inside the braces, so "{ id }" matches too.
                // Placeholders with no entry in the map stay in the URL. The replacement text is
                // URL-encoded, so it never contains the '$' or '\' that replaceAll treats
                // specially. Example: "/users/{id}" with id="a b" gives "/users/a%20b".
                url = url.replaceAll(String.format("\\{\\s*%s\\s*\\}", pathParamName), encodePathValue(value));
            }
        }

        logger.info("解析接口URL:{}", url);
        List<String> querys = new ArrayList<>(1);
        try {
            URI uri = new URI(url);
            // Any query already in the URL is captured first so it stays ahead of the added
            // parameters.
            String query = uri.getQuery();
            if (!StringUtils.isEmpty(query)) {
                querys.add(query);
            }

            for (Map.Entry<String, Object> queryParam : queryParamsMap.entrySet()) {
                String queryParamName = queryParam.getKey();
                // Values are UTF-8 encoded by URLEncoder, so a space becomes '+'. Names are
                // appended unencoded, and a parameter with a null value is left out.
                if (queryParam.getValue() == null) {
                    continue;
                }
                String queryParamValue = String.valueOf(queryParam.getValue());
                String encoderStr = URLEncoder.encode(queryParamValue, "utf-8");
                querys.add(String.format("%s=%s", queryParamName, encoderStr));
            }

        } catch (URISyntaxException e) {
            logger.error("解析接口URL异常，异常信息:{}", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("解析接口URL异常，异常信息:{}", e.getMessage());
        }

        if (querys.isEmpty()) {
            return url;
        }

        if (url.contains("?")) {
            String preUrl = url.substring(0, url.lastIndexOf("?"));
            return String.format("%s?%s", preUrl.trim(), StringUtils.join(querys, "&"));
        }
        return String.format("%s?%s", url.trim(), StringUtils.join(querys, "&"));
    }

    /**
     * Turns an object body into a Map and passes it to HttpClientUtils.get together with the URL
     * and headers. The error message stays null on the normal path, because each catch returns on
     * its own, so an empty response gets handlerResult's default message.
     */
    public BaseResult sendGetRequest(String server, String path, String method,
                                     Map<String, String> headerParamsMap,
                                     Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap,
                                     JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap.keySet(), queryParamsMap.keySet());
            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    // A body that fastjson cannot parse throws, and the catch below turns that
                    // into a failed result.
                    body = JSONObject.parseObject(bodyStr, Map.class);
                }

            }

            result = HttpClientUtils.get(url, headerParamsMap, body, connectionTimeout * 1000, readTimeout * 1000);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);

    }

    /**
     * Follows the same flow as sendGetRequest but sends through HttpXmlUtils.delete, and an empty
     * data object again means an empty body map.
     */
    public BaseResult sendDeleteRequest(String server, String path, String method,
                                        Map<String, String> headerParamsMap,
                                        Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {

        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap.keySet(), queryParamsMap.keySet());
            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    body = JSONObject.parseObject(bodyStr, Map.class);
                }
            }
            result = HttpXmlUtils.delete(url, headerParamsMap, body, connectionTimeout * 1000, readTimeout * 1000);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * 发送POST请求，支持application/json、application/x-www-form-urlencoded、
     * multipart/form-data、application/xml
     *
     * @param server
     * @param path
     * @param method
     * @param headerParamsMap
     * @param queryParamsMap
     * @param pathParamsMap
     * @param data
     * @return
     */
    public BaseResult sendPostRequest(String server, String path, String method,
                                      Map<String, String> headerParamsMap,
                                      Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        // An empty data object sends a POST with an empty form map. Otherwise contentType is
        // required and picks one of four encodings.
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap.keySet(), queryParamsMap.keySet());
            if (data == null || data.isEmpty()) {
                result = HttpXmlUtils.post(url, headerParamsMap, new HashMap<>(),
                        connectionTimeout * 1000, readTimeout * 1000);
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                if (StringUtils.isEmpty(contentType)) {
                    // This early failure carries no "output" data, unlike the error results built
                    // by handlerErrorResult.
                    return BaseResult.fail("请求的requestBody中参数contentType的值为空");
                }
                logger.info("调用第三方工具URL:{},contentType:{},method:{},body:{}", url, contentType, method, body);
                if (StringUtils.equalsIgnoreCase(contentType, ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    // http post form提交信息
                    result = HttpXmlUtils.post(url, headerParamsMap, urlBody,
                            connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ContentType.APPLICATION_JSON.getType())) {
                    // http post json提交信息
                    result = HttpXmlUtils.postApplicationJSON(url, headerParamsMap, body, connectionTimeout * 1000,
                            readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ContentType.MULTIPART_FORM_DATA.getType())) {
                    // Parse failures reach the KDBizException branch below, so their message is
                    // reported without the generic prefix.
                    List<HttpClientUtils.FormDataEntity> entities = transforms(body);
                    result = HttpClientUtils.postFormData(url, headerParamsMap, entities,
                            connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ContentType.APPLICATION_XML.getType())) {
                    // http post xml提交信息
                    result = HttpXmlUtils.postXmlRequest(url, headerParamsMap, body, connectionTimeout * 1000,
                            readTimeout * 1000);
                } else {
                    return BaseResult.fail(String.format("暂不支持contentType为%s的请求", contentType));
                }
            }

        } catch (KDBizException e) {
            // Used as is, because transforms has already written a descriptive message.
            errorMsg = e.getMessage();
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        } catch (Exception e) {
            errorMsg = String.format("调用第三方工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * 处理ContenType = "application/x-www-form-urlencoded" 编码格式的请求串
     *
     * @param encodedStr
     * @return
     */
    private static Map<String, Object> handlerHttpWwwFormBody(String encodedStr) {
        Map<String, Object> params = new HashMap<>();
        String[] pairs = encodedStr.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            try {
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                String value = idx > 0 && pair.length() > idx + 1
                        ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                logger.error("UTF-8 is not supported ,{}", e.getMessage());
            }
        }
        return params;
    }

    /**
     * 处理ContentType = "multipart/form-data" 编码格式的请求串
     *
     * @param body
     * @return
     */
    private List<HttpClientUtils.FormDataEntity> transforms(String body) {
        // Only parts of type STRING and FILE are converted; parts of any other type are skipped.
        // File parts pass along their input stream and file name. Any exception, including one
        // from the parser, is rethrown as KDBizException so sendPostRequest reports this message.
        List<HttpClientUtils.FormDataEntity> datas = new ArrayList<>();
        try {
            MultiPartStringParser parser = new MultiPartStringParser(body);
            Map<String, FormDataEntity> parameters = parser.getParameters();
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, FormDataEntity> param : parameters.entrySet()) {
                    String key = param.getKey();
                    FormDataEntity entity = param.getValue();
                    FormDataEntity.FormType formType = entity.getFormType();
                    if (FormDataEntity.FormType.STRING == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key,
                                entity.getValueString());
                        datas.add(formDataEntity);
                    } else if (FormDataEntity.FormType.FILE == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key,
                                entity.getValueInputStream(), entity.getFileName());
                        datas.add(formDataEntity);
                    }
                }
            }
            return datas;
        } catch (Exception e) {
            String errorMsg = String.format("解析Http ContentType为multipart/form-data时的请求体出错,%s", e.getMessage());
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }

    }

    /**
     * 发送PUT请求，支持application/json、application/x-www-form-urlencoded、application/xml
     *
     * @param server
     * @param path
     * @param method
     * @param headerParamsMap
     * @param queryParamsMap
     * @param pathParamsMap
     * @param data
     * @return
     */
    public BaseResult sendPutRequest(String server, String path, String method,
                                     Map<String, String> headerParamsMap,
                                     Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap,
                                     JSONObject data) {
        // Handles the same flow as sendPostRequest, with form, JSON and XML bodies but no
        // multipart branch. An unknown content type returns a failure without "output" data.
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            logger.info("调用第三方工具URL:{},method:{},headerParams:{},queryParams:{}", url, method, headerParamsMap.keySet(), queryParamsMap.keySet());
            if (data == null || data.isEmpty()) {
                // This bodyless call passes no timeouts, so connectionTimeout and readTimeout are
                // not applied here.
                result = HttpXmlUtils.put(url, headerParamsMap, new HashMap<>());
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                if (StringUtils.isEmpty(contentType)) {
                    return BaseResult.fail("请求的requestBody中参数contentType的值为空");
                }
                logger.info("调用第三方工具URL:{},contentType:{},method:{},body:{}", url, contentType, method, body);
                if (StringUtils.equalsIgnoreCase(contentType, ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    // http put form提交信息
                    result = HttpXmlUtils.put(url, headerParamsMap, urlBody, connectionTimeout * 1000,
                            readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ContentType.APPLICATION_JSON.getType())) {
                    // http put json提交信息
                    result = HttpXmlUtils.putApplicationJSON(url, headerParamsMap, body, connectionTimeout * 1000,
                            readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ContentType.APPLICATION_XML.getType())) {
                    // http put xml提交信息
                    result = HttpXmlUtils.putXmlRequest(url, headerParamsMap, body, connectionTimeout * 1000,
                            readTimeout * 1000);
                } else {
                    return BaseResult.fail(String.format("暂不支持contentType为%s的请求", contentType));
                }
            }

        } catch (Exception e) {
            errorMsg = String.format("调用第三方工具失败,错误信息:%s", e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);

    }

    /**
     * Matches the verb case-insensitively against the string form of the HttpMethod constants for
     * GET, POST, DELETE and PUT. Any other value, including null, returns a failed result without
     * calling out.
     */
    public BaseResult sendCall(String server, String path, String method,
                               Map<String, String> headerParamsMap,
                               Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        if (StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
            return this.sendGetRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
            return this.sendPostRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.DELETE.toString())) {
            return this.sendDeleteRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.PUT.toString())) {
            return this.sendPutRequest(server, path, method, headerParamsMap, queryParamsMap, pathParamsMap, data);
        } else {
            return BaseResult.fail(String.format("暂不支持Http %s请求方法", method));
        }
    }

    /**
     * A non-empty response counts as success and is stored under "output". An empty or null
     * response is a failure with output "", even if the remote call itself succeeded. The default
     * message applies whenever errorMsg is empty, which is the case on every send method's normal
     * path.
     */
    private static BaseResult handlerResult(String result, String errorMsg) {
        JSONObject data = new JSONObject();
        logger.info("调用第三方工具接口返回:{}", result);
        if (StringUtils.isEmpty(result)) {
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = "调用第三方工具失败，接口返回状态码非200";
            }
            data.put("output", "");
            BaseResult br = BaseResult.fail(errorMsg);
            br.setData(data);
            return br;
        } else {
            data.put("output", result);
            return new BaseResult(data);
        }
    }

    /**
     * URLEncoder uses form encoding, where a space becomes '+', so '+' is changed to "%20" to suit
     * a path segment. A literal '+' in the value was already encoded as "%2B", so the replace
     * leaves it alone. Example: "a b/c" gives "a%20b%2Fc", so the value cannot add path segments.
     */
    private static String encodePathValue(String value) {
        try {
            return URLEncoder.encode(value, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            logger.error("解析接口URL异常，异常信息:{}", e.getMessage());
            // Falls back to the raw value only if UTF-8 were unsupported.
            return value;
        }
    }

    /**
     * Gives error results the same shape as a failed handlerResult, so callers can always read
     * "output".
     */
    private static BaseResult handlerErrorResult(String errorMsg) {
        JSONObject data = new JSONObject();
        data.put("output", "");
        BaseResult br = BaseResult.fail(errorMsg);
        br.setData(data);
        return br;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Takes the value with no range check. Every send method except the bodyless PUT multiplies it
     * by 1000, and values above 2147483 overflow int when multiplied.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Takes the value with no range check. It is multiplied by 1000 in the same places as
     * connectionTimeout, with the same overflow limit.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
