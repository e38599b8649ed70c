/*
 * Maps each preset split separator to three strings: the identifier used as a split pattern, a
 * stable code (val) and a display name. forVal and forIdentifier translate between code and
 * identifier in either direction; for example, forVal("zh_period") gives "。" and forIdentifier of
 * the escaped double line break gives "lineBreak_double".
 */
package kd.ai.gai.core.enuz.repo;

/**
 * 预分割标识符规则枚举
 */
public enum RepoPreIdentifierRule {

    LINEBREAK("\\n", "lineBreak", "换行"),
    LINEBREAK_DOUBLE("\\n\\n", "lineBreak_double", "双换行"),
    LINEBREAK_TRIPLE("\\n\\n\\n", "lineBreak_triple", "三换行"),
    ZH_PERIOD("。", "zh_period", "中文句号"),
    ZH_QMARK("？", "zh_qmark", "中文问号"),
    ZH_EMARK("！", "zh_emark", "中文叹号"),
    ZH_COMMA("，", "zh_comma", "中文逗号"),
    ZH_SEMICOLON("；", "zh_semicolon", "中文分号"),
    /**
     * The period and question mark are written with a leading backslash, the regex escape for
     * these metacharacters; the exclamation mark and the full-width marks need none.
     */
    EN_PERIOD("\\.", "en_period", "英文句号"),
    EN_QMARK("\\?", "en_qmark", "英文问号"),
    EN_EMARK("!", "en_emark", "英文叹号");

    private final String identifier;
    private final String val;
    private final String name;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    RepoPreIdentifierRule(String identifier, String val, String name) {
        this.identifier = identifier;
        this.val = val;
        this.name = name;
    }

    public static final RepoPreIdentifierRule[] VALUES = RepoPreIdentifierRule.values();

    /**
     * 根据值获取标识符
     */
    public static String forVal(String val) {
        // The argument is the receiver of equals, so a null val throws NullPointerException
        // instead of returning null; forIdentifier behaves the same way.
        for (RepoPreIdentifierRule identifierRule : VALUES) {
            if (val.equals(identifierRule.val)) {
                return identifierRule.identifier;
            }
        }
        return null;
    }

    /**
     * 根据标识符获取值
     */
    public static String forIdentifier(String identifier) {
        for (RepoPreIdentifierRule identifierRule : VALUES) {
            if (identifier.equals(identifierRule.identifier)) {
                return identifierRule.val;
            }
        }
        return null;
    }
}
