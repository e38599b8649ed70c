/*
 * Parameters of a web search query, usable either as a fastjson body with the annotated key names
 * or flattened by toMap into string pairs. Only Query is marked required, and only in the API
 * annotations; nothing here enforces it, and unset fields are simply skipped when flattening.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchCommonRequest implements Serializable {

    /**
     * 大模型对话中用户提出的问题 Query
     */
    @JSONField(name = "Query")
    @ApiParam(value = "大模型对话中用户提出的问题", example = "今日黄金价格", required = true)
    private String Query;

    /**
     * 返回结果数上限（不传默认返回10条）
     */
    @JSONField(name = "Cnt")
    @ApiParam(value = "返回结果数上限,10（默认）,30：最多30条", example = "10", required = false)
    private Integer Cnt;

    /**
     * 过滤结果时间,1: 1天内,2: 1周内,3: 1月内,4: 半年内,5: 1年内,6: 3年内
     */
    @JSONField(name = "Tsn")
    @ApiParam(value = "过滤结果时间,1: 1天内,2: 1周内,3: 1月内,4: 半年内,5: 1年内,6: 3年内", example = "1", required = false)
    private Integer Tsn;

    /**
     * 请求中指定搜索结果来源的站点，仅支持单个站点，示例数据：baidu.com，为空则表示进行全网搜索
     */
    @JSONField(name = "Insite")
    @ApiParam(value = "指定查询站点（仅支持单个站点，默认不填进行全网搜索）", example = "baidu.com", required = false)
    private String Insite;

    /**
     * 请求中能够定位到指定搜索结果类型,可选值如 baike（百科）, weather（天气）, calendar（日历）, medical（医疗）。指定垂类类型后，结果会根据垂类对应的Vrid进行过滤
     */
    @JSONField(name = "Category")
    @ApiParam(value = "垂类类型，可选值如 baike（百科）, weather（天气）, calendar（日历）, medical（医疗）。指定垂类类型后，结果会根据垂类对应的Vrid进行过滤", example = "baike", required = false)
    private String Category;

    /**
     * 返回结果类型,不同的vrid表示不同类型的结果卡片；支持多选，多个结果类型用逗号分隔
     */
    @JSONField(name = "Vrid")
    @ApiParam(value = "返回结果类型,不同的vrid表示不同类型的结果卡片；支持多选，多个结果类型用逗号分隔", example = "30010048", required = false)
    private String Vrid;


    public String getQuery() {
        return Query;
    }

    public void setQuery(String Query) {
        this.Query = Query;
    }

    public Integer getCnt() {
        return Cnt;
    }

    public void setCnt(Integer Cnt) {
        this.Cnt = Cnt;
    }

    public Integer getTsn() {
        return Tsn;
    }

    public void setTsn(Integer Tsn) {
        this.Tsn = Tsn;
    }

    public String getInsite() {
        return Insite;
    }

    public void setInsite(String Insite) {
        this.Insite = Insite;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

    public String getVrid() {
        return Vrid;
    }

    public void setVrid(String Vrid) {
        this.Vrid = Vrid;
    }

    /**
     * Skips null values, so an unset field adds no key and leaves any earlier entry with that key
     * untouched. The key's first letter is upper-cased and each underscore becomes a dot, so
     * prefix req_ with Query gives Req.Query. A non-null value is stored through String.valueOf
     * and replaces any existing entry.
     */
    protected <V> void setParamSimple(HashMap<String, String> map, String key, V value) {
        if (value != null) {
            // Only the first character of the whole key is upper-cased, which is the prefix's
            // first letter whenever a prefix is given.
            key = key.substring(0, 1).toUpperCase() + key.substring(1);
            key = key.replace("_", ".");
            map.put(key, String.valueOf(value));
        }
    }

    /**
     * Writes up to six entries; with an empty prefix and Cnt 30 the map gets Cnt=30, while a null
     * Cnt adds nothing. A null prefix becomes the text null, giving keys such as NullQuery.
     */
    public void toMap(HashMap<String, String> map, String prefix) {
        setParamSimple(map, prefix + "Query", this.Query);
        setParamSimple(map, prefix + "Cnt", this.Cnt);
        setParamSimple(map, prefix + "Tsn", this.Tsn);
        setParamSimple(map, prefix + "Insite", this.Insite);
        setParamSimple(map, prefix + "Category", this.Category);
        setParamSimple(map, prefix + "Vrid", this.Vrid);
    }
}
