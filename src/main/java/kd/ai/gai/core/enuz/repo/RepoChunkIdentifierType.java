/*
 * Enumerates the separators a repository text can be chunked on. Each preset constant takes its
 * identifier string from the matching RepoPreIdentifierRule, while CUSTOM stands for a
 * user-defined separator with an empty identifier. Every constant also carries a type code
 * ("preset" or "custom") and a display name, and parse maps an identifier back to its constant.
 */
package kd.ai.gai.core.enuz.repo;

/**
 * 拆分的标识符类型枚举
 */
public enum RepoChunkIdentifierType {
    /**
     * 预置 换行符
     */
    PRESET_LINEBREAK("preset", "预置", RepoPreIdentifierRule.LINEBREAK.getIdentifier()),

    /**
     * 预置 双换行符
     */
    PRESET_LINEBREAK_DOUBLE("preset", "预置", RepoPreIdentifierRule.LINEBREAK_DOUBLE.getIdentifier()),

    /**
     * 预置 三个换行符
     */
    PRESET_LINEBREAK_TRIPLE("preset", "预置", RepoPreIdentifierRule.LINEBREAK_TRIPLE.getIdentifier()),

    /**
     * 预置 中文句号
     */
    PRESET_ZH_PERIOD("preset", "预置", RepoPreIdentifierRule.ZH_PERIOD.getIdentifier()),

    /**
     * 预置 中文问号
     */
    PRESET_ZH_QMARK("preset", "预置", RepoPreIdentifierRule.ZH_QMARK.getIdentifier()),

    /**
     * 预置 中文叹号
     */
    PRESET_ZH_EMARK("preset", "预置", RepoPreIdentifierRule.ZH_EMARK.getIdentifier()),

    /**
     * 预置 中文逗号
     */
    PRESET_ZH_COMMA("preset", "预置", RepoPreIdentifierRule.ZH_COMMA.getIdentifier()),

    /**
     * 预置 中文分号
     */
    PRESET_ZH_SEMICOLON("preset", "预置", RepoPreIdentifierRule.ZH_SEMICOLON.getIdentifier()),

    /**
     * 预置 英文句号
     */
    PRESET_EN_PERIOD("preset", "预置", RepoPreIdentifierRule.EN_PERIOD.getIdentifier()),

    /**
     * 预置 英文问号
     */
    PRESET_EN_QMARK("preset", "预置", RepoPreIdentifierRule.EN_QMARK.getIdentifier()),

    /**
     * 预置 英文叹号
     */
    PRESET_EN_EMARK("preset", "预置", RepoPreIdentifierRule.EN_EMARK.getIdentifier()),

    /**
     * 自定义 其他
     */
    CUSTOM("custom", "自定义", "");

    private String type;
    private String name;
    private String identifier;

    RepoChunkIdentifierType(String type, String name, String identifier) {
        this.type = type;
        this.name = name;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Cached once because values() returns a fresh array copy on every call, so parse can scan
     * this shared array instead.
     */
    private static final RepoChunkIdentifierType[] VALUES = values();

    /**
     * Linear scan by exact identifier. Identifiers are the escaped forms from
     * RepoPreIdentifierRule, so the two characters backslash and n give PRESET_LINEBREAK, while a
     * real newline character gives null, as does null input.
     */
    public static RepoChunkIdentifierType parse(String identifier) {
        for (RepoChunkIdentifierType cs : VALUES) {
            if (cs.identifier.equals(identifier)) {
                return cs;
            }
        }
        return null;
    }
}
