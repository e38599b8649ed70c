/*
 * Reuses the Azure35Service request flow and supplies a one-argument buildParam that maps a
 * conversation style to fixed sampling values. These are the same values DeepSeekV3Service uses
 * when no custom JSON is given.
 */
package kd.ai.gai.core.service.llm;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

public class DouBaoService extends Azure35Service {
    public DouBaoService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * This method has no custom-JSON path. llmStyle must be non-null, because a switch on a null
     * enum throws NullPointerException. Any constant besides CREATIVITY and PRECISION takes the
     * default values.
     */
    public AzureLlmParam buildParam(LlmStyle llmStyle){
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        switch(llmStyle) {
            case CREATIVITY:
                azureLlmParam.setTemperature(0.8f);
                azureLlmParam.setTop_p(0.9f);
                azureLlmParam.setPresence_penalty(0.1f);
                azureLlmParam.setFrequency_penalty(0.1f);
                break;
            case PRECISION:
                azureLlmParam.setTemperature(0.0f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0.0f);
                azureLlmParam.setFrequency_penalty(0.0f);
                break;
            default:
                azureLlmParam.setTemperature(0.5f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0.0f);
                azureLlmParam.setFrequency_penalty(0.0f);
                break;
        }
        return azureLlmParam;

    }

    }
