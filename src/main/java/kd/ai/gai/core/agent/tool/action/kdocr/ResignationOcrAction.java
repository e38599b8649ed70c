/*
 * Supplies template number "OPM-CertificateOfResignation" so the inherited invokeAction recognizes
 * resignation certificate documents.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 离职证明 OCR
 */

public class ResignationOcrAction  extends AbstractOcrAction {

    private static final String RESIGNATION_OCR_TEMPLATE_NUMBER = "OPM-CertificateOfResignation";

    @Override
    public String getOcrTemplateNumber() {
        return RESIGNATION_OCR_TEMPLATE_NUMBER;
    }
}
