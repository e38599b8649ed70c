/*
 * Enumerates the chunking pre-processing rules, each bound to a fixed lowercase value string that
 * getVal returns; there is no lookup from a value back to a rule.
 */
package kd.ai.gai.core.enuz.repo;

/**
 * Pre-processing rules applied to text before it is chunked.
 */
public enum RepoChunkDataPreRule {
    /** Replace continuous blanks, line breaks and symbols. */
    REPLACE_CONTINUOUS("replace_continuous"),
    /** Remove URLs. */
    DELETEURL("deleteurl");

    private final String val;

    RepoChunkDataPreRule(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
