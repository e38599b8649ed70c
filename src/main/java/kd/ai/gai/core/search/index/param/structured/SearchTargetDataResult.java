/*
 * Pairs a matched field's display name and score with the whole row it was found in. It is a plain
 * bean, filled either by the three-argument constructor or by the setters.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.util.Map;

/**
 * A field hit of a structured repository search with its score and whole row.
 */
public class SearchTargetDataResult {
    /** Display name of the matched field. */
    private String fieldName;
    /**
     * Boxed, so a hit without a score stays null.
     */
    private Float score;
    /**
     * The whole row as a map. The constructor and the setter keep the caller's map itself, not a
     * copy.
     */
    private Map<String, Object> rowData;

    public SearchTargetDataResult() {
    }

    public SearchTargetDataResult(String fieldName, Float score, Map<String, Object> rowData) {
        this.fieldName = fieldName;
        this.score = score;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Float getScore() {
        return score;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }
}
