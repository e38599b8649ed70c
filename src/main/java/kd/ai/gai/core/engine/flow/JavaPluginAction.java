/*
 * Flow node data for running an operation: the operation id plus details copied from that
 * operation. All fields are plain, with getters and setters and no logic.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 预置操作/自定义操作节点 (ProcessNodeType.PresetOption, CusOption): calls the operation actionId.
 * serviceName, action, operationType, appId and app are copied from that operation when the
 * node is migrated (MigrateJavaPluginAction).
 */
public class JavaPluginAction extends Action {

    private static final long serialVersionUID = -8402736601926473125L;

    /**
     * Id of the operation (gai operation record) this node runs.
     */
    private long actionId;
    /**
     * Class the operation invokes.
     */
    private String serviceName;
    private String action;
    /**
     * The numeric OperationType value as a string.
     */
    private String operationType;
    /**
     * appId and app are kept as two separate strings; nothing here ties one to the other.
     */
    private String appId;
    private String app;

    /**
     * Returns 0 when unset, since the field is a primitive long.
     */
    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Returned exactly as stored, so any caller that needs the numeric OperationType has to parse
     * this string itself.
     */
    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
