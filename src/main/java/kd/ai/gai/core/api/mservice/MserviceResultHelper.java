/*
 * Converts engine results and model callback messages into the same response-map shape that
 * `APIResultHelper` uses. Each builder copies the code and message from its source object and
 * computes `status` by comparing that code with the success code. The model-specific fields are
 * nested under `data`.
 */
package kd.ai.gai.core.api.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.bos.util.StringUtils;

public class MserviceResultHelper extends APIResultHelper {

    /**
     * Private constructor: the class is used only through its static builders.
     */
    private MserviceResultHelper() {
    }

    /**
     * `status` is true only when the result's error code equals the OK code, ignoring case.
     * `isCallback` is copied so the caller can tell whether more output will follow through
     * callbacks.
     */
    public static Map<String, Object> build(String requestId, Result result) {
        Map<String, Object> resp = new HashMap<>(6);
        resp.put("requestId", requestId);
        resp.put("errCode", result.getErrorCode().getCode());
        resp.put("errMsg", result.getErrorCode().getMessage());
        resp.put("data", result.getData());
        resp.put("isCallback", result.isCallback());
        resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getErrorCode().getCode()));

        return resp;
    }

    /**
     * The task id and the model text are nested under `data` as `taskId` and `llmValue`. The
     * top-level fields mirror the result's code and message.
     */
    public static Map<String, Object> build(String requestId, Result2User result) {
        Map<String, Object> resp = new HashMap<>(5);
        Map<String, Object> data = new HashMap<>(2);
        data.put("taskId",result.getTaskId());
        data.put("llmValue",result.getContent());
        resp.put("requestId", requestId);
        resp.put("errCode", result.getCode());
        resp.put("errMsg", result.getErrMsg());
        resp.put("data", data);
        resp.put("status",GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getCode()));
        return resp;
    }

    /**
     * Converts one parsed model message (stream chunk or final message) into a response map.
     * Citation infos are reshaped for the API by `KnowledgeCitationHelper` before they are placed
     * under `referenceInfos`.
     */
    public static Map<String, Object> buildCallMsg(LLMParsedMessage respMsg) {
        Map<String, Object> resp = new HashMap<>(5);
        Map<String, Object> data = new HashMap<>(8);
        data.put("taskId", respMsg.getTaskId());
        data.put("chatSessionId",respMsg.getChatSessionId());
        data.put("seqNo", respMsg.getSeqNo());
        data.put("isStream", respMsg.isStream());
        data.put("isEnd", respMsg.isEnd());
        data.put("llmValue", respMsg.getLlmValue());
        //模型的思考过程
        data.put("llmThink", respMsg.getLlmThink());
        data.put("referenceInfos", KnowledgeCitationHelper.boxCitationInfoToAPIService(respMsg.getCitationInfos())); //引用信息
        data.put("jsonValue",respMsg.getJsonValue());
        // A fresh id is generated on every call, so this `requestId` is not the id of the request
        // that started the task.
        resp.put("requestId", buildRequestId());
        // Both `errCode` and `errMsg` fall back to `MESSAGE_CALLBACK_ERROR` when the message's
        // error code is empty. The message's own `errMsg` is therefore used only when a code is
        // present.
        resp.put("errCode", StringUtils.isEmpty(respMsg.getErrCode())?
                GaiErrorCode.MESSAGE_CALLBACK_ERROR.getCode(): respMsg.getErrCode());
        resp.put("errMsg", StringUtils.isEmpty(respMsg.getErrCode())?
                GaiErrorCode.MESSAGE_CALLBACK_ERROR.getMsg(): respMsg.getErrMsg());
        resp.put("data", data);
        // `status` is true only for the error code "0". An empty code, or any other code, gives
        // false.
        resp.put("status", "0".equalsIgnoreCase(respMsg.getErrCode()));
        return resp;
    }

}
