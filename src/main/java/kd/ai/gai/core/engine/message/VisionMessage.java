/*
 * Message for a vision step in a flow. It holds the flow and node ids, two display and behaviour
 * flags, the template's id, name, type and number, an attachment id, business object id and
 * number, app id and map id. It can be built empty or through a constructor covering ten of those
 * fields; the rest are filled through setters.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

public class VisionMessage extends Message{
    private long flowId;
    private int nodeId;
    /**
     * Because the field is isBackFill but the accessors are isBackFill and setBackFill, bean-style
     * tools see the property as backFill. The same holds for isShowStatus and showStatus.
     */
    private boolean isBackFill;
    private boolean isShowStatus;
    private long templateId;
    private String templateName;
    private String templateType;

    private String templateNumber;

    private String attachmentId;

    private long businessObjectId;

    private String businessObjectNumber;

    private String appId;

    /**
     * A primitive long, so it reads as 0 until setMapId is called; 0 is indistinguishable from a
     * real id of 0.
     */
    private long mapId;



    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    /**
     * Leaves every long and int at 0, both flags false and every String null.
     */
    public VisionMessage() {
    }

    public long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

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

    public boolean isBackFill() {
        return isBackFill;
    }

    public void setBackFill(boolean backFill) {
        isBackFill = backFill;
    }

    public boolean isShowStatus() {
        return isShowStatus;
    }

    public void setShowStatus(boolean showStatus) {
        isShowStatus = showStatus;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    /**
     * businessObjectId, appId and mapId are not parameters here, so after this constructor they
     * stay 0, null and 0 until their setters run.
     */
    public VisionMessage(long flowId, int nodeId, boolean isBackFill, boolean isShowStatus, long templateId, String templateName, String templateType, String templateNumber, String attachmentId, String businessObjectNumber) {
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.isBackFill = isBackFill;
        this.isShowStatus = isShowStatus;
        this.templateId = templateId;
        this.templateName = templateName;
        this.templateType = templateType;
        this.templateNumber = templateNumber;
        this.attachmentId = attachmentId;
        this.businessObjectNumber = businessObjectNumber;
    }
}
