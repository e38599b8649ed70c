/*
 * Supplies template number "OPM-BankCard" so the inherited invokeAction runs bank card
 * recognition.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 银行卡识别
 */
public class BankCardOcrAction extends AbstractOcrAction {

    private static final String BANKCARD_OCR_TEMPLATE_NUMBER = "OPM-BankCard";

    @Override
    public String getOcrTemplateNumber() {
        return BANKCARD_OCR_TEMPLATE_NUMBER;
    }
}
