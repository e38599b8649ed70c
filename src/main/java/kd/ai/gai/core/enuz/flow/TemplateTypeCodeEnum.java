/*
 * Maps a template type code to the form id and related form id used for that kind of template.
 * getEnumByCode searches by substring and returns null when nothing matches.
 */
package kd.ai.gai.core.enuz.flow;

public enum TemplateTypeCodeEnum {
    /**
     * The code field lists two codes, separated by a comma. It is matched by substring rather than
     * by splitting on the comma.
     */
    OCR_TEMPLATE("preset,custom","cvp_template","cvp_plan"),
    IE_PLAN("ie","cvp_ie_mouldplan","cvp_ie_relateconfig");
    private String code;
    private String formid;
    private String relateFormid;

    TemplateTypeCodeEnum(String code, String formid, String relateFormid) {
        this.code = code;
        this.formid = formid;
        this.relateFormid = relateFormid;
    }

    public String getCode() {
        return code;
    }

    public String getFormid() {
        return formid;
    }

    public String getRelateFormid() {
        return relateFormid;
    }

    /**
     * Uses String.contains, so the argument only needs to appear somewhere in a constant's code.
     * "custom" and "set" both give OCR_TEMPLATE, "ie" gives IE_PLAN, and the first constant in
     * declaration order wins. A null code throws NullPointerException.
     */
    public static TemplateTypeCodeEnum getEnumByCode(String code){
        for(TemplateTypeCodeEnum templateTypeCodeEnum : TemplateTypeCodeEnum.values()){
            if(templateTypeCodeEnum.getCode().contains(code)){
                return templateTypeCodeEnum;
            }
        }
        return null;
    }
}
