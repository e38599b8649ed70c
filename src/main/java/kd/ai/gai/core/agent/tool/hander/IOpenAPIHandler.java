package kd.ai.gai.core.agent.tool.hander;

import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.trace.entity.BaseResult;

/**
 * Calls an API tool's operation with the credentials of one auth type.
 */
public interface IOpenAPIHandler {

    /**
     * Sends the call described by params (tool parameters, auth config, operation, timeout) and answers its
     * result; the response text is in the data's "output".
     */
    BaseResult call(APIParam params);
}
