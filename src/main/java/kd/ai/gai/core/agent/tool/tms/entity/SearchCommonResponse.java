/*
 * Result of a web search call as mapped by fastjson: the echoed query, the request ID and the
 * Pages array of SearchAnswerPage entries, one per result. Pages stays null when the response has
 * no Pages key, so check it before iterating.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class SearchCommonResponse implements Serializable {

    /**
     * 大模型对话中用户提出的问题 Query
     */
    @JSONField(name = "Query")
    @ApiParam(value = "大模型对话中用户提出的问题", example = "今日黄金价格", required = false)
    private String Query;

    /**
     * 查询结果的列表，每一条为一个独立的搜索结果，以 vrid 作为区分
     */
    @JSONField(name = "Pages")
    @ApiParam(value = "查询结果列表", example = "", required = false)
    private SearchAnswerPage[] Pages;

    /**
     * 本次调用的唯一请求 ID
     */
    @JSONField(name = "RequestId")
    @ApiParam(value = "唯一请求 ID", example = "bcf9a45f-1b74-4b6d-bb35-05315658bedd", required = false)
    private String RequestId;


    public String getQuery() {
        return Query;
    }

    public void setQuery(String Query) {
        this.Query = Query;
    }

    public SearchAnswerPage[] getPages() {
        return Pages;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getPages.
     */
    public void setPages(SearchAnswerPage[] Pages) {
        this.Pages = Pages;
    }

    public String getRequestId() {
        return RequestId;
    }

    public void setRequestId(String RequestId) {
        this.RequestId = RequestId;
    }

}
