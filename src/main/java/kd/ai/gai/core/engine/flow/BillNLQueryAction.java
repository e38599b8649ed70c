/*
 * Settings holder for an action node with no behaviour of its own: a query entity configuration,
 * input, output and filter variable lists, and metadata, bill id and filter texts, each exposed
 * through a plain getter and setter. All fields start null and nothing here checks or links them;
 * any use of them happens elsewhere.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 自然语言查单据
 */
public class BillNLQueryAction extends Action {

    private QueryEntityConfig queryENtityConfig;
    private List<Var> varList;
    private List<Var> outputVarList;
    private List<Var> filterList;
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

    /**
     * The accessor pair keeps the field's mixed-case spelling; renaming it changes the bean
     * property name that serializers match on.
     */
    public QueryEntityConfig getQueryENtityConfig() {
        return queryENtityConfig;
    }

    public void setQueryENtityConfig(QueryEntityConfig queryENtityConfig) {
        this.queryENtityConfig = queryENtityConfig;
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

    public List<Var> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<Var> filterList) {
        this.filterList = filterList;
    }


}
