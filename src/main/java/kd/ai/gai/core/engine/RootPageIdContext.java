/*
 * Serializable per-root-page record tying a page to its chat session and to the cross-page data it
 * was opened with. The page id and the data map are fixed at construction, while the session id
 * can be replaced through its setter.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.Map;

/**
 * What is kept per root page in the app cache: the chat session opened on that page and the
 * cross-page data handed over when the page was opened.
 */
public class RootPageIdContext implements Serializable {

    private static final long serialVersionUID = 6914180925357410264L;

    private String rootPageId;
    private String chatSessionId;
    /**
     * Kept as the caller's map, not copied, so later changes to that map show through
     * getCrossPageData.
     */
    private Map<String, String> crossPageData;

    public RootPageIdContext(String rootPageId, String chatSessionId, Map<String, String> crossPageData) {
        this.rootPageId = rootPageId;
        this.chatSessionId = chatSessionId;
        this.crossPageData = crossPageData;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public Map<String, String> getCrossPageData() {
        return crossPageData;
    }
}
