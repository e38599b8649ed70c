/*
 * Holds a list of knowledge data numbers. The list is stored and returned by reference, so changes
 * on either side show through, and it stays null unless set.
 */
package kd.ai.gai.core.search.dto;

import java.util.List;

public class BatchAddKnowResDTO {
    // 知识编码集合
    private List<String> knowDataNumber;

    public BatchAddKnowResDTO() {
    }

    public BatchAddKnowResDTO(List<String> knowDataNumber) {
        this.knowDataNumber = knowDataNumber;
    }

    public List<String> getKnowDataNumber() {
        return knowDataNumber;
    }

    public void setKnowDataNumber(List<String> knowDataNumber) {
        this.knowDataNumber = knowDataNumber;
    }

    @Override
    public String toString() {
        return "BatchAddKnowResDTO{" +
                "knowDataNumber=" + knowDataNumber +
                '}';
    }
}
