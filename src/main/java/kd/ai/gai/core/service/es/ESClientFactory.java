/*
 * Builds and caches one Elasticsearch RestHighLevelClient for the "gaisearch" region. Its settings
 * come from a properties-format text held in a JVM system property. getEsClient is the entry
 * point: it reuses the cached client while a ping succeeds, and otherwise closes it and lets
 * getRestHighLevelClient build a new one. That builder reads getServerConfig, splits the host list
 * and adds basic-auth credentials and timeouts. getServerConfig also supplies the index defaults
 * used by getDefaultIndexSettings.
 */
package kd.ai.gai.core.service.es;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.jetbrains.annotations.NotNull;

public class ESClientFactory {

    private static final Log log = LogFactory.getLog(ESClientFactory.class);

    /**
     * Client cache keyed by region. Only the "gaisearch" key is used here, so it holds at most one
     * client.
     */
    private static ConcurrentHashMap<String, RestHighLevelClient> highLevelMap = new ConcurrentHashMap<>();

    public static RestHighLevelClient getEsClient() throws IOException {
        RestHighLevelClient restHighLevelClient = highLevelMap.get("gaisearch");
        if (restHighLevelClient != null) {
            //重试机制，如果连接可用则返回已连接的 client，否则关闭
            boolean isAlive = restHighLevelClient.ping(RequestOptions.DEFAULT);
            log.info("elasticSearch connection alive status: {} ", isAlive);
            if (isAlive) {
                return restHighLevelClient;
            } else {
                restHighLevelClient.close();
                // The two-argument remove deletes the entry only if it still maps to the client
                // that was just closed, so a client another thread has already replaced stays in
                // place.
                highLevelMap.remove("gaisearch", restHighLevelClient);
            }
        }
        // computeIfAbsent builds the client at most once per absent key. Both the first call and
        // the call after a dead client end here.
        return highLevelMap.computeIfAbsent("gaisearch", k -> getRestHighLevelClient("gaisearch"));
    }

    private static RestHighLevelClient getRestHighLevelClient(String region) {

        Map<String, String> configMap = getServerConfig(region);

        String host = configMap.get("host");
        String userName = configMap.get("username");
        String pwd = configMap.get("password");

        List<HttpHost> hosts = new ArrayList<>(3);
        // Each comma-separated entry must be "address:port". An entry without a colon fails with
        // ArrayIndexOutOfBoundsException, and a non-numeric port fails with NumberFormatException.
        // All hosts use the http scheme.
        String[] hostArr = host.split(",");
        for (String s : hostArr) {
            String[] ipAndPort = s.split(":");
            hosts.add(new HttpHost(ipAndPort[0], Integer.parseInt(ipAndPort[1]), "http"));
        }
        return createRestHighLevelClient(hosts.toArray(new HttpHost[hosts.size()]), userName, pwd);
    }

    @NotNull
    private static RestHighLevelClient createRestHighLevelClient(HttpHost[] httpHosts, String userName, String pwd) {
        // Credentials are set only when both username and password are configured. If either is
        // missing, the client is built without authentication.
        if (userName != null && pwd != null) {
            // The configured password is stored encoded and is decoded with Encrypters before use.
            String password = Encrypters.decode(pwd);
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));

