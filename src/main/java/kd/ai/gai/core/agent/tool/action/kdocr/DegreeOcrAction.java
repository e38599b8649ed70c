/*
 * Supplies template number "OPM-CertificateOfDegree" so the inherited invokeAction recognizes
 * degree certificates.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 学位证书 OCR
 */
public class DegreeOcrAction extends AbstractOcrAction {

    private static final String DEGREE_OCR_TEMPLATE_NUMBER = "OPM-CertificateOfDegree";

    @Override
    public String getOcrTemplateNumber() {
        return DEGREE_OCR_TEMPLATE_NUMBER;
    }
}
