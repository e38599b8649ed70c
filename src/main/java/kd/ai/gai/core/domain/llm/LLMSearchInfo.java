/*
 * A plain serializable bean for one web search result attached to a model reply, filled through
 * setters after the empty constructor. Every field is a String, so publishTime is held as text
 * rather than as a date type.
 */
package kd.ai.gai.core.domain.llm;

import java.io.Serializable;

/**
 * A web search reference returned with a model reply and shown to the user.
 */
public class LLMSearchInfo implements Serializable {
    /**
     * A fixed serialization version keeps instances compatible as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    /**
     * url is the result's link. It is separate from logoUrl, which is the image shown beside it.
     */
    private String url;
    private String logoUrl;
    /** Site name. */
    private String source;
    private String summary;
    private String publishTime;

    public LLMSearchInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }
}
