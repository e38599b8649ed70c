/*
 * Supplies template number "OPM-GeneralSpotting" so the inherited invokeAction performs
 * general-purpose text recognition on any image.
 */
package kd.ai.gai.core.agent.tool.action.kdocr;

/**
 * 通用 OCR
 */
public class GeneralSpottingOcrAction extends AbstractOcrAction {

    private static final String GENERAL_SPOTTING_OCR_TEMPLATE_NUMBER = "OPM-GeneralSpotting";

    @Override
    public String getOcrTemplateNumber() {
        return GENERAL_SPOTTING_OCR_TEMPLATE_NUMBER;
    }

}
