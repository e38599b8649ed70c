/*
 * Holds the connection settings for a Milvus vector database as an immutable object built through
 * a fluent Builder. fromSystemProperties reads a tenant's host, port, user and password from
 * system properties, rejects blank required values, decrypts the password when needed and returns
 * a partly filled Builder. The caller then sets the collection, dimension, embedding number and
 * timeouts, or keeps the Builder defaults, before calling build.
 */
package kd.ai.gai.core.service.milvus;

import kd.bos.encrypt.Encrypters;
import kd.bos.session.SystemPropertyUtils;

/**
 * Milvus 配置类
 */
public class MilvusConfig {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String collectionName;
    private final String embeddingNumber;
    private final int dimension;
    private final long connectTimeoutMillis;
    private final long operationTimeoutMillis;

    /**
     * Copies every builder field, so later changes to the Builder do not alter a config already
     * built, and one Builder can produce several configs.
     */
    private MilvusConfig(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.password = builder.password;
        this.dimension = builder.dimension;
        this.embeddingNumber = builder.embeddingNumber;
        this.collectionName = builder.collectionName;
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.operationTimeoutMillis = builder.operationTimeoutMillis;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getCollectionName() { return collectionName; }
    public int getDimension() { return dimension; }
    public String getEmbeddingNumber() { return embeddingNumber; }
    public long getConnectTimeoutMillis() { return connectTimeoutMillis; }
    public long getOperationTimeoutMillis() { return operationTimeoutMillis; }

    /**
     * 从系统参数创建配置构建器，自动解密密码
     * 系统参数：
     * - milvus.host: 服务器地址（必填）
     * - milvus.port: 端口（可选，默认19530）
     * - milvus.user: 用户名（必填）
     * - milvus.passwd: 密码（必填，自动解密）
     *
     * @param tenantId 租户ID
     * @return Builder实例
     * @throws IllegalStateException 当必填参数缺失时抛出
     */
    public static Builder fromSystemProperties(String tenantId) {
        String host = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
        // Unlike getProptyByTenant, this call takes the tenant id first; an absent port falls back
        // to 19530.
        int port = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);
        String username = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
        String password = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);

        // Values made only of whitespace count as missing. The port is not checked because it
        // always has a default.
        if (isEmpty(host) || isEmpty(username) || isEmpty(password)) {
            throw new IllegalStateException(
                "Milvus configuration is incomplete. Required: milvus.host, milvus.user, milvus.passwd");
        }

        // Only the connection fields are set here. The password is stored decoded, so getPassword
        // returns the decoded text.
        return new Builder()
                .host(host)
                .port(port)
                .username(username)
                .password(decodePassword(password));
    }

    private static boolean isEmpty(String str) {
        return (str == null) || str.trim().isEmpty();
    }

    /**
     * 解密密码
     * @param encryptedPassword 可能加密的密码
     * @return 解密后的密码（如果是加密的）或原密码（如果未加密）
     */
    private static String decodePassword(String encryptedPassword) {
        // Values not recognised as encrypted are returned as given, so a plain password in the
        // property also works.
        if (Encrypters.isEncrypted(encryptedPassword)) {
            return Encrypters.decode(encryptedPassword);
        }
        return encryptedPassword;
    }

    /**
     * build performs no checks, so a Builder used directly can yield a config whose host,
     * username, password, collection name or embedding number is null. Only fromSystemProperties
     * enforces the required fields.
     */
    public static class Builder {
        private String host;
        private int port = 19530; // 默认端口
        private String username;
        private String password;
        /**
         * The vector dimension stays 1536 unless dimension is called.
         */
        private int dimension = 1536;
        private String embeddingNumber;
        private String collectionName;
        // 默认 180 秒
        private long connectTimeoutMillis = 180_000;
        /**
         * The operation timeout defaults to 120 seconds, shorter than the 180-second connect
         * timeout.
         */
        private long operationTimeoutMillis = 120_000;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder dimension(int dimension) {
            this.dimension = dimension;
            return this;
        }

        public Builder embeddingNumber(String embeddingNumber) {
            this.embeddingNumber = embeddingNumber;
            return this;
        }

        public Builder collectionName(String collectionName) {
            this.collectionName = collectionName;
            return this;
        }

        public Builder connectTimeoutMillis(long connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            return this;
        }

        public Builder operationTimeoutMillis(long operationTimeoutMillis) {
            this.operationTimeoutMillis = operationTimeoutMillis;
            return this;
        }

        public MilvusConfig build() {
            return new MilvusConfig(this);
        }
    }

}
