/*
 * Static helpers that push either an error code and message, or a chat text marked as fake OK with
 * a fixed "0" argument, to the client through PushMsgService.
 */
package kd.ai.gai.core.engine.handler;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.exception.ErrorCode;

public class SendMessage {
    private SendMessage() {}

    public static void sendErr(Context context, ErrorCode error) {
        PushMsgService.pushErrMsg(context, error.getCode(), error.getMessage());
    }

    public static void sendFakeOkMsg(Context context, String chatMsg) {
        PushMsgService.pushFakeOk(context, "0", chatMsg);
    }
}
