/*
 * Mutable bean of a repository file's id, name, path and status. It is filled either by the
 * four-argument constructor or by the no-argument constructor and setters.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * A file of a knowledge repository.
 */
public class GaiRepoFileData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * fileId is boxed and stays null until set.
     */
    private Long fileId;
    private String name;
    private String path;
    private String status;

    public GaiRepoFileData() {
    }

    /**
     * Assigns each argument to the field of the same name, without any checks.
     */
    public GaiRepoFileData(Long fileId, String name, String path, String status) {
        this.fileId = fileId;
        this.name = name;
        this.path = path;
        this.status = status;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
