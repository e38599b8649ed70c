/*
 * Bean for one bill query: the filters and the node's input values, with flowId and nodeId. Fields
 * are stored as given, without copies or checks.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.bos.orm.query.QFilter;

/**
 * Queries bills of the bill query node with the filters built from its inputs.
 */
public class BillQueryMessage extends Message {

    private static final long serialVersionUID = -7917236050187624131L;

    private long flowId;
    private int nodeId;
    private QFilter[] qFilter;
    /**
     * Input values are text only, unlike BillSaveMessage, whose input values may be any object.
     */
    private Map<String, String> inputParams;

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
     * Returns the stored array itself, so an element changed through it changes the message.
     */
    public QFilter[] getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter[] qFilter) {
        this.qFilter = qFilter;
    }

    public Map<String, String> getInputParams() {
        return inputParams;
    }

    public void setInputParams(Map<String, String> inputParams) {
        this.inputParams = inputParams;
    }
}
