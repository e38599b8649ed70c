// Stand-in of the host platform API (kd.bos): shows the list of a bill (bill form id, list filter, lookup mode).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }
}
