/*
 * Holds one link between a record of a base form and a record of the form that refers to it, as
 * two form-id and record-id pairs. Both ids are primitive long, so an unset id reads as 0 and
 * never as null.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.io.Serializable;

public class RefrenceRelation implements Serializable {

    // 基础表单ID
    private String formId;
    // 基础表单的数据ID
    private long dataId;
    // 引用表单ID
    private String refrenceFormId;
    // 引用表单ID关联的值
    private long refrenceId;

    /**
     * This is the only constructor, so every instance starts with all four values given. Nothing
     * checks them, and the setters can change them later.
     */
    public RefrenceRelation(String formId, long dataId, String refrenceFormId, long refrenceId) {
        this.formId = formId;
        this.dataId = dataId;
        this.refrenceFormId = refrenceFormId;
        this.refrenceId = refrenceId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getRefrenceFormId() {
        return refrenceFormId;
    }

    public void setRefrenceFormId(String refrenceFormId) {
        this.refrenceFormId = refrenceFormId;
    }

    public long getRefrenceId() {
        return refrenceId;
    }

    public void setRefrenceId(long refrenceId) {
        this.refrenceId = refrenceId;
    }
}
