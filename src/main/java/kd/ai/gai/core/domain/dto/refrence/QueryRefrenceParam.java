/*
 * Request for looking up which records refer to given data records. ApiParam marks formId and
 * dataIds as required and the other two fields as optional, with examples for the open API
 * description.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;

public class QueryRefrenceParam implements Serializable {


    @ApiParam(value = "数据表单编码", example = "aikm_knl_manager", required = true)
    private String formId;

    /**
     * A List keeps order and can hold a repeated id, unlike the Set used in SaveRefrenceParam.
     */
    @ApiParam(value = "数据ID列表", example = "[12245787935588245,12245787935588243]", required = true)
    private List<Long> dataIds;

    /**
     * When left null, the request names no particular referring form.
     */
    @ApiParam(value = "指定引用者的表单编码", example = "gai_agent", required = false)
    private String refrenceFormId;

    /**
     * Field names come as one comma-separated string, as the example shows, not as a list.
     */
    @ApiParam(value = "指定引用者的指定字段", example = "name,number,enable", required = false)
    private String selectFields;

    public String getRefrenceFormId() {
        return refrenceFormId;
    }

    public void setRefrenceFormId(String refrenceFormId) {
        this.refrenceFormId = refrenceFormId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }
}
