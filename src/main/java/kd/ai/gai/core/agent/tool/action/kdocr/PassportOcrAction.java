/*
 * Supplies template number "OPM-Passport" so the inherited invokeAction runs passport recognition.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 护照 OCR
 */

public class PassportOcrAction extends AbstractOcrAction {

    private static final String PASSPORT_OCR_TEMPLATE_NUMBER = "OPM-Passport";

    @Override
    public String getOcrTemplateNumber() {
        return PASSPORT_OCR_TEMPLATE_NUMBER;
    }

}
