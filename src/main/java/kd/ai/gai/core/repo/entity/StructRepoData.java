/*
 * A serializable bean for one table-repository row: an id, its repository, a status string and a
 * map of field values, with no checks in any accessor.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * One data row of a table repository.
 */
public class StructRepoData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id is a primitive long, so an unset id reads as 0, while the boxed repoId reads as null.
     */
    private long id;
    private Long repoId;
    private String dataStatus;
    /** Values keyed by data field name (datafieldNN). */
    private Map<String, Object> data;

    public StructRepoData() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
