/*
 * Serializable holder for a repo id plus a start number and page size, filled either through the
 * three-argument constructor or through the no-argument constructor followed by setters.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

public class FileRepoExportVectorDataParam implements Serializable {
    private static final long serialVersionUID = 6304426684335411188L;
    private Long repoId;
    private Long startNum;
    private Long pageSize;

    public FileRepoExportVectorDataParam() {
    }

    /**
     * All three values are boxed Long, so any of them may be null; the no-argument constructor
     * leaves every one null.
     */
    public FileRepoExportVectorDataParam(Long repoId, Long startNum, Long pageSize) {
        this.repoId = repoId;
        this.startNum = startNum;
        this.pageSize = pageSize;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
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
