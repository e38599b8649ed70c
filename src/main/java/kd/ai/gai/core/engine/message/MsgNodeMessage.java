/*
 * Bean for one message node output: an ordered list of elements and a flag choosing between
 * replacing the last message and adding a new one. Each element is a type/value pair defined by
 * the nested class.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.Message;

/**
 * Message node: the elements shown to the user; replaceLastMessage replaces the last shown
 * message instead of adding one.
 */
public class MsgNodeMessage extends Message {

    private static final long serialVersionUID = 3048791152770593349L;

    private long flowId;
    /**
     * Kept in list order, and the setter keeps the caller's list itself.
     */
    private List<MessageElement> elementList;
    /**
     * false unless set, so by default the elements are added as a new message.
     */
    private boolean replaceLastMessage;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public List<MessageElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<MessageElement> elementList) {
        this.elementList = elementList;
    }

    public boolean isReplaceLastMessage() {
        return replaceLastMessage;
    }

    public void setReplaceLastMessage(boolean replaceLastMessage) {
        this.replaceLastMessage = replaceLastMessage;
    }

    /**
     * One element of a message sent to the user: its type (a MessageType value such as text,
     * link or picture) and its content.
     */
    public static class MessageElement implements Serializable {

        /**
         * Serializable so that a message holding a list of elements can itself be serialized.
         */
        private static final long serialVersionUID = -1651207377391040187L;

        /**
         * Plain text, so nothing here checks it against the MessageType values.
         */
        private String type;
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
