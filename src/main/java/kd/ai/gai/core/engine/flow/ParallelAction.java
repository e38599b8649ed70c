/*
 * Describes a parallel node as a kind of batch node: the constructor puts it in batch mode, and
 * the two overrides return fixed input and output parameter group keys. The five list fields are
 * deprecated. They are only stored and handed back through plain getters and setters, with no
 * logic in this class acting on them.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * <pre>
 *     并行节点，可以看成一个循环节点，循环变量是动态不确定的多个变量，他的循环体里定义的是单个变量。
 * </pre>
 */
public class ParallelAction extends BatchAction {

    /**
     * 循环的单个变量
     */
    @Deprecated
    private List<Var> varList;

    /**
     * 批处理的循环体
     */
    @Deprecated
    private List<Var> loopVarList;

    /**
     * 批处理的参数映射
     */
    @Deprecated
    private List<VarMapper> loopParamMap;

    /**
     * 输出变量定义
     */
    @Deprecated
    private List<Var> outputVars;


    /**
     * 输出变量映射定义
     */
    @Deprecated
    private List<VarMapper> outParamMap;

    /**
     * Mode is stored as the enum constant's name string, so a new instance holds "Batch" rather
     * than the Mode value itself.
     */
    public ParallelAction() {
        // 初始化设置为批处理模式
        setMode(Mode.Batch.name());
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

    /**
     * Constant keys that do not depend on instance state: inputs go under BATCH_INPUT_GROUP and
     * outputs under BATCH_OUTPUT_GROUP.
     */
    @Override
    public String getInputParamGroup() {
        return "BATCH_INPUT_GROUP";
    }

    @Override
    public String getOutputParamGroup() {
        return "BATCH_OUTPUT_GROUP";
    }
}
