/*
 * Holds what an ask-user node sends to the user: the owning flow and node ids, the message
 * elements to show, and two flags. Both flags start as true, so a message built without touching
 * them allows user input and auto-closes the stream. Setters store values unchecked.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;

public class AskUserMessage extends Message {

    // 流程ID
    private long flowId;
    // 触发节点ID
    private int nodeId;

    // ask user节点执行需要发送给用户的消息列表
    private List<MsgNodeMessage.MessageElement> elementList;
    // 是否允许用户输入
    private boolean allowUserInput = true;

    // 是否自动关闭stream
    private boolean sseAutoClose = true;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Returns the stored list reference itself, so changes made through it alter this message's
     * element list.
     */
    public List<MsgNodeMessage.MessageElement> getElementList() {
        return elementList;
    }

    public void setElementList(List<MsgNodeMessage.MessageElement> elementList) {
        this.elementList = elementList;
    }

    public boolean isAllowUserInput() {
        return allowUserInput;
    }

    public void setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public boolean isSseAutoClose() {
        return sseAutoClose;
    }

    public void setSseAutoClose(boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }
}
