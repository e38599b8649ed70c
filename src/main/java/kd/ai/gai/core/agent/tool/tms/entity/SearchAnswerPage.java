/*
 * One search result as carried in the Pages array of SearchCommonResponse, mapped by fastjson to
 * the keys Vrid, Display and Extra, with ApiParam annotations describing the fields for the open
 * API. All three fields are kept as raw strings, so any structure inside Display or Extra is left
 * for the caller to parse.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchAnswerPage implements Serializable {
    /**
     * 结果类型标识
     */
    @JSONField(name = "Vrid")
    @ApiParam(value = "结果类型标识", example = "30010048", required = false)
    private String Vrid;

    /**
     * 基础结果信息
     */
    @JSONField(name = "Display")
    @ApiParam(value = "基础结果信息", example = "", required = false)
    private String Display;

    /**
     * vrid特异信息
     */
    @ApiParam(value = "vrid特异信息", example = "", required = false)
    @JSONField(name = "Extra")
    private String Extra;


    public String getVrid() {
        return Vrid;
    }

    public void setVrid(String Vrid) {
        this.Vrid = Vrid;
    }

    public String getDisplay() {
        return Display;
    }

    public void setDisplay(String Display) {
        this.Display = Display;
    }

    public String getExtra() {
        return Extra;
    }

    public void setExtra(String Extra) {
        this.Extra = Extra;
    }
}
