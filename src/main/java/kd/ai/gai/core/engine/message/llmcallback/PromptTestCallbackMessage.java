/*
 * Adds no fields; only its class tells this answer apart from the other parsed answers.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * Model answer of the prompt playground (PromptTestHandler).
 */
public class PromptTestCallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 4913660418830252367L;
}
