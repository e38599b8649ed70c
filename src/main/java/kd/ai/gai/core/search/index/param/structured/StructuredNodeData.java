/*
 * Bundles one node of structured data with its context: the node itself as a key-value map, its
 * ancestor nodes as a list of maps, and its child-node index entries as another list of maps. The
 * constructor and setters store the references as given, with no copying or checks, so null or
 * empty values pass through unchanged.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.util.List;
import java.util.Map;

public class StructuredNodeData {

	/**
	 * 目标节点
	 */
	private Map<String,Object> target;

	/**
	 * 目标节点父路径
	 */
	private List<Map<String,Object>> fatherPath;

	/**
	 * 子节点索引
	 */
	private List<Map<String,Object>> sonIndex;

	public StructuredNodeData() {

	}

	public StructuredNodeData(Map<String,Object> target, List<Map<String,Object>> fatherPath, List<Map<String,Object>> sonIndex) {
		this.target = target;
		this.fatherPath= fatherPath;
		this.sonIndex = sonIndex;
	}

	public Map<String,Object> getTarget() {
		return target;
	}

	public void setTarget(Map<String,Object> target) {
		this.target = target;
	}

	public List<Map<String,Object>> getFatherPath() {
		return fatherPath;
	}

	public void setFatherPath(List<Map<String,Object>> fatherPath) {
		this.fatherPath = fatherPath;
	}

	public List<Map<String,Object>> getSonIndex() {
		return sonIndex;
	}

	public void setSonIndex(List<Map<String,Object>> sonIndex) {
		this.sonIndex = sonIndex;
	}
}
