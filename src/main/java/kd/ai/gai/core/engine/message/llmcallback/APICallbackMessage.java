/*
 * Adds no fields; only its class distinguishes it from the other parsed answers.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * Model answer of an OpenAPI prompt call (APILLMHandler).
 */
public class APICallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = -2368590372619426710L;
}
