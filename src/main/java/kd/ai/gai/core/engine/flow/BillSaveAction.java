/*
 * Flow node data for saving a business object. It holds only the target app id and form id, both
 * exposed through getters alone.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 对象保存节点 (ProcessNodeType.BILLSave): saves a business object of form bizId in app appId.
 */
public class BillSaveAction extends Action {

    private static final long serialVersionUID = 7706385492217403619L;

    private String appId;
    private String bizId;

    public String getAppId() {
        return appId;
    }

    public String getBizId() {
        return bizId;
    }
}
