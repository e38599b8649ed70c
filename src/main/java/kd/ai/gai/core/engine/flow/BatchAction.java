/*
 * Action base with a single or batch mode, a parallel limit and a batch size limit, and extra
 * parameter groups for batch input, batch output and inner parameters. Whatever the mode, the
 * inherited input and output lists have the batch group's definitions taken out, so callers see
 * them only through the batch getters. The derived getters are kept out of serialization.
 */
package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

public abstract class BatchAction extends Action{
    /**
     * Group keys passed to getParamByGroup to fetch batch definitions; outputList is a public
     * parameter name constant.
     */
    public final static String BATCH_INPUT_GROUP = "BATCH_INPUT_GROUP";

    public final static String BATCH_OUTPUT_GROUP = "BATCH_OUTPUT_GROUP";

    public final static String BATCH_INNER_GROUP = "BATCH_INNER_GROUP";

    public final static String BATCH_PARAM_OUTPUT_LIST = "outputList";

    /**
     * 并行限制数
     */
    private int parallelLimit = Constant.ENGINE.DEFAULT_PARALLEL_LIMIT;

    /**
     * 批量限制数
     */
    private int batchLimit = 100;

    /**
     * 模式
     */
    private String mode = Mode.Single.name();

    /**
     * Mode is stored as the constant's name text; isEnableBatch compares case-sensitively, so only
     * exactly "Batch" enables batching, and a null mode makes isEnableBatch throw.
     */
    public enum Mode{
        Single,
        Batch;
    }

    public int getParallelLimit() {
        return parallelLimit;
    }

    public void setParallelLimit(int parallelLimit) {
        this.parallelLimit = parallelLimit;
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchInputParams() {
        return getParamByGroup(BATCH_INPUT_GROUP);
    }

    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getBatchOutputParams() {
        return getParamByGroup(BATCH_OUTPUT_GROUP);
    }


    @Override
    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getInputParams() {
        // removeAll edits the list returned by super in place and matches by ParamDefinition
        // equality: super gives [a,b,c] with b in the batch group, so the result is [a,c].
        List<ParamDefinition> inputParams = super.getInputParams();
        List<ParamDefinition> batchInputParams = this.getBatchInputParams();
        inputParams.removeAll(batchInputParams);
        return inputParams;
    }

    /**
     * {super#getOutputParams} 返回时已包含 {getBatchOutputParams} 置换了引用的批量产出参数
     */
    @Override
    @Transient
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams() {
        // Same filtering as for inputs: any output definition also found in the batch output group
        // is dropped from the returned list.
        List<ParamDefinition> outputParams = super.getOutputParams();
        List<ParamDefinition> batchOutputParams = this.getBatchOutputParams();
        outputParams.removeAll(batchOutputParams);
        return outputParams;
    }


    @Transient
    @JSONField(serialize = false)
    public boolean isEnableBatch() {
        return mode.equals(Mode.Batch.name());
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
