/*
 * Enumerates the privacy agreement kinds, each with a numeric id, a lookup key, a display name and
 * a URL, and finds a kind from its key by scanning every constant.
 */
package kd.ai.gai.core.privacy.model;

/**
 * <p>隐私协议类型枚举
 */
public enum PrivacyAgreementType {
    TENANT_PRIVACY_AGREEMENT( 0, "tenantAgreement", "苍穹大模型服务协议", "https://account.vendor.example/privacy?id=1001"),
    USER_PRIVACY_POLICY( 1, "userAgreement", "苍穹大模型隐私协议", "https://account.vendor.example/privacy?id=1002"),
    /**
     * Differs from USER_PRIVACY_POLICY only in id and key; its name and URL are the same.
     */
    USER_PRIVACY_POLICY_M( 2, "userAgreementMobile", "苍穹大模型隐私协议", "https://account.vendor.example/privacy?id=1002");

    private int id;
    private String key;
    private String name;
    private String url;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    PrivacyAgreementType(int id, String key, String name, String url) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.url = url;
    }

    /**
     * 按key查找协议类型，未匹配时返回null
     */
    public static PrivacyAgreementType fromKey(String key) {
        // Scans the three constants in declaration order and matches case-sensitively; because
        // equals is called on the constant's key, a null argument returns null instead of
        // throwing.
        for (PrivacyAgreementType agreementType : PrivacyAgreementType.values()) {
            if (agreementType.getKey().equals(key)) {
                return agreementType;
            }
        }
        return null;
    }
}
