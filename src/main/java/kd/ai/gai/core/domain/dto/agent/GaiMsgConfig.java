/*
 * Holds one flag with hand-written accessors; the boolean getter is named getNeedPushMsg.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * Config carried in a message's [gaimsgconfig] tag. A message is pushed unless needPushMsg is
 * false.
 */
public class GaiMsgConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so an instance whose flag is never set still asks for the push.
     */
    private boolean needPushMsg = true;

    public boolean getNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }
}
