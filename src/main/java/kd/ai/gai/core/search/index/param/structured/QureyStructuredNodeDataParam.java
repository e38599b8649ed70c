/*
 * Holds a repository schema id and a list of data ids in a mutable object. The two-argument
 * constructor stores the caller's list reference without copying, so later edits to that list show
 * through getDataIds.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.util.List;

public class QureyStructuredNodeDataParam {

	/**
	 * 结构化数据仓库标识
	 */
	private Long repoSchemaId;

	/**
	 * 结构化数据id
	 */
	private List<Long> dataIds;

	public QureyStructuredNodeDataParam() {

	}

	public QureyStructuredNodeDataParam(Long repoSchemaId, List<Long> dataIds) {
		this.repoSchemaId = repoSchemaId;
		this.dataIds = dataIds;
	}

	public Long getRepoSchemaId() {
		return repoSchemaId;
	}

	public void setRepoSchemaId(Long repoSchemaId) {
		this.repoSchemaId = repoSchemaId;
	}

	public List<Long> getDataIds() {
		return dataIds;
	}

	public void setDataIds(List<Long> dataIds) {
		this.dataIds = dataIds;
	}

}
