/*
 * A request bean naming a repository and a page window, with plain accessors and no checks, so a
 * null or non-positive startNum or pageSize is passed on as it is.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * Paging request for a repository's chunk data export.
 */
public class FileRepoExportChunkDataParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long repoId;
    /** 1-based number of the first row. */
    private Long startNum;
    /**
     * pageSize is boxed like the other fields, so an unset value is null rather than 0.
     */
    private Long pageSize;

    public FileRepoExportChunkDataParam() {
    }

    public FileRepoExportChunkDataParam(Long repoId, Long startNum, Long pageSize) {
        this.repoId = repoId;
        this.startNum = startNum;
        this.pageSize = pageSize;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getStartNum() {
        return startNum;
    }

    public void setStartNum(Long startNum) {
        this.startNum = startNum;
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }
}
