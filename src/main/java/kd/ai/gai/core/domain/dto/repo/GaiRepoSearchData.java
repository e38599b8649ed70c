/*
 * Mutable bean for one hit. The constructor takes the chunk's identity and position; the file
 * facts, source, title, URL and similarity are filled afterwards through setters. Every field has
 * a plain getter and setter. The JSON written from them carries the keys that
 * CustomGaiRepoSearchData reads back, except businessId, similarity and needCached, for which that
 * class has no field.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * One retrieval hit. Its JSON is a flow output that is read back as CustomGaiRepoSearchData;
 * needCached (true) marks it for the citation cache of the reply node.
 */
public class GaiRepoSearchData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * chunkId and repoId are primitive longs and can never be null, unlike the boxed chunkId of
     * CustomGaiRepoSearchData.
     */
    private long chunkId;
    private long repoId;
    /**
     * businessId is boxed and may be null.
     */
    private Long businessId;
    private String chunk;
    private int pageNum;
    private int order;
    private Long fileId;
    private String fileName;
    private String filePath;
    private String fileType;
    private Long fileSize;
    private String source;
    private String title;
    private String url;
    /**
     * similarity is boxed and stays null until a setter fills it, so a hit without a score can be
     * told apart from one scoring 0.
     */
    private Float similarity;
    /**
     * Starts true for every new hit, so leaving a hit out takes an explicit setNeedCached(false).
     */
    private boolean needCached = true;

    /**
     * The only constructor, so an instance cannot be built empty. The repositoryId parameter is
     * stored in repoId, and fileId, fileName and the other file fields stay null until set.
     */
    public GaiRepoSearchData(long chunkId, long repositoryId, Long businessId, String chunk, int pageNum,
                             int order) {
        this.chunkId = chunkId;
        this.repoId = repositoryId;
        this.businessId = businessId;
        this.chunk = chunk;
        this.pageNum = pageNum;
        this.order = order;
    }

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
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

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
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

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    /**
     * Named isNeedCached, so under JavaBeans naming the property is needCached.
     */
    public boolean isNeedCached() {
        return needCached;
    }

    public void setNeedCached(boolean needCached) {
        this.needCached = needCached;
    }
}
