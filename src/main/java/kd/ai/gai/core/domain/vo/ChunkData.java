/*
 * A value bean for one cited chunk; ContextData.Item keeps these in its superscript list.
 * chunkOrder and page are boxed, so a chunk can lack either one, and the missing value stays null
 * rather than 0.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A cited chunk shown as a superscript: its order in the citation, its text and its page.
 */
public class ChunkData {
    private Integer chunkOrder;
    private String chunk;
    private Integer page;

    public ChunkData() {
    }

    public ChunkData(Integer chunkOrder, String chunk, Integer page) {
        this.chunkOrder = chunkOrder;
        this.chunk = chunk;
        this.page = page;
    }

    public Integer getChunkOrder() {
        return chunkOrder;
    }

    public void setChunkOrder(Integer chunkOrder) {
        this.chunkOrder = chunkOrder;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
}
