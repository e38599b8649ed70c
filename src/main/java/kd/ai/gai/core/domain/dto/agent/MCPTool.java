/*
 * Subclass of BaseAPI that adds no state. Both constructors forward to the matching BaseAPI
 * constructor, which leaves toolId null.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description MCP工具
 **/
public class MCPTool extends BaseAPI{
    public MCPTool () {
        super();
    }
    public MCPTool (String chatSessionId, Long runId, JSONObject toolParams){
        super(chatSessionId, runId, toolParams);
    }
}
