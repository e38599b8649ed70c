/*
 * Describes a loop action. Its one piece of behavior reports LOOP_VAR_GROUP as the input parameter
 * group; the rest are group-name constants and deprecated variable and mapping lists with plain
 * accessors.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class LoopAction extends Action {

	// 循环体入参的顶层分组，主要为了区分非循环体节点内部使用的节点的结构
	public static final String LOOP_ARR_GROUP = "LOOP_ARR_GROUP";
	/**
	 * Each of the three group names is a constant whose value equals its own name.
	 */
	public static final String LOOP_VAR_GROUP = "LOOP_VAR_GROUP";
	public static final String LOOP_ARR_INNER_GROUP = "LOOP_ARR_INNER_GROUP";



	/**
	 * 循环变量，用于枚举循环结构。这些参数不参与实际的参数映射
	 */
	@Deprecated
	private List<Var> varList;
	@Deprecated
	private List<Var> loopVarList;

	/**
	 * 从外部输入到各个循环体参数的映射关系
	 */
	@Deprecated
	private List<VarMapper> loopParamMap;

	/**
	 * 循环结束节点需要输出的参数
	 */
	@Deprecated
	private List<Var> outputVars;
	/**
	 * 获取从【循环体】输出到【循环结束】节点的参数映射关系
	 */
	@Deprecated
	private List<VarMapper> outParamMap;



	/**
	 * Callers that ask any Action for its input group get this constant for a loop.
	 */
	@Override
	public String getInputParamGroup() {
		// 实际入参的分组是LOOP_VAR_GROUP
		return LOOP_VAR_GROUP;
	}

	public List<Var> getVarList() {
		return varList;
	}

	public void setVarList(List<Var> varList) {
		this.varList = varList;
	}

	public List<Var> getLoopVarList() {
		return loopVarList;
	}

	public void setLoopVarList(List<Var> loopVarList) {
		this.loopVarList = loopVarList;
	}

	public List<VarMapper> getLoopParamMap() {
		return loopParamMap;
	}

	public void setLoopParamMap(List<VarMapper> loopParamMap) {
		this.loopParamMap = loopParamMap;
	}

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
