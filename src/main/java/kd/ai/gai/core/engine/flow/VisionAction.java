/*
 * Flow node data for file extraction: the recognition template to use, whether results are written
 * back, and the target business object. Every field is read through getters only.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 文件提取节点 (ProcessNodeType.Vision): extracts a file with a recognition template and
 * can fill a business object with the result.
 */
public class VisionAction extends Action {

    private static final long serialVersionUID = -2651893008411737705L;

    /**
     * templateId, businessObjectId and mapId are primitive longs, so an unset id reads as 0 rather
     * than null.
     */
    private long templateId;
    private String templateName;
    private String templateType;
    private String templateNumber;
    /**
     * Whether the extracted data is written back into a business object.
     */
    private boolean backFill;
    private boolean showStatus;
    /**
     * The id and the number both name the target object; nothing here checks that they agree.
     */
    private long businessObjectId;
    private String businessObjectNumber;
    private String appId;
    private long mapId;

    public long getTemplateId() {
        return templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public boolean isBackFill() {
        return backFill;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public long getBusinessObjectId() {
        return businessObjectId;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public String getAppId() {
        return appId;
    }

    public long getMapId() {
        return mapId;
    }
}
