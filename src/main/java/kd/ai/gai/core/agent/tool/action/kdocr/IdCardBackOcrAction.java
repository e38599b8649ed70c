/*
 * Supplies template number "OPM-IdCardBack" so the inherited invokeAction recognizes the back side
 * of ID cards.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 身份证（反 OCR）
 */
public class IdCardBackOcrAction extends AbstractOcrAction {

    private static final String IDCARD_BACK_OCR_TEMPLATE_NUMBER = "OPM-IdCardBack";

    @Override
    public String getOcrTemplateNumber() {
        return IDCARD_BACK_OCR_TEMPLATE_NUMBER;
    }
}
