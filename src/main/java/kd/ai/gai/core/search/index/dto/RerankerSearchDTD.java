/*
 * Mutable holder pairing a list of metadata maps with a map of float scores keyed by string, with
 * no logic of its own.
 */
package kd.ai.gai.core.search.index.dto;

import java.util.List;
import java.util.Map;

public class RerankerSearchDTD {

    private List<Map<String, Object>> metaDatas;
    private Map<String, Float> dataScore;

    /**
     * Leaves both fields null until the setters are called.
     */
    public RerankerSearchDTD() {
    }

    /**
     * Both arguments are stored by reference, so later changes to the caller's list or map show
     * through the getters.
     */
    public RerankerSearchDTD(List<Map<String, Object>> metaDatas, Map<String, Float> dataScore) {
        this.metaDatas = metaDatas;
        this.dataScore = dataScore;
    }

    public List<Map<String, Object>> getMetaDatas() {
        return metaDatas;
    }

    public void setMetaDatas(List<Map<String, Object>> metaDatas) {
        this.metaDatas = metaDatas;
    }

    public Map<String, Float> getDataScore() {
        return dataScore;
    }

    public void setDataScore(Map<String, Float> dataScore) {
        this.dataScore = dataScore;
    }
}
