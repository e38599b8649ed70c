// Stand-in of the host platform API (kd.bos): a message pushed to client pages (range, target page id, content).
package kd.bos.dataentity.message;

import java.io.Serializable;

public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PushMessageRange range;
    private final String pageId;
    private final String content;

    public PushMessage(PushMessageRange range, String pageId, String content) {
        this.range = range;
        this.pageId = pageId;
        this.content = content;
    }

    public PushMessageRange getRange() { return range; }
    public String getPageId() { return pageId; }
    public String getContent() { return content; }

    @Override
    public String toString() {
        return "PushMessage{range=" + range + ", pageId=" + pageId + ", content=" + content + "}";
    }
}
