/*
 * Serializable pair of an embedding model's number and name with plain accessors. The no-argument
 * constructor leaves both fields null for filling through setters; the two-argument constructor
 * fills both at once.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * An embedding model a repository can index with.
 */
public class GaiEmbeddingData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public GaiEmbeddingData() {
    }

    public GaiEmbeddingData(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
