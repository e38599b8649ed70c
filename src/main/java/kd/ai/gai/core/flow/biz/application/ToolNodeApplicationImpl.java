/*
 * Runs one tool node of a flow: it gathers the node's tool settings and input values into a
 * ToolMessage, flattens that into a request map, and sends the request to a backend chosen by the
 * tool type. The backends are a RESTful API, an MCP tool, a Cosmic action or an internal OpenAPI
 * call. Each backend returns a BaseResult. The result's data, read as a JSON object, becomes the
 * node's output parameters. The context, flow and action come from the superclass constructor and
 * are read during each invocation.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPI;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.domain.dto.agent.RestfulAPI;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ToolMessage;
import kd.ai.gai.core.service.agent.AgentToolService;
import kd.ai.gai.core.service.agent.CosmicOpenAPIService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.service.agent.RestfulAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ToolNodeApplicationImpl extends AbstractNodeApplication<ToolAction> {
    private static final Log log = LogFactory.getLog(ToolNodeApplicationImpl.class);
    /**
     * Used by callInternalMcpTool only when the request has no pageSize key of its own.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    public ToolNodeApplicationImpl(Context context, Flow gaiFlow, ToolAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * Only a JSONException counts as invalid, so any text that JSON.parse accepts is treated as
     * JSON, and the callers replace it with the parsed value.
     */
    public boolean isJSONValid(String json) {
        try {
            JSON.parse(json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

    /**
     * The type string is upper-cased before enum lookup, so a type such as "restful_api" maps to
     * RESTFUL_API. A type with no matching constant makes valueOf throw IllegalArgumentException.
     * A type with no branch here returns null, which onApplicationInvoke turns into
     * TOOL_NO_RETURN.
     */
    private BaseResult functionCall(Map<String, Object> toolRequestParams) {
        String type = (String) toolRequestParams.get("type");
        ToolConstant.ToolType toolType = ToolConstant.ToolType.valueOf(type.toUpperCase());
        BaseResult result = null;

        switch (toolType) {
            case RESTFUL_API:
                result = restfulApi(toolRequestParams);
                break;
            case MCP_TOOL:
                result = callMcpTool(toolRequestParams);
                break;
            case COSMIC_ACTION:
                result = ToolService.toolService(toolRequestParams);
                break;
            case INTERNAL_MCP:
                result = callInternalMcpTool(toolRequestParams);
            default:
                break;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private BaseResult callInternalMcpTool(Map<String, Object> toolRequestParams) {
        Object operationId = toolRequestParams.get("operationId");
        Long apiId = Long.parseLong(String.valueOf(operationId));
        Map<String, Object> param = (Map<String, Object>) toolRequestParams.get("params");
        if (param == null) {
            param = new HashMap<>();
        }

        Map<String, Object> body = new HashMap<>();
        Boolean isJson;
        // A value whose text parses, for example "[1,2]", is stored as the parsed JSONArray. Other
        // values are stored unchanged.
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            isJson = isJSONValid(String.valueOf(entry.getValue()));
            if (isJson) {
                body.put(entry.getKey(), JSON.parse(String.valueOf(entry.getValue())));
            } else {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        if (!body.containsKey("pageSize")) {
            body.put("pageSize", DEFAULT_PAGE_SIZE);
        }

        log.info("openApiFunction " + "data:{}", JSONObject.toJSONString(param.get("data")));
        // Added to every internal call after the params are copied, so a param named
        // optionvariables is overwritten by these fixed string flags.
        body.put("optionvariables", ImmutableMap.builder()
            .put("mutex_ignoremodify", "true")
            .put("isStrict", "false")
            .put("ignoreValidation", "true")
            .build());
        log.info("openApiFunction " + "param:{}", JSONObject.toJSONString(param));
        Map<String, String> header = new HashMap<>(0);

        CosmicOpenAPI api = new CosmicOpenAPI(apiId, body, header);
        OpenApiResult result = CosmicOpenAPIService.getService().call(api);
        log.info("openApiFunction " + "result:{}", JSONObject.toJSONString(result));
        // When the call returns null, the result has empty data, error code "1" and an empty
        // message. Otherwise the whole OpenApiResult is serialized as the data.
        BaseResult br = new BaseResult(result != null ? JSONObject.toJSONString(result) : "");
        br.setErrCode(result != null ? result.getErrorCode() : "1");
        br.setErrMsg(result != null ? result.getMessage() : "");
        return br;
    }

    /**
     * Loads the tool definition by toolId, which must be a Long because of the cast. Its config
     * tag is passed as a JSON string together with the operationId and the raw params.
     */
    public BaseResult callMcpTool(Map<String, Object> toolRequestParams) {
        AgentTool agentTool = AgentToolService.getAgentTool((Long) toolRequestParams.get("toolId"));
        JSONObject configTag = agentTool.getConfigTag();

        MCPTool mcpTool = new MCPTool();
        JSONObject toolParams = new JSONObject();
        Object operationId = toolRequestParams.get("operationId");
        toolParams.put("operationId", operationId);
        toolParams.put("parameters", toolRequestParams.get("params"));
        mcpTool.setToolId((Long) toolRequestParams.get("toolId"));
        mcpTool.setToolParams(toolParams);
        // String.valueOf turns a missing session id into the text "null", not a Java null.
        mcpTool.setChatSessionId(String.valueOf(toolRequestParams.get("chatSessionId")));

        log.info("mcp operationId:{}",operationId);
        log.info("tool function api." + "mcpTool:{}, configTag:{}", JSONObject.toJSONString(mcpTool), configTag);
        BaseResult result = MCPService.getService().callApi(configTag.toJSONString(), mcpTool);
        log.info("mcp result:{}",result.toString());
        return result;
    }

    @SuppressWarnings("unchecked")
    public BaseResult restfulApi(Map<String, Object> toolRequestParams) {
        // Loads the gai_tool record, parses its config_tag into operations keyed by operationId,
        // and picks the one this request names. The HTTP method of that operation decides the
        // request shape below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toolRequestParams.get("toolId"), "gai_tool");
        String configTag = dynamicObject.getString("config_tag");
        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(configTag, new String[]{});
        OperationParam operationParam = operationParamMap.get(toolRequestParams.get("operationId"));
        RestfulAPI api = new RestfulAPI();

        JSONObject body = new JSONObject();
        JSONArray getParameters = new JSONArray();
        Map<String, String> params = (Map<String, String>) toolRequestParams.get("params");
        Boolean isJson;
        // Each param is recorded twice: in body, with JSON-looking values parsed, and in
        // getParameters as a raw string name/value pair. Only one of the two is sent, depending on
        // the method.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            isJson = isJSONValid(entry.getValue());
            if (isJson) {
                body.put(entry.getKey(), JSON.parse(entry.getValue()));
            } else {
                body.put(entry.getKey(), entry.getValue());
            }
            JSONObject json = new JSONObject();
            json.put("name", entry.getKey());
            json.put("value", entry.getValue());
            getParameters.add(json);

        }
        JSONObject toolParams = new JSONObject();
        toolParams.put("operationId", toolRequestParams.get("operationId"));
        JSONArray parameters = new JSONArray();

        // The array is attached before it is filled. The non-POST branch adds to this same mutable
        // instance, so toolParams sees those entries.
        toolParams.put("parameters", parameters);

        // POST sends the params as a JSON body, other methods as name/value parameters
        if (operationParam.getMethod().equalsIgnoreCase("post")) {
            JSONObject requestBody = new JSONObject();
            requestBody.put("contentType", "application/json");
            requestBody.put("body", body);
            toolParams.put("requestBody", requestBody);

        } else {
            // For example, a GET with params {"id":"5"} sends parameters
            // [{"name":"id","value":"5"}] and no requestBody.
            parameters.addAll(getParameters);
        }
        api.setToolParams(toolParams);
        api.setToolId((Long) toolRequestParams.get("toolId"));
        api.setChatSessionId(String.valueOf(toolRequestParams.get("chatSessionId")));
        log.info("restful toolRequestParams:{}", toolRequestParams.toString());
        BaseResult result = RestfulAPIService.getService().call(api);

        return result;
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // The message is logged as node input before it is converted, so the trace shows the
        // string-converted inputs actually used.
        ToolMessage message = this.buildToolMessage(this.context, this.gaiFlow, action, e);
        this.getLog(e).logInput("message", message);
        Map<String, Object> toolRequestParams = this.buildToolRequestParams(message);
        BaseResult toolResult = this.functionCall(toolRequestParams);
        // A null result means no backend handled the type or the backend returned nothing. The
        // node fails rather than producing empty outputs.
        if (toolResult == null) {
            log.info("flow error result: tool request return NULL");
            throw new KDException(Errors.TOOL_NO_RETURN, new Object[0]);
        }
        // The result is tagged with the request's type string as given, not the upper-cased enum
        // name.
        toolResult.setToolType((String) toolRequestParams.get("type"));
        // Only COSMIC_ACTION results with a non-success error code stop the flow. Other tool types
        // pass error results on as normal output.
        if (toolResult.getToolType().equals(ToolConstant.ToolType.COSMIC_ACTION.getType()) && !toolResult.getErrCode().equals(BaseResult.SUCCESS)) {
            log.info("flow error result {}", JsonUtil.toJson(toolResult));
            throw new KDException(Errors.TOOL_REQUEST_FAILED, new Object[0]);
        }
        // The result data is read as a JSON object. Its top-level entries are copied into a new
        // map that becomes the node's output parameters.
        JSONObject jsonObject = toolResult.getDataAsJSONObject();
        log.info("jsonObject:{}", jsonObject.toJSONString());
        this.setOutputParams(e, new HashMap<>(jsonObject));
    }

    /**
     * The node's input values are converted to strings here. That is why the tool calls later
     * re-parse JSON-looking strings back into objects.
     */
    public ToolMessage buildToolMessage(Context context, Flow flow, ToolAction toolAction, Execution e) {
        ToolMessage message = new ToolMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(toolAction.getId());
        message.setToolId(toolAction.getToolId());
        message.setToolType(toolAction.getToolType());
        message.setToolName(toolAction.getToolName());
        message.setOperationId(toolAction.getOperationId());
        message.setOperationName(toolAction.getOperationName());
        Map<String, String> params = this.toStringMap(this.getInputParamMap(e));
        message.setInputParams(params);
        return message;
    }

    /**
     * The keys put here are the ones functionCall and the backend methods read: type, toolId,
     * operationId, chatSessionId and params.
     */
    private Map<String, Object> buildToolRequestParams(ToolMessage message) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("toolId", message.getToolId());
        requestParams.put("type", message.getToolType());
        requestParams.put("operationId", message.getOperationId());
        requestParams.put("operationName", message.getOperationName());
        requestParams.put("toolName", message.getToolName());
        requestParams.put("chatSessionId", message.getChatSessionId());
        requestParams.put("params", message.getInputParams());
        return requestParams;
    }
}
