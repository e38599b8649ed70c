/*
 * Supplies template number "OPM-Invoice" so the inherited invokeAction runs invoice recognition.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 发票 OCR
 */
public class InvoiceOcrAction  extends AbstractOcrAction {

    private static final String INVOICE_OCR_TEMPLATE_NUMBER = "OPM-Invoice";

    @Override
    public String getOcrTemplateNumber() {
        return INVOICE_OCR_TEMPLATE_NUMBER;
    }
}
