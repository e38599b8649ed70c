/*
 * Mutable bean of one group's id, name and status. It is built either by the three-argument
 * constructor or by the no-argument constructor and setters.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * A data group of a database-type knowledge repository.
 */
public class GaiRepoGroupData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * groupId is boxed, so an instance from the no-argument constructor returns null here until
     * set.
     */
    private Long groupId;
    private String groupName;
    private String status;

    public GaiRepoGroupData() {
    }

    /**
     * Stores the three arguments as given.
     */
    public GaiRepoGroupData(Long groupId, String groupName, String status) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.status = status;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
