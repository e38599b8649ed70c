/*
 * Adds no state or behaviour of its own: both constructors pass straight through to BaseAPI.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

public class ThirdOpenAPI extends BaseAPI {

    public ThirdOpenAPI() {
        super();
    }

    public ThirdOpenAPI(String chatSessionId, Long runId, JSONObject toolParams) {
        super(chatSessionId, runId, toolParams);
    }
}
