/*
 * Describes one field of a repository full-text index: its name, its ESDataType and the
 * ESTokenizerType used to split its text.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;

public class RepoFulltextIndex implements Serializable {
    private static final long serialVersionUID = 2907347025562742294L;

    private String name;
    private ESDataType dataType;
    private ESTokenizerType tokenizerType;

    /**
     * This is the only constructor, so each index field is built with all three values. Null is
     * accepted for any of them, since nothing checks.
     */
    public RepoFulltextIndex(String name, ESDataType dataType, ESTokenizerType tokenizerType) {
        this.name = name;
        this.dataType = dataType;
        this.tokenizerType = tokenizerType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ESDataType getDataType() {
        return dataType;
    }

    public void setDataType(ESDataType dataType) {
        this.dataType = dataType;
    }

    public ESTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(ESTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
    }
}
