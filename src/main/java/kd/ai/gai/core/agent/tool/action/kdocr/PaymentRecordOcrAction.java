/*
 * Supplies template number "OPM-PaymentRecord" so the inherited invokeAction recognizes payment
 * certificate documents.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 缴纳证明 OCR
 */

public class PaymentRecordOcrAction extends AbstractOcrAction {

    private static final String PAYMENT_RECORD_OCR_TEMPLATE_NUMBER = "OPM-PaymentRecord";

    @Override
    public String getOcrTemplateNumber() {
        return PAYMENT_RECORD_OCR_TEMPLATE_NUMBER;
    }
}
