/*
 * Subclass of BaseAPI with no added state. Both constructors forward to BaseAPI's, so toolId stays
 * null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

public class RestfulAPI extends BaseAPI{
    public RestfulAPI() {
        super();
    }
    public RestfulAPI(String chatSessionId, Long runId, JSONObject toolParams){
        super(chatSessionId, runId, toolParams);
    }
}
