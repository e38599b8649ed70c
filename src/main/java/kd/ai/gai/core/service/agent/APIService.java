/*
 * Runs a configured tool's API call for an agent conversation, leaving operation parsing, the raw
 * call and result post-processing to subclasses. The protected callApi(BaseAPI) validates the
 * request, loads the tool through AgentToolService, restores the session's request context and
 * then passes the tool's JSON config string to the subclass callApi. handlerCall is the shared
 * calling path: it reads authtype and timeout from that config, builds the auth config with
 * parseAuthConfig, and assembles an APIParam carrying common headers and body params. It then
 * picks an IOpenAPIHandler by auth type and runs the handler's raw result through reHandlerResult.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.hander.IOpenAPIHandler;
import kd.ai.gai.core.agent.tool.hander.OpenAPIAuthHandlerFactory;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.NoAuthConfig;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.domain.dto.agent.RestfulAPI;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调用第三方api接口服务
 */
public abstract class APIService {

    private static final Log logger = LogFactory.getLog(APIService.class);
    /**
     * 超时时间，默认120秒
     */
    private static final Integer DEFAULT_TIMEOUT_SECONDS = 120;

    /**
     * 参数解析，单个参数还是多个参数
     *
     * @param toolConfig
     * @param operationId
     * @return
     */
    public abstract Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId);

    /**
     * 调用工具API
     *
     * @param toolConfig 工具配置
     * @param api        请求API详情
     * @return
     */
    public abstract BaseResult callApi(String toolConfig, BaseAPI api);

    /**
     * 重新处理结果，比如图片转url
     *
     * @param result
     * @param operationParam
     * @return
     */
    public abstract BaseResult reHandlerResult(BaseResult result, OperationParam operationParam);

    /**
     * toolConfig must be a JSON object string holding authtype and an optional timeout.
     * handlerAPIParam writes headers and bodyParamList into the object returned by
     * api.getToolParams(), so that object must not be null.
     */
    public BaseResult handlerCall(String toolConfig, BaseAPI api, OperationParam operationParam) {
        String chatSessionId = api.getChatSessionId();
        Long runId = api.getRunId();
        JSONObject toolParams = api.getToolParams();
        JSONObject swagger = JSONObject.parseObject(toolConfig);
        String at = swagger.getString("authtype");
        Integer timeout = swagger.getInteger("timeout");
        // A missing or zero timeout falls back to the 120 default; for example 30 stays 30 and 0
        // becomes 120, while a negative value passes through unchanged.
        timeout = timeout == null || timeout == 0 ? DEFAULT_TIMEOUT_SECONDS : timeout;
        AuthType authType = AuthType.parseAuthType(at);
        // parseAuthConfig throws KDBizException for an authtype it does not handle, so an
        // unsupported type stops here before any handler is chosen or request built.
        AuthConfig config = parseAuthConfig(toolConfig);
        APIParam param = this.handlerAPIParam(operationParam, toolParams, config, swagger, chatSessionId, runId);
        param.setToolType(getToolType(api));
        param.setTimeout(timeout);
        // The handler is chosen from the parsed auth type, and its raw result always goes through
        // the subclass's reHandlerResult with the same operationParam.
        IOpenAPIHandler handler = OpenAPIAuthHandlerFactory.getHandler(authType);
        return reHandlerResult(handler.call(param), operationParam);
    }

    /**
     * Checks MCPTool first, then RestfulAPI, then ThirdOpenAPI. An api of any other class falls
     * back to the RESTful API type, and so does a null api, because instanceof is false for null.
     */
    private String getToolType(BaseAPI api) {
        if (api instanceof MCPTool) {
            return ToolConstant.ToolType.MCP_TOOL.getType();
        } else if (api instanceof RestfulAPI) {
            return ToolConstant.ToolType.RESTFUL_API.getType();
        } else if (api instanceof ThirdOpenAPI) {
            return ToolConstant.ToolType.THIRD_OPENAPI.getType();
        } else {
            return ToolConstant.ToolType.RESTFUL_API.getType();
        }
    }

    /**
     * Checks toolId, then toolParams, then its operationId, and returns a failed BaseResult naming
     * the first missing one instead of throwing. A tool of the agent-preset type returns an empty
     * BaseResult without calling anything.
     */
    protected BaseResult callApi(BaseAPI api) {
        Long toolId = api.getToolId();
        if (toolId == null) {
            return BaseResult.fail("toolId参数错误，不能为空");
        }
        JSONObject toolParams = api.getToolParams();
        if (toolParams == null) {
            return BaseResult.fail("toolParams参数错误，不能为空");
        }
        // 接口ID
        String operationId = toolParams.getString("operationId");
        if (ObjectUtils.isEmpty(operationId)) {
            return BaseResult.fail("toolParams参数中operationId参数为空");
        }
        // getAgentTool throws KDBizException when no record exists for the id, so an unknown tool
        // reaches the caller as that exception.
        AgentTool agentTool = AgentToolService.getAgentTool(toolId);
        if (agentTool == null) {
            return BaseResult.fail(String.format("id为%s的工具不存在", toolId));
        }
        String toolType = agentTool.getType();
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
            return new BaseResult();
        }
        String toolConfig = agentTool.getConfig();
        String chatSessionId = api.getChatSessionId();
        Long runId = api.getRunId();
        logger.info("chatSessionId:{},runId:{}", chatSessionId, runId);
        // The cached request context for the chat session is restored before the subclass call
        // runs; with an empty session id this step is skipped.
        if (!StringUtils.isEmpty(chatSessionId)) {
            FlowCacheData.restoreRequestContext(chatSessionId);
        }
        return this.callApi(toolConfig, api);
    }


    /**
     * 组装通用参数
     *
     * @param toolParams
     * @param config
     * @param toolConfigJo
     */
    public APIParam handlerAPIParam(OperationParam operationParam, JSONObject toolParams, AuthConfig config
            , JSONObject toolConfigJo, String chatSessionId, Long runId) {
        // 通用参数header
        JSONArray commonHeaders = toolConfigJo.getJSONArray("headerList");
        // Without a headerList in the config a fresh array is used, so the gaiParams header can
        // still be appended.
        if (commonHeaders == null) {
            commonHeaders = new JSONArray();
        }
        // The gaiParams header is added only when a chat session id is present; otherwise only the
        // configured headers are sent and an error is logged.
        if (!StringUtils.isEmpty(chatSessionId)) {
            buildChatSessionIdHeader(commonHeaders, chatSessionId, runId);
            logger.info("build commonHeaders : {}", JSONObject.toJSONString(commonHeaders));
        } else {
            logger.error("build commonHeaders,chatSessionId is empty");
        }
        // Overwrites any existing headers key in toolParams with the merged list.
        toolParams.put("headers", commonHeaders);
        // 通用参数bodyParamList
        JSONArray bodyCommonParams = toolConfigJo.getJSONArray("bodyParamList");
        // bodyParamList is copied from the config as is and may be null when the config has none.
        toolParams.put("bodyParamList", bodyCommonParams);
        // 封装数据
        APIParam param = new APIParam(toolParams, config, operationParam);
        return param;
    }

    /**
     * Appends one key/value entry named gaiParams whose value is a JSON string holding
     * chatSessionId, runId and, when a Context is cached for the session, the business and root
     * page ids. WriteMapNullValue keeps null entries, so a null runId is written as "runId":null
     * instead of being dropped.
     */
    protected void buildChatSessionIdHeader(JSONArray commonHeaders, String chatSessionId, Long runId) {
        JSONObject sidHeader = new JSONObject();
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId", chatSessionId);
        gaiParams.put("runId", runId);
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context != null) {
            gaiParams.put("PAGE_ID", context.getBizPageId());
            gaiParams.put("ROOT_PAGE_ID", context.getRootPageId());
        }

        sidHeader.put("key", "gaiParams");
        sidHeader.put("value", JSONObject.toJSONString(gaiParams, SerializerFeature.WriteMapNullValue));
        commonHeaders.add(sidHeader);
    }

    /**
     * Chooses the config class by comparing authtype case-insensitively. SERVICE reads
     * serviceConfig as APIKeyAuthConfig, OAUTH reads oauthConfig, COSMIC_ACCESS_TOKEN reads
     * cosmicAccessTokenConfig, and NO_AUTH needs no section; any other value throws
     * KDBizException.
     */
    public static AuthConfig parseAuthConfig(String toolConfig) {
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        AuthConfig config = null;
        // 获取认证信息
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            JSONObject serviceConfig = toolConfigJo.getJSONObject("serviceConfig");
            // Serialising the sub-object and parsing it back is how the untyped JSON section
            // becomes the typed config class.
            config = JSONObject.parseObject(JSONObject.toJSONString(serviceConfig), APIKeyAuthConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.OAUTH.getType())) {
            JSONObject oauthConfig = toolConfigJo.getJSONObject("oauthConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(oauthConfig), OAuthCredentialsConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.NO_AUTH.getType())) {
            config = new NoAuthConfig();
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
            JSONObject cosmicConfig = toolConfigJo.getJSONObject("cosmicAccessTokenConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(cosmicConfig), CosmicAccessTokenAuthConfig.class);
        } else {
            throw new KDBizException(ResManager.loadKDString("暂不支持的鉴权类型。", "APIService_1", "ai-gai-core",
                    new Object[]{}));
        }
        return config;
    }

}
