/*
 * Groups several data ids of one form that all refer to the same single record of a referring
 * form. It is the one-to-many counterpart of RefrenceRelation's single pair.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.util.Set;

public class SaveRefrenceParam {
    private String formId;
    /**
     * A Set stores a repeated id only once. The constructor keeps the caller's set itself, so
     * later changes to that set show here.
     */
    private Set<Long> dataIds;
    private String refrenceFormId;
    /**
     * A primitive long means an unset referring id reads as 0, not null.
     */
    private long refrenceId;

    public SaveRefrenceParam(String formId, Set<Long> dataIds, String refrenceFormId, long refrenceId) {
        this.formId = formId;
        this.dataIds = dataIds;
        this.refrenceFormId = refrenceFormId;
        this.refrenceId = refrenceId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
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
