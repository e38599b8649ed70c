/*
 * Flow step that pauses for user confirmation. process logs the session and returns an OK result
 * flagged to wait. The flow resumes only when a ConfirmCallbackMessage reaches callback, which
 * hands it to the shared FlowNextHandler.callBack continuation.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 确认节点：流程停在这里等待用户确认，确认的回调到达后从该节点继续执行后续节点。
 */
public class ConfirmHandler implements IMessageHandler<ConfirmMessage>, IActionCallBack<ConfirmCallbackMessage> {

    private static final Log log = LogFactory.getLog(ConfirmHandler.class);

    /**
     * The flow does not go on here: the result is marked as waiting for the callback.
     */
    @Override
    public Result process(Context context, ConfirmMessage message) {
        // Reads the session id from context, so a null context throws NullPointerException here
        // before any result is returned.
        log.info("等待用户确认，会话ID（{}）", context.getChatSessionId());
        return new Result(Errors.OK, true);
    }

    /**
     * Continues the flow after the confirmed node; a missing session context throws as in
     * FlowNextHandler.callBack.
     */
    @Override
    public void callback(ConfirmCallbackMessage callbackMessage) {
        FlowNextHandler.callBack(callbackMessage);
    }
}
