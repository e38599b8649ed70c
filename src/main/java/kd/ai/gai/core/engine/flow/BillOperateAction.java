/*
 * Settings holder for an action node: a bill key text, an operation key text, and input and output
 * variable lists, each with a plain getter and setter and no checks, so unset values stay null and
 * the caller's lists are stored by reference.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 单据操作
 */
public class BillOperateAction extends Action {

    private String bizBill;

    private String bizOperate;

    private List<Var> inputVarList; // 输入项

    private List<Var> outputVarList; // 输出项

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
