/*
 * Summarizes one knowledge repository: its id, number and name, plus its group-data entries.
 * Serializable. The three-argument constructor leaves groupDatas null until setGroupDatas is
 * called.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;

public class RepoDataInfo implements Serializable {

    private static final long serialVersionUID = 312809624940862393L;
    private long repoId;

    private String repoNumber;

    private String repoName;

    /**
     * Null unless set, so callers must check it before iterating.
     */
    private List<GaiRepoGroupData> groupDatas;

    public RepoDataInfo() {
    }

    public RepoDataInfo(long repoId, String repoNumber, String repoName) {
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.repoName = repoName;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public List<GaiRepoGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<GaiRepoGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }
}
