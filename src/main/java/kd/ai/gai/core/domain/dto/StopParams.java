/*
 * Plain parameter object described to OpenAPI through ApiModel and ApiParam. It holds a required
 * session id and task id and an optional request trace id, and Lombok adds any accessors not
 * written by hand.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@ApiModel
public class StopParams {

    @ApiParam(value = "chatSessionId",example = "YNLLGHGYUOPJLH&3242897890HHJKYK",required = true)
    private String sessionId;

    @ApiParam(value = "taskID",example = "xxxxxx",required = true)
    private String taskId;
    /**
     * Marked required = false, so callers may omit it, and it then stays null.
     */
    @ApiParam(value = "requestTraceId",example = "xxxxxx",required = false)
    private String sseRequestTraceId;

    public void setSseRequestTraceId(String sseRequestTraceId) {
        this.sseRequestTraceId = sseRequestTraceId;
    }

    public String getSseRequestTraceId() {
        return sseRequestTraceId;
    }
}
