/*
 * Supplies template number "OPM-Diploma" so the inherited invokeAction recognizes graduation
 * diplomas.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 毕业证书 OCR
 */
public class DiplomaOcrAction extends AbstractOcrAction {

    private static final String DIPLOMA_OCR_TEMPLATE_NUMBER = "OPM-Diploma";

    @Override
    public String getOcrTemplateNumber() {
        return DIPLOMA_OCR_TEMPLATE_NUMBER;
    }
}
