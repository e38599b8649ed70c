/*
 * Defines setting keys for an Elasticsearch server, with the prefix elasticsearch.server and the
 * region name gaisearch, covering address, credentials, index and shard counts, plus a default
 * sort field.
 */
package kd.ai.gai.core.constant;

public class ESConstant {

    /**
     * es服务器 参数定义
     */

    public static final String SERVER_PREFIX = "elasticsearch.server";

    public static final String SERVER_REGION = "gaisearch";

    public static final String SERVER_HOST = "host";

    public static final String SERVER_IP = "ip";

    public static final String SERVER_PORT = "port";

    public static final String SERVER_USERNAME = "username";

    public static final String SERVER_PW = "password";

    public static final String SERVER_ENABLE = "enable";

    public static final String SERVER_HTTP_PORT = "httpport";

    public static final String SERVER_INDEX = "index";

    public static final String SERVER_CLUSTERNAME = "clustername";

    public static final String SERVER_TOTAL_FIELDS = "totalfields";

    public static final String SERVER_SHARDS_NUMBER = "shardsnumber";

    public static final String SERVER_REPLICAS_NUMBER = "replicasnumber";

    /**
     * In Elasticsearch, sorting on _score orders hits by relevance, highest first by default.
     */
    public static final String DEFAULT_ES_SORT="_score";

    private static final int DEFAULT_TOP_NUMBER=5;
}
