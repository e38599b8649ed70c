/*
 * Options nested under Config in ComplexDocExtractRequest; its one Boolean serializes as
 * EnableInsetImage and stays null when unset.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class ReconstructDocumentConfig {
    @JSONField(name = "EnableInsetImage")
    private Boolean EnableInsetImage;

    public Boolean getEnableInsetImage() {
        return EnableInsetImage;
    }

    public void setEnableInsetImage(Boolean enableInsetImage) {
        EnableInsetImage = enableInsetImage;
    }
}
