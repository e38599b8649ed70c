/*
 * Base of the flow's design-time action nodes, storing parameter definitions as group name →
 * (parameter name → definition), with both levels kept in insertion order. The map is built lazily
 * on the first getParams call, which also runs the legacy migration on this node, so each method
 * that reads or changes the map goes through getParams. Add, set, remove and clear each work on
 * one group. compileParamReference rewrites same-kind reference definitions in place against a
 * given flow.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

public abstract class Action extends Node implements DesignNode {

	public static final String INPUT_PARAMS = "inputParams";
	public static final String OUTPUT_PARAMS = "outputParams";

	/**
	 * 参数定义，这里使用LinkedHashMap以保证Map的参数顺序
	 */
	protected Map<String, Map<String, ParamDefinition>> params;

	protected String inputParamGroup;

	protected String outputParamGroup;

	/**
	 * 废弃属性/字段 inParamMap
	 */
	@Deprecated
	private List<VarMapper> inParamMap;

	public void setInputParamGroup(String inputParamGroup) {
		this.inputParamGroup = inputParamGroup;
	}

	public void setOutputParamGroup(String outputParamGroup) {
		this.outputParamGroup = outputParamGroup;
	}

	/**
	 * Returns the fixed INPUT_PARAMS key whatever was passed to the setter; subclasses such as End
	 * override it to use another key.
	 */
	public String getInputParamGroup() {
		return INPUT_PARAMS;
	}


	public String getOutputParamGroup() {
		return OUTPUT_PARAMS;
	}

	@Override
	public Map<String, Map<String, ParamDefinition>> getParams() {
		// The field is assigned before migrateNode runs, so if migration reaches back into
		// getParams it gets this same map and does not start migration again.
		if (params == null) {
			params = new LinkedHashMap<>();
			LegacyMigrationHelper.migrateNode(this);
		}
		return params;
	}


	/**
	 * Entries are keyed by the definition's name, so a second definition with the same name in a
	 * group replaces the first and the replaced one is returned; null is returned when the name
	 * was new.
	 */
	@Override
	public ParamDefinition addParam(String group, ParamDefinition paramDefinition) {
		if (paramDefinition == null) {
			throw new IllegalArgumentException("参数定义不能为空");
		}
		Map<String, ParamDefinition> groupParams = getParams().computeIfAbsent(group, k -> new LinkedHashMap<>());
		return groupParams.put(paramDefinition.getName(), paramDefinition);
	}

	/**
	 * A null or empty collection does nothing; a null element throws through addParam.
	 */
	@Override
	public void addParams(String group, Collection<ParamDefinition> paramDefinitions) {
		if (paramDefinitions == null || paramDefinitions.isEmpty()) {
			return;
		}
		for (ParamDefinition paramDefinition : paramDefinitions) {
			this.addParam(group, paramDefinition);
		}
	}

	/**
	 * Merges into the group rather than replacing it: entries not in the collection stay,
	 * same-named ones are overwritten, and null elements are skipped instead of rejected.
	 */
	@Override
	public void setParams(String group, Collection<ParamDefinition> paramDefinitions) {
		if (paramDefinitions == null || paramDefinitions.isEmpty()) {
			return;
		}
		Map<String, ParamDefinition> groupParams = getParams().computeIfAbsent(group, k -> new LinkedHashMap<>());
		for (ParamDefinition paramDefinition : paramDefinitions) {
			if (paramDefinition == null) {
				continue;
			}
			String paramName = paramDefinition.getName();
			groupParams.put(paramName, paramDefinition);
		}
	}

	/**
	 * An unknown group or name gives null; removing a group's last parameter also removes the
	 * group key.
	 */
	@Override
	public ParamDefinition removeParam(String group, String paramName) {
		Map<String, ParamDefinition> groupParams = getParams().get(group);
		if (groupParams == null) {
			return null;
		}
		ParamDefinition removed = groupParams.remove(paramName);
		if (groupParams.isEmpty()) {
			getParams().remove(group);
		}
		return removed;
	}

	/**
	 * Returns the removed group's values, or an empty list when the group did not exist.
	 */
	@Override
	public Collection<ParamDefinition> clearGroupParams(String group) {
		Map<String, ParamDefinition> removed = getParams().remove(group);
		return removed != null ? removed.values() : Collections.emptyList();
	}

	/**
	 * 编译Action中的参数引用
	 * 将 {LinkedHashMap<String, Map<String, ParamDefinition>>} 中相同引用对象通过 {ParamDefinition#isReference}、  {ParamDefinition#isHeterogeneousReference} 进行区分
	 */
	@Override
	public void compileParamReference(Flow flow) {
		// Only references that are not heterogeneous are replaced, with a definition built by
		// FlowConfigParamHelper from the flow and this node. entry.setValue writes into the group
		// map in place and keeps key order; it is allowed during iteration because it does not
		// change the map's structure.
		Map<String, Map<String, ParamDefinition>> originParamDefinitions = this.getParams();
		originParamDefinitions.forEach((groupKey, definitionMap) -> {
			definitionMap.entrySet().forEach(entry -> {
				ParamDefinition originParamDefinition = entry.getValue();
				if (originParamDefinition.isReference() && !originParamDefinition.isHeterogeneousReference()) {
					ParamDefinition paramDef = FlowConfigParamHelper.createReferenceParamDefinition(flow, this, originParamDefinition);
					entry.setValue(paramDef);
				}
			});
		});

	}

	@Deprecated
	public List<VarMapper> getInParamMap() {
		return inParamMap;
	}

	@Deprecated
	public void setInParamMap(List<VarMapper> inParamMap) {
		this.inParamMap = inParamMap;
	}
}
