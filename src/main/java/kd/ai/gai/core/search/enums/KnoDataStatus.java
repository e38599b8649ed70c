/*
 * Lists the two outcomes of knowledge data processing. getValue gives the lowercase text,
 * "success" or "failed".
 */
package kd.ai.gai.core.search.enums;

/**
 * Processing status of knowledge data (the datastatus field, as RepoConstant.RepoDataStatus).
 */
public enum KnoDataStatus {
    SUCCESS("success"),
    FAILED("failed");

    private final String value;

    KnoDataStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
