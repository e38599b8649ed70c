/*
 * A serializable carrier for one exported chunk. It has a no-arg constructor with setters for
 * filling it field by field, and an all-arguments constructor for building a row in one call.
 * Every field is boxed or a String, so any of them may be null, and no accessor checks or converts
 * its value.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * One chunk row of a document repository as exported to, and imported from, a JSON line.
 */
public class FileRepoChunkExportData implements Serializable {
    /**
     * Because the serialVersionUID is explicit, adding or removing a field does not by itself make
     * data serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * chunkId, fileId and repoId are separate boxed ids; the class does not check that the chunk
     * belongs to that file or repository.
     */
    private Long chunkId;
    private Long fileId;
    private Long repoId;
    private Integer pageId;
    private Integer order;
    private String content;
    private String title;
    private String url;
    private String source;
    /**
     * businessid is spelled in lowercase, so its accessors are getBusinessid and setBusinessid,
     * and a bean-based mapper sees the property businessid.
     */
    private Long businessid;
    private String status;
    /** Character count of the chunk. */
    private Long strigtotal;
    private String codeContent;

    public FileRepoChunkExportData() {
    }

    /**
     * Thirteen positional arguments in field order: pageId and order are both Integer, and several
     * Long and String arguments sit next to each other, so swapping two of them still compiles.
     */
    public FileRepoChunkExportData(Long chunkId, Long fileId, Long repoId, Integer pageId, Integer order, String content, String title, String url, String source, Long businessid, String status, Long strigtotal, String codeContent) {
        this.chunkId = chunkId;
        this.fileId = fileId;
        this.repoId = repoId;
        this.pageId = pageId;
        this.order = order;
        this.content = content;
        this.title = title;
        this.url = url;
        this.source = source;
        this.businessid = businessid;
        this.status = status;
        this.strigtotal = strigtotal;
        this.codeContent = codeContent;
    }

    public Long getChunkId() {
        return chunkId;
    }

    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Integer getPageId() {
        return pageId;
    }

    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getBusinessid() {
        return businessid;
    }

    public void setBusinessid(Long businessid) {
        this.businessid = businessid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getStrigtotal() {
        return strigtotal;
    }

    public void setStrigtotal(Long strigtotal) {
        this.strigtotal = strigtotal;
    }

    public String getCodeContent() {
        return codeContent;
    }

    public void setCodeContent(String codeContent) {
        this.codeContent = codeContent;
    }
}
