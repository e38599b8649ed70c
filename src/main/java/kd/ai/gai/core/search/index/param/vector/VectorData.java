/*
 * One vector record: a structured data id, a field key, the field name and the field name's
 * embedding. The record id joins the data id and the key with an underscore, the same form that
 * StructuredSearchResultData splits on its first underscore.
 */
package kd.ai.gai.core.search.index.param.vector;

import java.util.List;

/**
 * vector 数据
 */
public class VectorData {

	/**
	 * dataid_propertyKey
	 */
	private String id;

	/**
	 * 结构化数据id
	 */
	private Long dataId;

	/**
	 * 字段key
	 */
	private String propertyKey;

	/**
	 * 字段名称
	 */
	private String propertyName;

	/**
	 * 字段名称向量化数据
	 */
	private List<Float> propertyVector;

	public VectorData(Long dataId, String propertyKey, String propertyName, List<Float> propertyVector) {
		if (dataId == null) {
			throw new RuntimeException("dataId is not null");
		}
		if (propertyKey == null) {
			throw new RuntimeException("propertyKey is not null");
		}
		// Example: dataId 42 and key "name" give id "42_name". The id, dataId and key have no
		// setters, while the name and the vector can still be set.
		this.id = String.format("%s_%s", dataId, propertyKey);
		this.dataId = dataId;
		this.propertyKey = propertyKey;
		this.propertyName = propertyName;
		this.propertyVector = propertyVector;
	}

	public String getId() {
		return id;
	}

	public Long getDataId() {
		return dataId;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public List<Float> getPropertyVector() {
		return propertyVector;
	}

	public void setPropertyVector(List<Float> propertyVector) {
		this.propertyVector = propertyVector;
	}

}
