/*
 * Requests a temporary JWT for the speech service by posting the app id and a requested duration
 * of 300 as JSON to a fixed token endpoint, with the key in the Authorization header, and returns
 * the jwt_token field of the reply.
 */
package kd.ai.gai.core.audio.openspeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 语音识别工具类
 */
public class HttpUtils {

    public static final String URL = "https://openspeech.bytedance.com/api/v1/sts/token";

    public static final String AUTHORIZATION = "Authorization";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * 获取token
     * @param appId
     * @param key
     * @return
     */
    public static String getToken(String appId, String key) {

        // A new client with its own timeouts is built on every call, so nothing is shared between
        // token requests.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS) // 设置连接超时时间
                .readTimeout(20, TimeUnit.SECONDS)    // 设置读取超时时间
                .build();

        MediaType json = MediaType.parse("application/json");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid", appId);
        jsonObject.put("duration", 300); // 设置持续时间

        RequestBody body = RequestBody.create(jsonObject.toJSONString(), json);

        Request request = new Request.Builder()
                .url(URL)
                .addHeader(AUTHORIZATION, "Bearer; " + key)
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .post(body)
                .build();

        // try-with-resources closes the response. A non-2xx status, a missing body, a network
        // error or an unparsable reply is caught, printed and turned into a null return, so
        // callers never receive an exception from this method.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("Request failed: " + response.code());
            }

            if (response.body() == null) {
                throw new RuntimeException("Request failed: response body is null");
            }

            JSONObject res = JSON.parseObject(response.body().string());
            // Returns null when the reply has no jwt_token field.
            return res.getString("jwt_token");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
