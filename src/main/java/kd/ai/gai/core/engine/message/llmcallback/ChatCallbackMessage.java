/*
 * Carries a parsed model reply for a chat call, together with the raw user input text, the user's
 * Message object and a map of string input parameters, all set and read through plain accessors.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;

public class ChatCallbackMessage extends LLMParsedMessage{
    private String userInput;
    private Message userMessage;

    /**
     * Package-private, so classes in this package can read or replace the map directly without the
     * accessors.
     */
    Map<String,String> inParaMap;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Message getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(Message userMessage) {
        this.userMessage = userMessage;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
