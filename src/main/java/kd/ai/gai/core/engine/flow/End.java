/*
 * Action node that overrides both group getters to return the same key, "DEFAULT_GROUP", instead
 * of the base class's separate inputParams and outputParams keys. It also keeps two deprecated
 * fields, output variables and output mappings, with plain accessors that are not themselves
 * marked deprecated.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class End extends Action {


	@Override
	public String getInputParamGroup() {
		return "DEFAULT_GROUP";
	}

	@Override
	public String getOutputParamGroup() {
		return "DEFAULT_GROUP";
	}



	/**
	 * 以下属性已废弃
	 */

	/**
	 * 废弃属性 {outputVars}
	 */
	@Deprecated
	private List<Var> outputVars;

	/**
	 * 废弃属性 {outParamMap}
	 */
	@Deprecated
	private List<VarMapper> outParamMap;

	public List<Var> getOutputVars() {
		return outputVars;
	}

	public void setOutputVars(List<Var> outputVars) {
		this.outputVars = outputVars;
	}

	public List<VarMapper> getOutParamMap() {
		return outParamMap;
	}

	public void setOutParamMap(List<VarMapper> outParamMap) {
		this.outParamMap = outParamMap;
	}
}
