/*
 * One stored conversation turn, built through the four-argument constructor or setters. Readers
 * tell a turn's kind by which text field is non-null.
 */
package kd.ai.gai.core.domain.llm.base;

/**
 * One history entry; one of user, assistant and functionCall holds the text. time orders the entries.
 */
public class UserHistoryMessage {
    private String user;
    private String assistant;
    /** Function-call input of an agent turn (chat item type 2). */
    private String functionCall;
    /**
     * time is a primitive long, so an entry built with the empty constructor has time 0.
     */
    private long time;

    public UserHistoryMessage() {
    }

    /**
     * Assigns all four fields as given. It does not check that only one of the three texts is set.
     */
    public UserHistoryMessage(String user, String assistant, String functionCall, long time) {
        this.user = user;
        this.assistant = assistant;
        this.functionCall = functionCall;
        this.time = time;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getFunctionCall() {
        return functionCall;
    }

    public void setFunctionCall(String functionCall) {
        this.functionCall = functionCall;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
