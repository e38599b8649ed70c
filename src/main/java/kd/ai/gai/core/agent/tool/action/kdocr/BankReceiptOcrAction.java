/*
 * Supplies template number "OPM-BankReceipt" so the inherited invokeAction runs bank receipt
 * recognition.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 银行回执 OCR
 */
public class BankReceiptOcrAction extends AbstractOcrAction {

    private static final String BANK_RECEIPT_OCR_TEMPLATE_NUMBER = "OPM-BankReceipt";

    @Override
    public String getOcrTemplateNumber() {
        return BANK_RECEIPT_OCR_TEMPLATE_NUMBER;
    }
}
