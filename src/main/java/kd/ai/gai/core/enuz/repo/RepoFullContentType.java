/*
 * Holds the single full-content type CHUNK. toString and getValueOf both use the lowercase code
 * "chunk", so getValueOf("CHUNK") returns null although Enum.valueOf would accept it.
 */
package kd.ai.gai.core.enuz.repo;

public enum RepoFullContentType {
    CHUNK("chunk");

    private String des;

    RepoFullContentType(String des) {
        this.des = des;
    }

    public String toString() {
        return this.des;
    }

    public static RepoFullContentType getValueOf(String des) {
        RepoFullContentType[] types = RepoFullContentType.values();
        for (RepoFullContentType type : types) {
            if (type.des.equals(des)) {
                return type;
            }
        }
        return null;
    }

}
