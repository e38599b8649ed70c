/*
 * Holds one piece of model output: the answer text, the separate reasoning text in think, any
 * search results, and a stream sequence number that stays 0 until it is set.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;

public class ModelResult {

    private String content;

    private String think;

    private List<LLMSearchInfo> searchInfoList;

    private int StreamNo;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<LLMSearchInfo> getSearchInfoList() {
        return searchInfoList;
    }

    public void setSearchInfoList(List<LLMSearchInfo> searchInfoList) {
        this.searchInfoList = searchInfoList;
    }

    public int getStreamNo() {
        return StreamNo;
    }

    public void setStreamNo(int streamNo) {
        // The parameter is streamNo and the field is StreamNo, so this unqualified name refers to
        // the field.
        StreamNo = streamNo;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }
}
