/*
 * Flow step that pauses while the front end performs an undo. process logs the session and returns
 * an OK result flagged to wait. The flow continues only when an UndoCallbackMessage reaches
 * callback, which reuses the FlowNextHandler.callBack continuation shared with ConfirmHandler.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 撤销节点：流程停在这里等待前端完成撤销，撤销的回调到达后从该节点继续执行后续节点。
 */
public class UndoHandler implements IMessageHandler<UndoMessage>, IActionCallBack<UndoCallbackMessage> {

    private static final Log log = LogFactory.getLog(UndoHandler.class);

    /**
     * The flow does not go on here: the result is marked as waiting for the callback.
     */
    @Override
    public Result process(Context context, UndoMessage message) {
        // A null context throws NullPointerException here, before the waiting result is returned.
        log.info("等待撤销操作回调，会话ID（{}）", context.getChatSessionId());
        return new Result(Errors.OK, true);
    }

    /**
     * Continues the flow after the undo node; a missing session context throws as in
     * FlowNextHandler.callBack.
     */
    @Override
    public void callback(UndoCallbackMessage callbackMessage) {
        FlowNextHandler.callBack(callbackMessage);
    }
}
