/*
 * Mutable bean with a no-argument constructor and a getter and setter for every field, so a JSON
 * mapper can rebuild a hit field by field. Unlike GaiRepoSearchData, it has no field for
 * businessId, similarity or needCached, so reading JSON into this class keeps none of those
 * values.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * A retrieval hit parsed back from the JSON of GaiRepoSearchData (the cached node output).
 */
public class CustomGaiRepoSearchData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * chunkId is a boxed Long here, while GaiRepoSearchData holds a primitive long. JSON without a
     * chunkId key therefore leaves null here instead of 0.
     */
    private Long chunkId;
    /**
     * repoId stays primitive, so a missing value becomes 0.
     */
    private long repoId;
    private Long fileId;
    /**
     * pageNum and order are primitive ints and read as 0 when absent.
     */
    private int pageNum;
    private int order;
    private String chunk;
    private String fileName;
    private String filePath;
    private String fileType;
    /**
     * fileSize is boxed, so a missing size stays null.
     */
    private Long fileSize;
    private String source;
    private String title;
    private String url;

    public CustomGaiRepoSearchData() {
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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
}
