/*
 * Settings holder for an action node carrying input and output variable lists plus metadata, bill
 * id and filter texts. It adds no behaviour to Action, its fields are null until set, and these
 * lists are separate from the parameter map inherited from Action.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 查单据
 */
public class BillQueryAction extends Action {

    private List<Var> varList;
    private List<Var> outputVarList;

    private String metaData;
    private String billId;
    private String filter;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
