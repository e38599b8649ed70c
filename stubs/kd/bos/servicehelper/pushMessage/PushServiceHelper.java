// Stand-in of the host platform API (kd.bos): there is no push channel to client pages; pushed messages are
// stamped with the current session, kept in memory (the latest ones) and logged.
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushServiceHelper {
    private static final Log log = LogFactory.getLog(PushServiceHelper.class);
    private static final int KEEP = 1000;
    private static final Deque<PushMessage> PUSHED = new ArrayDeque<>();

    public static void push(PushMessage message) {
        if (message == null) {
            return;
        }
        RequestContext rc = RequestContext.get();
        if (message.getGlobalSessionId() == null && rc != null) {
            message.setGlobalSessionId(rc.getGlobalSessionId());
        }
        message.setTime(System.currentTimeMillis());
        synchronized (PUSHED) {
            PUSHED.addLast(message);
            while (PUSHED.size() > KEEP) {
                PUSHED.removeFirst();
            }
        }
        log.info("push message to {} {} (session {}): {}", message.getRange(), message.getPageId(),
                message.getGlobalSessionId(), message.getContent());
    }

    /** Stand-in only: the pushed messages kept in memory (the latest 1000), oldest first. */
    public static List<PushMessage> getPushedMessages() {
        synchronized (PUSHED) {
            return new ArrayList<>(PUSHED);
        }
    }
}