            return new RestHighLevelClient(
                    RestClient.builder(httpHosts).setHttpClientConfigCallback(
                            new RestClientBuilder.HttpClientConfigCallback() {
                                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                                    httpClientBuilder.disableAuthCaching();
                                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                                }
                            })
                            .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                                @Override
                                public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                                    // Apache RequestConfig takes these values in milliseconds, and
                                    // both come from system properties, with defaults of 30000 and
                                    // 60000.
                                    return requestConfigBuilder.setConnectTimeout(ESClientFactory.getEsConnectTimeOut())
                                            .setSocketTimeout(ESClientFactory.getEsSocketTimeOut());
                                }
                            })
            );
        } else {
            return new RestHighLevelClient(RestClient.builder(httpHosts)
                    .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                        @Override
                        public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                            return requestConfigBuilder.setConnectTimeout(ESClientFactory.getEsConnectTimeOut())
                                    .setSocketTimeout(ESClientFactory.getEsSocketTimeOut());
                        }
                    })
            );
        }
    }

    /**
     * Fallback values for totalfields, shardsnumber and replicasnumber when the configuration
     * leaves them out.
     */
    private static int DEFAULT_TOTAL_FIELDS = 8000;
    private static int DEFAULT_SHARDS_NUMBER = 20;
    private static int DEFAULT_REPLICAS_NUMBER = 2;


    public static Map<String, String> getServerConfig(String region) {


        // For region "gaisearch" the key is "elasticsearch.server.gaisearch", and its value is
        // parsed as Java properties text.
        String key = "elasticsearch.server." + region;
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(
                    GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, key + " the fulltext service is not configured."));
        }

        Map<String, String> result = new HashMap<>(12);
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDBizException(
                    GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, key + " configuration resolution error."), e);
        }

        String host = prop.getProperty("host");
        // An explicit host value wins. Otherwise the address is built from ip plus a port, and a
        // missing ip is an error.
        if (StringUtils.isEmpty(host)) {
            //必须存在
            String ipStr = prop.getProperty("ip");
            if (StringUtils.isEmpty(ipStr)) {
                throw new KDBizException(
                        GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, key + " configuration error: ip or host can't be  all empty."));
            }
            result.put("ip", ipStr.trim().toLowerCase());

            //优先http端口
            String httpPortStr = prop.getProperty("httpport");
            if (StringUtils.isEmpty(httpPortStr)) {
                httpPortStr = prop.getProperty("port");
                if (StringUtils.isEmpty(httpPortStr)) {
                    throw new KDBizException(
                            GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, key + " configuration error: port or httpport can't be all empty."));
                } else {
                    result.put("port", httpPortStr.trim());
                }
            } else {
                result.put("httpport", httpPortStr.trim());
            }

            String serverPort = prop.getProperty("port");
            if (StringUtils.isNotEmpty(serverPort)) {
                result.put("port", serverPort.trim());
            }
            // ipStr and httpPortStr are still untrimmed here; the trim and lower-casing below
            // apply to the joined string as a whole.
            host = ipStr + ":" + httpPortStr;
        }
        result.put("host", host.trim().toLowerCase());

        String username = prop.getProperty("username");
        if (username != null) {
            result.put("username", username);
        }

        String password = prop.getProperty("password");
        if (password != null) {
            result.put("password", password);
        }

        // enable defaults to "true" and index defaults to the region name, both lower-cased.
        // clustername and the numeric settings are stored as given.
        String enableStr = prop.getProperty("enable", "true");
        result.put("enable", enableStr.trim().toLowerCase());

        String indexStr = prop.getProperty("index", region);
        result.put("index", indexStr.trim().toLowerCase());

        String clusterNameStr = prop.getProperty("clustername", "elasticsearch");
        result.put("clustername", clusterNameStr);

        String totalFieldsStr = prop.getProperty("totalfields", String.valueOf(DEFAULT_TOTAL_FIELDS));
        result.put("totalfields", totalFieldsStr);

        String shardsNumberStr = prop.getProperty("shardsnumber", String.valueOf(DEFAULT_SHARDS_NUMBER));
        result.put("shardsnumber", shardsNumberStr);

        String perlicasNumverStr = prop.getProperty("replicasnumber", String.valueOf(DEFAULT_REPLICAS_NUMBER));
        result.put("replicasnumber", perlicasNumverStr);
        return result;
    }


    /**
     * Converts the stored strings to integers with Integer.valueOf, so a non-numeric totalfields,
     * shardsnumber or replicasnumber raises NumberFormatException. With nothing configured, the
     * map holds 8000, 2 and 20.
     */
    public static Map<String, Integer> getDefaultIndexSettings() {
        Map<String, Integer> result = new HashMap<>(16);
        Map<String, String> configMap = getServerConfig("gaisearch");
        result.put("index.mapping.total_fields.limit", Integer.valueOf(configMap.get("totalfields")));
        result.put("number_of_replicas", Integer.valueOf(configMap.get("replicasnumber")));
        result.put("number_of_shards", Integer.valueOf(configMap.get("shardsnumber")));
        return result;
    }

    public static int getEsConnectTimeOut() {
        //-Delasticsearch.server.connectTimeOut=60000
        return Integer.getInteger("elasticsearch.server.connectTimeOut", 30000);

    }

    /**
     * Socket (read) timeout in milliseconds, read from elasticsearch.server.socketTimeOut with a
     * default of 60000.
     */
    public static int getEsSocketTimeOut() {
        return Integer.getInteger("elasticsearch.server.socketTimeOut", 60000);
    }

}
