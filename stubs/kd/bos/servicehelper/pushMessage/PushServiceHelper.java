// Stand-in of the host platform API (kd.bos): there is no push channel to client pages; a pushed message is logged.
package kd.bos.servicehelper.pushMessage;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PushServiceHelper {
    private static final Log log = LogFactory.getLog(PushServiceHelper.class);

    public static void push(PushMessage message) {
        if (message != null) {
            log.info("push message to {} {}: {}", message.getRange(), message.getPageId(), message.getContent());
        }
    }
}
