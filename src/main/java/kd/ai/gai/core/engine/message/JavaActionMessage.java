/*
 * Bean for one Java plug-in action call: where the code lives (appId, className), which action to
 * run, its text parameters and whether it runs in the front end. flowId and nodeId tie the call to
 * its node, and all fields are stored as given.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * Calls action actionName of plug-in class className in app appId with params (custom/preset
 * operation node). A front operation is run by the page pageId.
 */
public class JavaActionMessage extends Message {

    private static final long serialVersionUID = 6435150281771386342L;

    private long flowId;
    private int nodeId;
    private String pageId;
    private String appId;
    /**
     * A class name as text; nothing here checks that such a class exists.
     */
    private String className;
    private String actionName;
    /**
     * false unless set, so a message built without it is not a front operation.
     */
    private boolean frontOperation;
    /**
     * Parameter values are text only, and the setter keeps the caller's map rather than a copy.
     */
    private Map<String, String> params;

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

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean isFrontOperation() {
        return frontOperation;
    }

    public void setFrontOperation(boolean frontOperation) {
        this.frontOperation = frontOperation;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
