/*
 * Bean for one bill operation, written by setters and read back unchanged; flowId and nodeId stay
 * 0 when left unset.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Runs operation bizOperate of business object bizBill on the bills ids (bill operate node).
 */
public class BillOperateMessage extends Message {

    private static final long serialVersionUID = 5562419878300185127L;

    private long flowId;
    private int nodeId;
    private String bizBill;
    private String bizOperate;
    /**
     * Typed Object[] so ids of any key type fit. The setter keeps the caller's array, so later
     * edits to that array change the message.
     */
    private Object[] ids;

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

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }

    public Object[] getIds() {
        return ids;
    }

    public void setIds(Object[] ids) {
        this.ids = ids;
    }
}
