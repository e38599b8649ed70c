/*
 * A generic serializable page wrapper: T is the type of the page's payload, and the three Long
 * fields place that page within the whole result.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * One page of an export query with the paging values.
 */
public class QueryDataResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long totalNum;
    /** 0-based offset of the page. */
    private Long startNum;
    private Long pageSize;
    /**
     * data is typed T, so Java serialization of this object fails with NotSerializableException
     * unless the runtime value is itself serializable.
     */
    private T data;

    public QueryDataResult() {
    }

    public Long getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(Long totalNum) {
        this.totalNum = totalNum;
    }

    public Long getStartNum() {
        return startNum;
    }

    public void setStartNum(Long startNum) {
        this.startNum = startNum;
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
