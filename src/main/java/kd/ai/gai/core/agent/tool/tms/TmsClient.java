/*
 * Signs and sends cloud API 3.0 calls and decodes the search answer. searchCommon serializes the
 * request and hands it to the static call. It turns an Error block into a KDBizException and
 * otherwise maps the text with Gson. LkeClient shares call, which builds the canonical request,
 * the derived signing key and the Authorization header, then POSTs through HttpXmlUtils. Instances
 * hold only the key pair and region, and the signing helpers keep no state.
 */
package kd.ai.gai.core.agent.tool.tms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.ai.gai.core.agent.tool.tms.entity.JsonResponseModel;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.bos.exception.KDBizException;

/**
 * Client of the Tencent Cloud search API (SearchCommon). Requests are JSON POSTs signed with TC3-HMAC-SHA256 as the
 * provider's API 3.0 documents.
 */
public class TmsClient {

    private static final String HOST = "tms.tencentcloudapi.com";
    private static final String SERVICE = "tms";
    private static final String VERSION = "2020-12-29";

    private final String secretId;
    private final String secretKey;
    private final String region;

    public TmsClient(String secretId, String secretKey, String region) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.region = region;
    }

    public SearchCommonResponse searchCommon(SearchCommonRequest request, int connectionTimeout, int readTimeout) {
        String content = call(secretId, secretKey, HOST, SERVICE, VERSION, "SearchCommon", region,
                JSONObject.toJSONString(request), connectionTimeout, readTimeout);
        // Checks Response.Error before mapping, so a failed call surfaces as "Code: Message"
        // instead of an empty response.
        JSONObject error = JSONObject.parseObject(content).getJSONObject("Response").getJSONObject("Error");
        if (error != null) {
            throw new KDBizException(error.getString("Code") + ": " + error.getString("Message"));
        }
        // Gson maps the whole text into the wrapper; the anonymous TypeToken keeps the generic
        // argument, so response comes back typed.
        JsonResponseModel<SearchCommonResponse> model = new Gson().fromJson(content,
                new TypeToken<JsonResponseModel<SearchCommonResponse>>() { }.getType());
        return model.response;
    }

    /** Sends one signed API 3.0 call and answers the raw {"Response": ...} text. */
    static String call(String secretId, String secretKey, String host, String service, String version, String action,
                       String region, String body, int connectionTimeout, int readTimeout) {
        try {
            // Seconds since the epoch. The same value goes into the string to sign, the date and
            // X-TC-Timestamp, so all three must come from this one reading.
            long timestamp = System.currentTimeMillis() / 1000;
            // The credential date must be the UTC day of that timestamp, which is why the
            // formatter's zone is set; a local-zone date could differ near midnight.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = day.format(new Date(timestamp * 1000));
            String contentType = "application/json; charset=utf-8";
            // Canonical request: method, path "/", empty query, then the two signed headers in
            // lower case, each ending in a newline, and a blank line. After them come the header
            // names and the hex hash of the body. The values here must match the headers sent
            // below.
            String canonicalRequest = "POST\n/\n\ncontent-type:" + contentType + "\nhost:" + host + "\n\n"
                    + "content-type;host\n" + sha256Hex(body);
            String scope = date + "/" + service + "/tc3_request";
            String toSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
            // Key derivation chains HMACs: the "TC3"-prefixed secret keys the date, that result
            // keys the service, and that result keys the literal tc3_request. The final key signs
            // toSign.
            byte[] secretDate = hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
            byte[] secretSigning = hmac(hmac(secretDate, service), "tc3_request");
            String signature = hex(hmac(secretSigning, toSign));
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "TC3-HMAC-SHA256 Credential=" + secretId + "/" + scope
                    + ", SignedHeaders=content-type;host, Signature=" + signature);
            headers.put("Content-Type", contentType);
            headers.put("X-TC-Action", action);
            headers.put("X-TC-Timestamp", String.valueOf(timestamp));
            headers.put("X-TC-Version", version);
            // The region is optional: null or empty text omits the header.
            if (region != null && !region.isEmpty()) {
                headers.put("X-TC-Region", region);
            }
            return HttpXmlUtils.postApplicationJSON("https://" + host, headers, body, connectionTimeout, readTimeout);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(action + " failed: " + e.getMessage());
        }
    }

    /**
     * Builds a new Mac per call, so concurrent calls share no instance.
     */
    private static byte[] hmac(byte[] key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lower-case hex, two digits per byte; masking with 0xff turns a byte of -1 into ff rather
     * than a sign-extended value.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
