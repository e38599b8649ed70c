/*
 * Bundles the rows of one structured repository search, each row a map, with the repository type
 * they came from.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows found by a structured repository search; the no-arg form is the empty result.
 */
public class StructuredRowData {
    /** Repository type (table or level). */
    private String type;
    /**
     * Starts as an empty list, so a no-arg result can be iterated without a null check. The
     * two-argument constructor and setDataList replace it with whatever they receive, null
     * included.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>(0);

    public StructuredRowData() {
    }

    public StructuredRowData(String type, List<Map<String, Object>> dataList) {
        this.type = type;
        this.dataList = dataList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }
}
