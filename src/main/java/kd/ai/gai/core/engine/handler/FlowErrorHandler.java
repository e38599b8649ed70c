/*
 * Handles a flow error message: it logs the error, tells the user, and ends the flow through
 * FlowNextHandler.endFlow with the error code. Errors.FAKE_OK is a soft outcome: the message text
 * is sent as a fake-OK reply and OK is returned, with no feedback report. Any other code sends an
 * error message, reports an ERROR user-feedback event and returns that code.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class FlowErrorHandler implements IMessageHandler<FlowErrorMessage> {

    private static final Log log = LogFactory.getLog(FlowNextHandler.class);

    @Override
    public Result process(Context context, FlowErrorMessage message) {
        long flowId = message.getFlowId();
        ErrorCode errorCode = message.getErrorCode();
        log.error("flow {} run error {} : {}", flowId, errorCode.getCode(), errorCode.getMessage());
        if (Errors.FAKE_OK.equals(errorCode)) {
            SendMessage.sendFakeOkMsg(context, message.getMsg());
            FlowNextHandler.endFlow(context, flowId, true, errorCode);
            return new Result(Errors.OK);
        }
        SendMessage.sendErr(context, errorCode);
        FlowNextHandler.endFlow(context, flowId, true, errorCode);
        // 上报用户反馈
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
                context.getChatTraceId(),
                context.getTraceId(),
                UserFeedbackTypeEnum.ERROR.getId(),
                KDDateUtils.now().getTime(),
                errorCode.getMessage()));
        return new Result(errorCode);
    }
}
