/*
 * A value bean for one citation in an API reply, built with the four-argument constructor or
 * through setters.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A cited source as returned by the API: repository, title, link or preview url, and citation order.
 */
public class APIReferenceData {
    /**
     * repoId is boxed, so a reference may carry no repository id.
     */
    private Long repoId;
    private String title;
    private String url;
    /**
     * order is a primitive int, so an unset order reads as 0.
     */
    private int order;

    public APIReferenceData() {
    }

    public APIReferenceData(Long repoId, String title, String url, int order) {
        this.repoId = repoId;
        this.title = title;
        this.url = url;
        this.order = order;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
