/*
 * Names the three chunking strategies, each keyed by a short type code and a display name; parse
 * looks a strategy up by its type code and returns null when nothing matches, including for null
 * input.
 */
package kd.ai.gai.core.enuz.repo;

public enum RepoChunkStrategy {
    BASE_FIXED_LENGTH("base", "基础分块"),

    CUSTOMIZE("customize", "自定义分块"),

    IDENTIFIER("identifier", "标识符分块");

    private String type;
    private String name;

    RepoChunkStrategy(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static RepoChunkStrategy parse(String strategy) {
        for (RepoChunkStrategy cs : values()) {
            if (cs.type.equals(strategy)) {
                return cs;
            }
        }
        return null;
    }
}
