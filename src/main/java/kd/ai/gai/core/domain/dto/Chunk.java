/*
 * A Lombok bean with one constructor per stage of a chunk's life. One starts from a ChunkInput and
 * a page and leaves the rest to later. One carries id, repository and vector for vector work, and
 * one carries only the position. One carries text with a completeness flag, one adds source
 * metadata, and the last fills a full row.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.rag.chunk.ChunkInput;

import lombok.Getter;
import lombok.Setter;

/**
 * A knowledge chunk (gai_text_chunk), optionally with its embedding vector.
 */
@Getter
@Setter
public class Chunk implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private long repositoryId;
    private long fileId;
    private int page;
    private int order;
    private String chunk;
    private boolean chunkComplete;
    private String kdCode;
    /**
     * Boxed so an absent business id can be null, unlike the primitive ids, which default to 0.
     */
    private Long businessId;
    private String title;
    private String url;
    private String source;
    /**
     * Null unless the vector constructor or setVector fills it.
     */
    private List<Float> vector;

    public Chunk() {
    }

    /**
     * Copies only repositoryId and fileId from the input. order, chunk and id stay 0 or null until
     * set.
     */
    public Chunk(ChunkInput input, int page) {
        this.repositoryId = input.getRepositoryId();
        this.fileId = input.getFileId();
        this.page = page;
    }

    public Chunk(long id, long repositoryId, List<Float> vector) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.vector = vector;
    }

    public Chunk(long id, long repositoryId, long fileId, int page, int order) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
    }

    /**
     * No id is given, so id stays 0 until set.
     */
    public Chunk(long repositoryId, long fileId, int page, int order, String chunk, boolean chunkComplete) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.chunk = chunk;
        this.chunkComplete = chunkComplete;
    }

    public Chunk(long repositoryId, long fileId, int page, int order, String source, Long businessId,
                 String title, String url, String chunk) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.source = source;
        this.businessId = businessId;
        this.title = title;
        this.url = url;
        this.chunk = chunk;
    }

    /**
     * Delegates to the nine-argument constructor and then adds id and kdCode. Note that the
     * argument order differs: here chunk comes before kdCode, while there it comes last.
     */
    public Chunk(long id, long repositoryId, long fileId, int page, int order, String chunk, String kdCode,
                 Long businessId, String title, String url, String source) {
        this(repositoryId, fileId, page, order, source, businessId, title, url, chunk);
        this.id = id;
        this.kdCode = kdCode;
    }
}
