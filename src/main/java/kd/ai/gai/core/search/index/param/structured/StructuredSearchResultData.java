/*
 * Represents one search hit on structured data, keyed by an inner id of the form
 * dataId_propertyKey. The constructor splits that id into a numeric data id and a property key.
 * Equality and hashing use only the inner id, so hits on the same field from different sources or
 * with different scores count as one in a set.
 */
package kd.ai.gai.core.search.index.param.structured;

import kd.ai.gai.core.enuz.repo.SearchDataSource;
import kd.bos.util.StringUtils;

public class StructuredSearchResultData {

	/**
	 * dataid_key
	 */
	private String innerId;

	/**
	 * 结构化数据id
	 */
	private Long dataId;

	/**
	 * 结构化数据key
	 */
	private String propertyKey;

	/**
	 * 数据来源
	 */
	private SearchDataSource dataSource;

	/**
	 * 相似度
	 */
	private float score;

	/**
	 * An empty or null id is rejected with a RuntimeException. Example: "42_name_cn" gives dataId
	 * 42 and propertyKey "name_cn". An id with no underscore throws ArrayIndexOutOfBoundsException
	 * at datas[1], and a non-numeric prefix throws NumberFormatException from parseLong.
	 */
	public StructuredSearchResultData(String innerId, SearchDataSource dataSource, float score) {
		if (StringUtils.isEmpty(innerId)) {
			throw new RuntimeException("innerId data is not null");

		}
		// 只按第一个下划线拆分，字段key自身可能含下划线
		String[] datas = innerId.split("_", 2);
		this.dataId = Long.parseLong(datas[0]);
		this.propertyKey = datas[1];
		this.innerId = innerId;
		this.dataSource = dataSource;
		this.score = score;
	}

	public String getInnerId() {
		return innerId;
	}

	public Long getDataId() {
		return dataId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public float getScore() {
		return score;
	}

	public SearchDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof StructuredSearchResultData))
			return false;

		StructuredSearchResultData that = (StructuredSearchResultData) o;

		return getInnerId() != null ? getInnerId().equals(that.getInnerId()) : that.getInnerId() == null;
	}

	@Override
	public int hashCode() {
		return getInnerId() != null ? getInnerId().hashCode() : 0;
	}

	@Override
	public String toString() {
		return "{"
				+ "innerId:'" + innerId + '\''
				+ ", dataId:" + dataId
				+ ", propertyKey:'" + propertyKey + '\''
				+ ", dataSource:" + dataSource
				+ ", score:" + score
				+ '}';
	}
}
