/*
 * Calls tools on a remote MCP server over HTTP with server-sent events and returns the tool result
 * as JSON. callApi takes the operationId and parameters from the tool parameters and hands them to
 * toolsCall, which reads "url" from the tool config. buildUrl and buildAuthHeaders then add
 * API-key or access-token credentials, and parseUrl splits the URL into a base URI and an
 * endpoint. A new HttpSseMcpSyncClient and transport are built for every call, initialized, and
 * then asked for the tool call or the tool list. The service is a lazily created singleton shared
 * by all callers.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.agent.tool.hander.CosmicAccessTokenAuthHandler;
import kd.ai.gai.core.agent.tool.mcp.client.HttpSseMcpSyncClient;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.domain.dto.mcp.SseUrlInfo;
import kd.ai.gai.core.trace.entity.BaseResult;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MCPService extends APIService{

    private final static Log logger = LogFactory.getLog(MCPService.class);
    /**
     * Shared by every call on the singleton; it turns the MCP CallToolResult into the JSON string
     * carried by the BaseResult.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private MCPService(){
        super();
    }

    /**
     * volatile is what makes the double-checked locking in getService work: without it another
     * thread could see a reference to a half-constructed instance.
     */
    private volatile static MCPService service;

    public static MCPService getService(){
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (service == null) {
            synchronized (MCPService.class) {
                if (service == null) {
                    service = new MCPService();
                }
            }
        }
        return service;
    }


    /**
     * The api must be an MCPTool, and its tool parameters carry the MCP tool name under
     * "operationId" and the arguments under "parameters". Any failure, including a wrong api type,
     * is rethrown as a RuntimeException, so callers never get a fail BaseResult from here.
     */
    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api){
        try {
            logger.info("执行调用MCP工具接口参数:{}", JSONObject.toJSONString(api));
            MCPTool mcpTool = (MCPTool) api;
            JSONObject toolParams = mcpTool.getToolParams();
            String operationId = toolParams.getString("operationId");
            Map<String, Object> parameters = toolParams.getJSONObject("parameters");
            McpSchema.CallToolResult callToolResult = toolsCall(operationId, parameters, toolConfig);
            // If toolsCall returned null because the URL did not parse, this serializes to the
            // string "null".
            return new BaseResult(objectMapper.writeValueAsString(callToolResult));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String buildUrl(String url, String toolConfig){
        AuthConfig config = APIService.parseAuthConfig(toolConfig);
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        // 构建服务认证
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            // Relies on parseAuthConfig returning an APIKeyAuthConfig whenever authtype is the
            // service type; any other class fails the cast.
            APIKeyAuthConfig apiKeyAuthConfig = (APIKeyAuthConfig)config;
            String location = apiKeyAuthConfig.getLocation();
            if(StringUtils.equalsIgnoreCase(location, "query")){ // 只支持query
                if(StringUtils.contains(url, "?")){
                    url = String.format("%s&%s=%s", url, apiKeyAuthConfig.getParamName(), apiKeyAuthConfig.getParamValue());
                }else{
                    url = String.format("%s?%s=%s", url, apiKeyAuthConfig.getParamName(), apiKeyAuthConfig.getParamValue());
                }
            }
        }
        // 查询参数可能含有密钥，日志中不输出
        logger.info("buildUrl: {}", StringUtils.substringBefore(url, "?"));
        return url;
    }


    /**
     * Returns a map that may be empty and is passed to the SSE transport. The service type adds
     * one header when the location is "header". The access-token type fetches a token first and
     * sends it under two header names. Any other authtype gives no headers.
     */
    @NotNull
    private static Map<String, String> buildAuthHeaders(String toolConfig){
        Map<String, String> headers = new HashMap<>(1);
        AuthConfig config = APIService.parseAuthConfig(toolConfig);
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        if(StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())){
            // 构建服务认证
            APIKeyAuthConfig apiKeyAuthConfig = (APIKeyAuthConfig) config;
            String location = apiKeyAuthConfig.getLocation();
            if(StringUtils.equalsIgnoreCase(location, "header")){
                headers.put(apiKeyAuthConfig.getParamName(), apiKeyAuthConfig.getParamValue());
            }
        }else if(StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())){
            // 构建苍穹访问令牌
            CosmicAccessTokenAuthConfig caaa = (CosmicAccessTokenAuthConfig) config;
            String clientId = caaa.getClient_id();
            String clientSecret = caaa.getClient_secret();
            String accountId = caaa.getAccountId();
            String username = caaa.getUsername();
            String tokenUrl = caaa.getTokenUrl();
            logger.info("tokenUrl:{}", tokenUrl);
            String accessToken = null;
            // Only the login.do flow receives this builder; nothing here reads it afterwards.
            StringBuilder sb = new StringBuilder();
            // A token URL containing "api/login.do" uses the app-token flow. Any other URL,
            // whether it contains "oauth2/getToken" or not, uses getAccessToken; those two
            // branches differ only in logging.
            if(tokenUrl.endsWith("api/login.do") || tokenUrl.indexOf("api/login.do") != -1){ // 版本为6.0以下
                logger.info("使用苍穹6.0以下版本的OpenAPI.");
                accessToken = CosmicAccessTokenAuthHandler.getAccessTokenByAppToken(sb, tokenUrl, clientId, clientSecret, accountId, username);
            }else if(tokenUrl.endsWith("oauth2/getToken") || tokenUrl.indexOf("oauth2/getToken") != -1){ // 版本为6.0或以上
                logger.info("使用苍穹6.0以上版本的OpenAPI.");
                accessToken = CosmicAccessTokenAuthHandler.getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
            }else{
                accessToken = CosmicAccessTokenAuthHandler.getAccessToken(tokenUrl, clientId, clientSecret, accountId, username);
            }
            // If no token comes back, no header is added and the call still goes out without
            // credentials.
            if(StringUtils.isNotEmpty(accessToken)){
                headers.put("access_token", accessToken);
                headers.put("accesstoken", accessToken);
            }
        }
        // 只输出请求头名称，不输出令牌和密钥
        logger.info("buildAuthHeaders: {}", JSONObject.toJSONString(headers.keySet()));
        return headers;
    }
    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return null;
    }

    /**
     * Takes the URL from the config, adds query credentials, builds the headers, then splits the
     * URL. It returns null when parseUrl fails, because the reference is never set in that case.
     */
    public McpSchema.CallToolResult toolsCall(String toolName, Map<String, Object> parameters, String toolConfig) {
        logger.info("执行调用MCP工具:{}接口参数:{}",toolName, JSONObject.toJSONString(parameters));
        JSONObject configJo = JSONObject.parseObject(toolConfig);
        String url = configJo.getString("url");
        url = buildUrl(url, toolConfig);
        Map<String, String> headers = buildAuthHeaders(toolConfig);
        // The lambda can only capture effectively final locals, so the result is written into this
        // holder inside the callback and read after withClient returns.
        AtomicReference<McpSchema.CallToolResult> callToolResult = new AtomicReference<>();
        SseUrlInfo sseUrlInfo = parseUrl(url);
        if (sseUrlInfo != null) {
            HttpSseMcpSyncClient httpSseMcpSyncClient = new HttpSseMcpSyncClient();
            String finalToolName = toolName;
            Map<String, Object> finalParameters = parameters;
            // initialize must run before callTool, because MCP requires the handshake before any
            // other request. An exception inside the callback is wrapped and propagates out of
            // toolsCall.
            httpSseMcpSyncClient.withClient(httpSseMcpSyncClient.createMcpTransport(sseUrlInfo.getBaseUri(), sseUrlInfo.getEndpoint(), headers), mcpSyncClient -> {
                try {
                    mcpSyncClient.initialize();
                    McpSchema.CallToolRequest callToolRequest = new McpSchema.CallToolRequest(finalToolName, finalParameters);
                    callToolResult.set(mcpSyncClient.callTool(callToolRequest));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return callToolResult.get();
    }

    /**
     * Follows the same URL, header and transport steps as toolsCall, but lists the tools instead;
     * a null cursor asks for the first page only.
     */
    public McpSchema.ListToolsResult toolsList(String toolConfig) {
        JSONObject configJo = JSONObject.parseObject(toolConfig);
        String url = configJo.getString("url");
        url = buildUrl(url, toolConfig);
        Map<String, String> headers = buildAuthHeaders(toolConfig);
        AtomicReference<McpSchema.ListToolsResult> listToolsResult = new AtomicReference<>();
        SseUrlInfo sseUrlInfo = parseUrl(url);
        if(sseUrlInfo != null) {
            HttpSseMcpSyncClient httpSseMcpSyncClient = new HttpSseMcpSyncClient();
            McpClientTransport mcpClientTransport = httpSseMcpSyncClient.createMcpTransport(sseUrlInfo.getBaseUri(), sseUrlInfo.getEndpoint(), headers);
            httpSseMcpSyncClient.withClient(mcpClientTransport, mcpSyncClient -> {
                try {
                    mcpSyncClient.initialize();
                    listToolsResult.set(mcpSyncClient.listTools(null));
                    logger.info("listToolsResult:{}", new ObjectMapper().writeValueAsString(listToolsResult));
                }catch (Exception e){
                    throw new RuntimeException(e);
                }
            });
        }
        return listToolsResult.get();
    }

    private SseUrlInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            String query = uri.getQuery();

            if (path == null || path.isEmpty()) {
                path = "/sse";
            }
            // The query is moved into the endpoint so that a key appended by buildUrl is still
            // sent with the SSE request.
            if (StringUtils.isNotEmpty(query)) {
                path = String.format("%s?%s", path, query);
            }
            String hostWithPort = host;
            // getPort returns -1 when the URL has no explicit port, and then the scheme's default
            // applies.
            if (port != -1) {
                hostWithPort += ":" + port;
            }
            return new SseUrlInfo(String.format("%s://%s", uri.getScheme(), hostWithPort), path);
        } catch (URISyntaxException e) {
            logger.error("Invalid URL", e);
            return null;
        }
    }

    @Override
    public Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
        return null;
    }
}
