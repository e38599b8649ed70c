/*
 * Holds one pooled HTTP client, shared and built once at class load, and a helper that turns a
 * parameter map and caller headers into a JSON POST request. The helper only builds the request;
 * sending it through the shared client is left to the caller.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

public class HttpUtils {

    public static final CloseableHttpClient httpClient;

    static {
        // Connecting and waiting for a free pooled connection each give up after five seconds,
        // while a response may go up to ten minutes between reads.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)
                .setConnectionRequestTimeout(5000)
                .setSocketTimeout(600000).build();
        // LaxRedirectStrategy also follows redirects for POST requests; the pool holds at most 100
        // connections in all and 20 per route.
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setRedirectStrategy(new LaxRedirectStrategy()).setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(100).setMaxConnPerRoute(20);
        httpClient = httpClientBuilder.build();
    }

    public static HttpPost buildRequest(String url, Map<String, String> headers, Map<String, Object> requestParams) {
        HttpPost httpPost = new HttpPost(url);
        String requestBody = JSON.toJSONString(requestParams);
        httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        // headers must not be null; each entry is added as one request header.
        for (Map.Entry<String, String> item : headers.entrySet()) {
            httpPost.addHeader(item.getKey(), item.getValue());
        }
        return httpPost;
    }
}
