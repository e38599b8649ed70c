/*
 * Extends the gateway packet with a flag and two text fields for answers whose text has already
 * been extracted. The flag picks the source a reader uses: these two fields when it is true, the
 * inherited result lines when it is false.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * A packet of the model answer after the split handler, handed to LLMHandler.callback. When
 * parsedResult is set, llmValue and llmThinkValue already hold the text; otherwise the raw lines
 * of result are parsed by the provider.
 */
public class LLMRawMessage extends LLMSplitMessage {

    private static final long serialVersionUID = 6693034702318917207L;

    /**
     * false unless set, so by default the raw lines are the source.
     */
    private boolean parsedResult;
    private String llmValue;
    private String llmThinkValue;

    public boolean isParsedResult() {
        return parsedResult;
    }

    public void setParsedResult(boolean parsedResult) {
        this.parsedResult = parsedResult;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getLlmThinkValue() {
        return llmThinkValue;
    }

    public void setLlmThinkValue(String llmThinkValue) {
        this.llmThinkValue = llmThinkValue;
    }
}
