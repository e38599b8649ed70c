/*
 * Request payload that pairs one repository id with the list of group-data entries to add to it.
 * Serializable, and both fields stay unset until their setters are called.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;

public class AddRepoGroupDatasVO implements Serializable {

    private static final long serialVersionUID = 4845350000145071903L;
    private long repoId;

    private List<GaiRepoGroupData> groupDatas;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<GaiRepoGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }
}
