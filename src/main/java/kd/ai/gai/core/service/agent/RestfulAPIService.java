/*
 * Calls REST tools defined by an OpenAPI-style tool config and checks their JSON output against
 * the declared response schema. callApi looks up the operation, copies its content type into the
 * request body, and passes the call to the inherited handlerCall. reHandlerResult then
 * post-processes successful results. It builds a template from the operation's "200" response
 * schema and validates the output against it. On a mismatch it marks the result failed with a
 * message for each error path; on a match it reshapes the output through that template. The
 * template can be built from an OperationParam, from a config and operationId, or from a stored
 * tool id.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.JsonStructureValidator;
import kd.ai.gai.core.agent.tool.util.OpenAPIProtocolUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.RestfulAPI;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RestfulAPIService extends APIService{

    private final static Log logger = LogFactory.getLog(RestfulAPIService.class);

    private RestfulAPIService() {
        super();
    }

    private volatile static RestfulAPIService service;

    /**
     * Lazily creates the single shared instance, using the same double-checked locking as the
     * other agent services.
     */
    public static RestfulAPIService getService() {
        if (service == null) {
            synchronized (RestfulAPIService.class) {
                if (service == null) {
                    service = new RestfulAPIService();
                }
            }
        }
        return service;
    }

    public BaseResult call(RestfulAPI api) {
        logger.info("执行调用第三方RestfulAPI工具接口参数:{}", JSONObject.toJSONString(api));
        return callApi(api);
    }

    public BaseResult callOpenAPITool(String toolConfig, JSONObject toolParams){
        // Wraps the parameters with the first two constructor arguments null and runs the
        // two-argument callApi.
        return callApi(toolConfig, new RestfulAPI(null, null, toolParams));
    }

    @Override
    public Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
        return OpenAPIUtils.parserRestfulOperationParam(toolConfig, operationId);
    }

    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api) {
        RestfulAPI restfulAPI = (RestfulAPI) api;
        JSONObject toolParams = restfulAPI.getToolParams();
        String operationId = toolParams.getString("operationId");
        Map<String, OperationParam> operationParamMap = parserOperationParam(toolConfig, operationId);
        // An unknown operationId returns a fail result instead of throwing.
        if(!operationParamMap.containsKey(operationId)){
            BaseResult br = BaseResult.fail(String.format("工具中不存在名为%s的接口", operationId));
            return br;
        }
        OperationParam operationParam = operationParamMap.get(operationId);
        String contentType = operationParam.getContentType();
        // The operation's content type is stored in the request body under "contentType" only when
        // a requestBody object is present; a null body is left alone.
        if (toolParams.containsKey("requestBody")) {
            JSONObject requestBody = toolParams.getJSONObject("requestBody");
            if (requestBody != null) {
                requestBody.put("contentType", contentType);
            }
        }
        return handlerCall(toolConfig, api, operationParam);
    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        // 对于OK的结果需要再次处理
        if(StringUtils.equalsIgnoreCase(originResult.getErrCode(), BaseResult.SUCCESS)){
            // Assumes the data of a successful result is a JSONObject holding the raw response
            // text under "output".
            JSONObject data = (JSONObject) originResult.getData();
            if(data != null){
                String output = data.getString("output");
                // 判断是否是JSON
                if(JsonExtractor.isValidJson(output)){
                    // 获取jsonSchema
                    String template = getRestfulAPIOutputParamJsonTemplate(operationParam);
                    logger.info("restful api output param json template : {}", template);
                    try {
                        // 比较是否符合接口响应
                        JsonStructureValidator validator = new JsonStructureValidator("输出参数", "返回数据");
                        List<JsonStructureValidator.ValidationError> errors = validator.validate(output, template);
                        if(!errors.isEmpty()){
                            StringBuilder sb = new StringBuilder();
                            // Each error becomes "[Path <path>] <message> " followed by a line
                            // separator.
                            errors.forEach(e -> sb.append(String.format("[Path %s] %s ", e.getPath(), e.getMessage())).append(System.lineSeparator()));
                            // The result is turned into a failure with code "-1" and status false.
                            // Data is replaced by the parsed raw output, so the caller still sees
                            // what came back.
                            originResult.setErrCode("-1");
                            originResult.setErrMsg(sb.toString());
                            originResult.setStatus(Boolean.FALSE);
                            // 设置原有的输出参数
                            Object resultObj = JSON.parse(output);
                            originResult.setData(resultObj);
                        }else{
                            // The output is reshaped against the template and parsed again with
                            // fastjson, so data holds fastjson objects instead of a Jackson node.
                            JsonNode dataNode = JsonExtractor.extractByStructure(output, template);
                            String jsonData = JsonExtractor.toJsonString(dataNode);
                            Object resultObj = JSON.parse(jsonData);
                            originResult.setData(resultObj);
                        }
                    }catch (Exception e){
                        logger.error("解析restful api 返回json异常，异常信息={}", e.getMessage());
                        // Only the error code changes here; status, message and data keep their
                        // earlier values.
                        originResult.setErrCode(BaseResult.FAILED);
                    }
                }
            }
        }
        return originResult;
    }


    public String getRestfulAPIOutputParamJsonTemplate(OperationParam operationParam){
        Map<String, Response> responseMap = operationParam.getResponses();
        // Only the "200" response is used, and it must contain a media entry for the operation's
        // own content type.
        Response response = responseMap.get("200"); // 先取200
        String contentType = operationParam.getContentType();
        Map<String, MediaType> mediaTypeMap = response.getContent();
        MediaType mediaType = mediaTypeMap.get(contentType);
        Schema schema = mediaType.getSchema();
        // The schema is round-tripped through a fastjson string to get the JSONObject form that
        // getSchemaJSON takes.
        JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
        JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSON(schemaObj);
        String template = JSON.toJSONString(outputSchema);
        return template;
    }

    public  String getRestfulAPIOutputParamJsonTemplate(String toolConfig, String operationId){
        OperationParam operationParam = OpenAPIUtils.parserSingleRestfulOperationParam(toolConfig, operationId);
        return getRestfulAPIOutputParamJsonTemplate(operationParam);
    }

    public String getRestfulAPIOutputParamJsonTemplate(Long toolId, String operationId){
        // Loads the stored tool by id and builds the template from its config.
        AgentTool tool = AgentToolService.getAgentTool(toolId);
        String toolConfig = tool.getConfig();
        return getRestfulAPIOutputParamJsonTemplate(toolConfig, operationId);
    }
}
