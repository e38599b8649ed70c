/*
 * Runs an agent step in two halves. process picks a Planner from the agent's role mode, builds the
 * prompt and its parameters, and hands an LLMMessage to HandlerFactory with an
 * AgentCallBackMessage attached. callback later receives that message with the LLM's result and
 * passes control back to a planner of the same mode. Failures in either half, whether error codes
 * or exceptions, become a FlowErrorMessage run through HandlerFactory. The AgentMessage is the
 * state shared between the two halves, carried inside the callback message.
 */
package kd.ai.gai.core.engine.agent;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AgentHandler implements IMessageHandler<AgentMessage>, IActionCallBack<AgentCallBackMessage> {

    private static final Log log = LogFactory.getLog(AgentHandler.class);

    private void sendError(Context context, ErrorCode errorCode) {
        log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
        PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
    }

    @Override
    public Result process(Context context, AgentMessage message) {
        // A run id is generated only when the caller gave none, so a caller-supplied id is kept;
        // either way it is later added to the result data as runId.
        if (message.getRunId() == null) {
            message.setRunId(String.valueOf(ID.genLongId()));
        }

        try {
            Agent agent = message.getAgent();
            // An agent with no tool, prompt or process list is switched to the Rag planner, and
            // streaming is forced on whatever the caller set.
            if(agent.getToolList() == null && agent.getPromptList() == null && agent.getProcessList() == null){
                agent.setRoleMode("Rag");
                message.setStream(true);
            }
            // getInstance throws KDBizException for an unknown mode and NullPointerException for a
            // null one, since a switch on a null String throws; both are caught below and turned
            // into a flow error.
            Planner planner = Planner.getInstance(agent.getRoleMode());

            // 构建prompt参数
            Map<String, String> paramMap = planner.getPromptParam(message);

            // 构建prompt
            Prompt prompt = planner.buildPrompt(context, message);

            // 准备回调参数
            AgentCallBackMessage callbackMessage = new AgentCallBackMessage();
            // The callback needs the session, flow and node ids plus the original AgentMessage to
            // find the context and choose the planner again; parseOutput is turned off on it.
            callbackMessage.setParseOutput(false);
            callbackMessage.setChatSessionId(context.getChatSessionId());
            callbackMessage.setFlowId(message.getFlowId());
            callbackMessage.setNodeId(message.getNodeId());
            callbackMessage.setAgentMessage(message);

            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setCallbackMessage(callbackMessage);

            // 设置prompt
            llmMessage.setPrompt(prompt);

            // 设置参数
            llmMessage.setParamMap(paramMap);

            // 设置流式
            llmMessage.setStream(message.isStream());

            // 设置用户输入
            llmMessage.setUserInput(message.getUserInput());

            // 执行handler
            Result result = HandlerFactory.runHandler(context, llmMessage);

            // Any non-OK code from the LLM handler ends the step as a flow error, and flowError's
            // result is returned instead of the LLM result.
            if(!result.getErrorCode().equals(Errors.OK)) {
                return flowError(context, message.getFlowId(), result.getErrorCode());
            }

            // runId is added only when the handler returned a data map; a null map stays null.
            Map<String, String> data = result.getData();
            if (data != null){
                data.put("runId", message.getRunId());
            }
            result.setData(data);
            // 处理注册异步回调
            result.setCallback(true);

            return result;

        } catch (Exception exp) {
            log.error(String.format(ResManager.loadKDString("执行消息{%s}发生异常", "GaiAgentReact_16", "ai-gai-core", new Object[0]), JsonUtil.toJson(message)), exp);

            // getErrorCode keeps a KDBizException's own code, otherwise it wraps the exception
            // message as an internal error.
            ErrorCode errorCode = getErrorCode(exp);
            return flowError(context, message.getFlowId(), errorCode);
        }
    }

    /**
     * Shared by process and callback: wraps the code and its message in a FlowErrorMessage for the
     * given flow, runs it and returns whatever that handler returns.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(errorCode.getMessage());

        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        // 执行图输出异常
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    public static ErrorCode getErrorCode(Exception exp) {
        ErrorCode errorCode = null;
        if (exp instanceof KDBizException) {
            errorCode = ((KDBizException) exp).getErrorCode();
        }
        // A null code, or one whose code string is empty, falls back to internalError, so callers
        // always receive a code; e.g. an IllegalStateException("x") becomes
        // Errors.internalError("x").
        if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
            errorCode = Errors.internalError(exp.getMessage());
        }
        return errorCode;
    }

    @Override
    public void callback(AgentCallBackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        // The context is looked up from the flow cache by chat session id, because the callback
        // message carries no context of its own.
        Context context = FlowCacheData.getContext(chatSessionId);

        // 大模型错误
        String errCode = callbackMessage.getErrCode();
        // A null error code also counts as failure, because OK's code is compared against errCode
        // and not the other way round.
        if (!Errors.OK.getCode().equals(errCode)) {
            // Null or empty codes become LLM_ERROR, so the flow error always has a code.
            errCode = kd.bos.dataentity.utils.StringUtils.isEmpty(errCode) ? Errors.LLM_ERROR.getCode() : errCode;
            log.error("回调错误", callbackMessage);
            // The error path builds its own FlowErrorMessage, which also carries the session id
            // and the LLM's error message, instead of calling flowError; it then logs the LLM call
            // and returns without reaching the planner.
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(new ErrorCode(errCode, callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);

            // 保存日志
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);

            return;
        }

        try {
            AgentMessage agentMessage = callbackMessage.getAgentMessage();
            Agent agent = agentMessage.getAgent();
            // The planner is chosen from the role mode on the carried agent, which includes any
            // Rag rewrite made in process; the Result the planner returns is not used.
            Planner planner = Planner.getInstance(agent.getRoleMode());

            planner.callback(context, callbackMessage);
        } catch (Exception e) {
            log.error(String.format(ResManager.loadKDString("执行消息{%s}发生异常", "GaiAgentReact_16", "ai-gai-core", new Object[0]), JsonUtil.toJson(callbackMessage)), e);
            ErrorCode errorCode = getErrorCode(e);
            flowError(context, callbackMessage.getFlowId(), errorCode);
        }

    }


}
