/*
 * Obtains short-lived auth codes from the cloud platform for the current user and signs outgoing
 * requests. getAuthCode goes through identity2codeByCloudPlatform, which serves a code cached per
 * global session for 30 minutes; otherwise it loads the user's stored identity from
 * bos_cloud_user_relation, posts it to the identity2code endpoint and, when the platform answers
 * errcode 50061, refreshes the identity, saves it and retries once. getHeader builds the
 * timestamp, nonce, app id and HMAC signature headers used by these calls and by the knowledge API
 * calls.
 */
package kd.ai.gai.vipknowledge.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调用云平台证书
 *
 */
public class CloudPlatFormAuth {

    private static final Log logger = LogFactory.getLog(CloudPlatFormAuth.class);

    /**
     * 注册账号,上云用户id,用户id,锁定标识
     */
    private static final String SELECTPROPERTIES = "id,registeraccount,user,uid,identity";
    /**
     * 云客服用户关系表
     */
    private static final String ENTITYNAME = "bos_cloud_user_relation";

    /**
     * Response field that carries the platform result code; "0" is the only value treated as a
     * successful reply.
     */
    private static final String ERRCODE = "errcode";

    private static final String DESCRIPTION = "description";
    public static final String TARGET = "target";

    /**
     * Config key of the app id sent in the x-acgw-appid header.
     */
    public static final String APP = "app";
    /**
     * Config key of the secret that keys the HMAC in sign.
     */
    public static final String APP_STR = "app_str";

