/*
 * Adds to the parsed answer only two text fields naming the caller; both stay null unless set.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * Model answer of a prompt call made by another application through the microservice API; cloudId
 * and appId name that caller.
 */
public class MserviceLLMCallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = -7309924431650117531L;

    private String cloudId;
    private String appId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
