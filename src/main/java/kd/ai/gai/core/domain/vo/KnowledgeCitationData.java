/*
 * Describes one knowledge-base citation: which repository and file it comes from, its title, link
 * and source text, and its position among citations. It also holds the list of cited chunks. Both
 * it and the nested ChunkItem are Serializable, and each chunk records its order, id and page
 * number. The chunk list starts empty, so callers can add chunks straight away unless
 * setChunkItems replaces the list.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KnowledgeCitationData implements Serializable {

    private static final long serialVersionUID = 1743983819743535497L;

    public KnowledgeCitationData() {
    }

    public KnowledgeCitationData(long repoId, long fileId, String title, String linkUrl, String source, int order) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.title = title;
        this.linkUrl = linkUrl;
        this.source = source;
        this.order = order;
    }

    private long repoId;

    private long fileId;

    private String title;

    private String linkUrl;

    private String source;

    /**
     * Holds the position given by the caller. This class neither sorts nor checks it.
     */
    private int order;

    /**
     * Starts as an empty ArrayList so getChunkItems never returns null for a fresh instance.
     * Passing null to setChunkItems removes that guarantee.
     */
    private List<ChunkItem> chunkItems = new ArrayList<>();

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<ChunkItem> getChunkItems() {
        return chunkItems;
    }

    public void setChunkItems(List<ChunkItem> chunkItems) {
        this.chunkItems = chunkItems;
    }


    /**
     * One cited chunk inside a file, serialized together with its parent citation.
     */
    public static class ChunkItem implements Serializable {

        private static final long serialVersionUID = 175876853267548897L;

        public ChunkItem() {
        }

        public ChunkItem(int chunkOrder, long chunkId, int page) {
            this.chunkOrder = chunkOrder;
            this.chunkId = chunkId;
            this.page = page;
        }

        /**
         * Leaves page at 0, so a page of 0 can mean either "not given" or a real value of 0.
         */
        public ChunkItem(int chunkOrder, long chunkId) {
            this.chunkOrder = chunkOrder;
            this.chunkId = chunkId;
        }

        private long chunkId;
        private int chunkOrder;
        private int page;

        /**
         * Boxes the primitive field, so the result is never null, and a chunk whose id was never
         * set reads as 0L.
         */
        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(long chunkId) {
            this.chunkId = chunkId;
        }

        public int getChunkOrder() {
            return chunkOrder;
        }

        public void setChunkOrder(int chunkOrder) {
            this.chunkOrder = chunkOrder;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }
}
