/*
 * Supplies template number "OPM-IDCardFront" so the inherited invokeAction recognizes the front
 * side of ID cards.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 身份证（正 OCR）
 */

public class IdCardFrontOcrAction extends AbstractOcrAction {

    private static final String IDCARD_FRONT_OCR_TEMPLATE_NUMBER = "OPM-IDCardFront";

    @Override
    public String getOcrTemplateNumber() {
        return IDCARD_FRONT_OCR_TEMPLATE_NUMBER;
    }
}
