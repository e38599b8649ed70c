/*
 * Holds per-message flags replaceLast, concatLast, needPushMsg and askUser, plus a slideEnv
 * string. needPushMsg starts TRUE, the other three flags start FALSE, and slideEnv starts null.
 * Every flag is a boxed Boolean, so a setter can also store null.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description 消息配置
 **/
public class MessageConfig {
    private Boolean replaceLast = Boolean.FALSE;
    private Boolean concatLast = Boolean.FALSE;
    private Boolean needPushMsg = Boolean.TRUE;
    private String slideEnv;

    private Boolean askUser = Boolean.FALSE;

    public Boolean getNeedPushMsg() {
        return needPushMsg;
    }

    public void setNeedPushMsg(Boolean needPushMsg) {
        this.needPushMsg = needPushMsg;
    }

    public String getSlideEnv() {
        return slideEnv;
    }

    public void setSlideEnv(String slideEnv) {
        this.slideEnv = slideEnv;
    }

    public Boolean getReplaceLast() {
        return replaceLast;
    }

    public void setReplaceLast(Boolean replaceLast) {
        this.replaceLast = replaceLast;
    }

    public Boolean getConcatLast() {
        return concatLast;
    }

    public void setConcatLast(Boolean concatLast) {
        this.concatLast = concatLast;
    }

    public Boolean getAskUser() {
        return askUser;
    }

    public void setAskUser(Boolean askUser) {
        this.askUser = askUser;
    }

    @Override
    public String toString() {
        // Serializes this object with fastjson through its getters. Under fastjson's default
        // settings, properties holding null, such as an unset slideEnv, are left out of the JSON
        // string.
        return JSONObject.toJSONString(this);
    }
}
