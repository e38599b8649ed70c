/*
 * Supplies template number "OPM-DrivingLicenseFront" so the inherited invokeAction recognizes the
 * front side of driving licenses.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 驾驶证（正 OCR）
 */
public class DrivingLicenseFrontOcrAction extends AbstractOcrAction {

    private static final String DRIVING_LICENSE_FRONT_OCR_TEMPLATE_NUMBER = "OPM-DrivingLicenseFront";

    @Override
    public String getOcrTemplateNumber() {
        return DRIVING_LICENSE_FRONT_OCR_TEMPLATE_NUMBER;
    }
}