    /**
     * Config key of the knowledge service base URL that the API paths are appended to.
     */
    public static final String KNOWLEDGE_URL = "knowledgeUrl";
    public static final String SKILL = "skill";
    /**
     * Stores the identity2code data JSON under prefix + global session id with a 30-minute expiry.
     */
    private static final DistributeSessionlessCache cache;

    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                null, new DistributeCacheHAPolicy(true, true));
    }

    private static final String GAI_CLOUD_AUTH_CODE = "gai_cloud_auth_code";

    // identity过期
    public static final String REFLUSH_NUMBER = "50061";

    public static boolean hasCloudUserRelation() {
        boolean result = false;
        // True when at least one relation row exists for the current user.
        DynamicObject[] data = getCloudUserRelation(RequestContext.get().getCurrUserId());
        // 是否已开启
        if (data != null && data.length > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 获取绑定信息
     *
     * @param userId 用户id
     */
    public static DynamicObject[] getCloudUserRelation(Long userId) {
        // Loads every relation row whose user field equals userId, with only the listed properties
        // filled.
        return BusinessDataServiceHelper.load(ENTITYNAME,
                SELECTPROPERTIES,
                new QFilter[]{new QFilter("user", "=", userId)});
    }

    public static String getAuthCode() {
        return getAuthCode(N2aParamConfig.getAppConfigInfo());
    }

    /**
     * On failure it returns "", not null, and callers then send an empty auth_code.
     */
    public static String getAuthCode(JSONObject appConfigInfo) {
        CloudPlatformResult cloudPlatformResult =
                identity2codeByCloudPlatform(appConfigInfo.getString(TARGET), RequestContext.get().getGlobalSessionId());

        if (!cloudPlatformResult.isSuccess()) {
            logger.error(String.format("RecommendTask error:%1s", cloudPlatformResult.getMessage()));
            return "";
        }
        // The data is the JSON text of the platform's data object, taken either from the cache or
        // from a fresh call; "code" is read from it.
        String data = (String) cloudPlatformResult.getData();
        JSONObject jsonObject = JSON.parseObject(data);
        return jsonObject.getString("code");
    }

    public static CloudPlatformResult identity2codeByCloudPlatform(String targetId, String chatSessionId) {
        CloudPlatformResult result = new CloudPlatformResult();
        String codeData;
        try {
            codeData = (String) cache.get(GAI_CLOUD_AUTH_CODE + chatSessionId);
            // A non-blank cached value short-circuits every remaining step, including the database
            // lookup.
            if (StringUtils.isNotBlank(codeData)) {
                result.setData(codeData);
                result.setSuccess(true);
                return result;
            }

            // 获取绑定关系
            DynamicObject[] array = getCloudUserRelation(RequestContext.get().getCurrUserId());
            // With no binding row there is no HTTP call; the result carries only a message.
            if (array == null || array.length < 1) {
                result.setMessage("cloud user is null");
                return result;
            }
            // 已绑定且授权
            DynamicObject cloudUserRelation = array[0];
            // 云客服配置信息
            String config = DefaultParameterService.getDefaultValueByKey("cloud_customer_service_config");
            if (StringUtils.isBlank(config)) {
                result.setMessage("cloud_customer_service_config is null");
                return result;
            }
            JSONObject configData = JSON.parseObject(config);
            // 请求云获取code
            String identity = cloudUserRelation.getString("identity");
            Map<String, Object> body = createRequestBody(identity, targetId);

            CloudPlatformResult cloudPlatformResult = identity2codeByCloudPlatform(configData, body);
            // identity过期
            if (!cloudPlatformResult.isSuccess() && REFLUSH_NUMBER.equals(cloudPlatformResult.getErrCode())) {
                // 刷新Identity，并请求云获取code
                cloudPlatformResult = handleCloudPlatformRefresh(cloudUserRelation, configData, targetId);
            }

            String data = (String) cloudPlatformResult.getData();
            logger.info(String.format("cloudPlatformResult%1s", cloudPlatformResult.getMessage()));
            if (cloudPlatformResult.isSuccess()) {
                // Only successful results are cached, so a failure is retried on the next call.
                cache.put(GAI_CLOUD_AUTH_CODE + chatSessionId, data, 30, TimeUnit.MINUTES);
            }
            return cloudPlatformResult;
        } catch (IOException | InterruptedException e) {
            result.setMessage("Error occurred in identity2codeByCloudPlatform" + e);
            return result;
        }
    }

    private static CloudPlatformResult handleCloudPlatformRefresh(DynamicObject cloudUserRelation, JSONObject configInfo, String targetId)
            throws IOException, InterruptedException {
        // identity过期
        // 刷新Identity请求参数
        Map<String, Object> body = createRequestBody(cloudUserRelation.getString("identity"), configInfo.getString("targetId"));

        CloudPlatformResult refreshResult = refreshIdentityByCloudPlatform(configInfo, body);
        // The new identity is saved to the relation row before the retry, so later calls use it
        // even if the retry fails. If the refresh fails or returns no data, the refresh result
        // itself is logged and returned.
        if (refreshResult.isSuccess()) {
            Object responseData = refreshResult.getData();
            if (responseData != null) {
                JSONObject data = JSON.parseObject(responseData.toString());
                String refreshIdentity = data.getString("refreshIdentity");
                // 保存最新identity到数据库
                cloudUserRelation.set("identity", refreshIdentity);
                SaveServiceHelper.update(cloudUserRelation);
                // 使用新的identity再次请求获取code
                body = createRequestBody(refreshIdentity, targetId);
                return identity2codeByCloudPlatform(configInfo, body);
            }
        }
        logger.error(String.format("Error occurred in handleCloudPlatform%1s,%2s", refreshResult.getData(), refreshResult.getMessage()));

        return refreshResult;
    }

    public static CloudPlatformResult refreshIdentityByCloudPlatform(JSONObject configInfo, Map<String, Object> body)
            throws IOException, InterruptedException {
        // Signed over an empty parameter map, so the signature covers only the timestamp and
        // nonce. A blank response leaves the result empty; otherwise the errcode is always
        // recorded, and "0" stores the data object as JSON text while any other code stores the
        // description as the message.
        CloudPlatformResult cloudPlatformResult = new CloudPlatformResult();
        // 请求头的一些基本信息
        SortedMap<String, String> params = new TreeMap<>();
        // 根据（cloudPlatformConfig）配置参数和headers生成header
        Map<String, String> header = getHeader(configInfo, params);

        String response = HttpClientUtils.postAppJson(configInfo.getString("serviceUrl") + "/api/user/refreshIdentity",
                header, body);

        if (StringUtils.isNotBlank(response)) {

            JSONObject json = JSON.parseObject(response);
            cloudPlatformResult.setErrCode(json.getString("errcode"));
            if ("0".equals(json.getString(ERRCODE))) {
                json = json.getJSONObject("data");
                cloudPlatformResult.setData(json.toJSONString());
            } else {
                cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
            }

        }

        return cloudPlatformResult;
    }

    private static Map<String, Object> createRequestBody(String identity, String targetId) {
        // A new map per request, holding exactly identity and targetId.
        Map<String, Object> body = new HashMap<>(8);
        body.put("identity", identity);
        body.put("targetId", targetId);
        return body;
    }

    public static String sign(String appSecret, String timestamp, String nonce, SortedMap<String, String> params) {
        // For example, params {productId: "p1", auth_code: "abc"} are signed as timestamp + nonce
        // + "abc" + "p1", because the sorted map yields auth_code first. Keys are never included,
        // and the HMAC-SHA256 over that text is Base64-encoded.
        StringBuilder sber = new StringBuilder();
        sber.append(timestamp).append(nonce);
        if (MapUtils.isNotEmpty(params)) {
            params.forEach((k, v) -> {
                if (StringUtils.isNotEmpty(v)) {
                    byte[] bytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(v);
                    // Each value contributes at most its first 100 UTF-8 bytes; null or empty
                    // values are skipped entirely.
                    sber.append(new String(bytes, 0, Math.min(bytes.length, 100), StandardCharsets.UTF_8));
                }
            });

        }

        return Base64.encodeBase64String(
                new HmacUtils(HmacAlgorithms.HMAC_SHA_256, org.apache.commons.codec.binary.StringUtils.getBytesUtf8(appSecret))
                        .hmac(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(sber.toString())));
    }

    public static CloudPlatformResult identity2codeByCloudPlatform(JSONObject configInfo, Map<String, Object> body)
            throws IOException, InterruptedException {
        // Same request and response handling as refreshIdentityByCloudPlatform, but against the
        // identity2code endpoint.
        CloudPlatformResult cloudPlatformResult = new CloudPlatformResult();
        // 请求头的一些基本信息
        SortedMap<String, String> params = new TreeMap<>();
        // 根据（cloudPlatformConfig）配置参数和headers生成header
        Map<String, String> header = getHeader(configInfo, params);

        String response = HttpClientUtils.postAppJson(configInfo.getString("serviceUrl") + "/api/user/identity2code",
                header, body);

        if (StringUtils.isNotBlank(response)) {

            JSONObject json = JSON.parseObject(response);
            cloudPlatformResult.setErrCode(json.getString("errcode"));
            if ("0".equals(json.getString(ERRCODE))) {
                json = json.getJSONObject("data");
                cloudPlatformResult.setData(json.toJSONString());
            } else {
                cloudPlatformResult.setMessage(json.getString(DESCRIPTION));
            }

        }

        return cloudPlatformResult;
    }

    /**
     * 拿到请求header
     *
     * @param params 请求参数
     */
    public static Map<String, String> getHeader(SortedMap<String, String> params) {
        // Uses the current app config for the app id and secret.
        return getHeader(N2aParamConfig.getAppConfigInfo(), params);
    }

    public static Map<String, String> getHeader(JSONObject configInfo, SortedMap<String, String> params) {
        Map<String, String> header = new HashMap<>(8);
        // The same timestamp and nonce go into both the headers and the signature, so they must be
        // generated once per request.
        String timestamp = System.currentTimeMillis() + "";
        header.put("x-acgw-timestamp", timestamp);
        // x-acgw-nonce: 随机串，32位，每个请求中唯一即可
        String nonce = kd.bos.util.StringUtils.randomWord(32);
        header.put("x-acgw-nonce", nonce);
        header.put("x-acgw-appid", configInfo.getString(APP));

        // The app secret under APP_STR keys the HMAC.
        header.put("x-acgw-sign", sign(configInfo.getString(APP_STR), timestamp, nonce, params));
        return header;
    }


}
