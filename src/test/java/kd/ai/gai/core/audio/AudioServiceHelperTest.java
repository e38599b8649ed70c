/*
 * Stores four enabled AUDIO services, each with a disabled first entry and an enabled second one,
 * and checks what openAudio builds from each. The service ids saved in store are the only link
 * between setup and tests, so store must run first. Each provider's output is checked
 * independently: Volcengine tokens are HS256 JWTs verified here with the stored secret key. The
 * Baidu config is decrypted with the returned ek. The Xunfei signa is recomputed from the app id,
 * timestamp and key.
 */
package kd.ai.gai.core.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.audio.openspeech.AsrParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.webapi.WebApiStandIn;

/**
 * openAudio per provider, on audio services stored in aicc_service: Volcengine (token from the speech token API,
 * reached at the local web API stand-in), Baidu (config encrypted for the client) and Xunfei (signed URL).
 */
class AudioServiceHelperTest {

    /**
     * Primary keys of the saved services, as strings, which is the form openAudio and
     * getAudioModel use.
     */
    private static String volcengine;
    private static String volcengineBig;
    private static String baidu;
    private static String xunfei;

    @BeforeAll
    static void store() throws Exception {
        WebApiStandIn.useFromThisJvm(WebApiStandIn.start(0));
        // The create times order the services: volcengine at now, volcengineBig at +1 s, baidu at
        // +2 s, xunfei at +1 day.
        long now = System.currentTimeMillis();
        volcengine = save("VOLCENGINE", "", "wss://openspeech.bytedance.com/api/v2/asr", "6120375", "volc-access-key",
                "volcengine_streaming_common", now);
        volcengineBig = save("VOLCENGINE", "bigmodel", "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel", "6120376",
                "volc-access-key-2", "", now + 1000);
        // "1537" goes into configmodel and comes back as dev_pid in the Baidu config.
        baidu = save("BAIDU", "1537", "wss://vop.baidu.com/realtime_asr", "30221234", "baidu-app-key", "", now + 2000);
        // the newest enabled audio service, days ahead of anything else stored
        xunfei = save("XUNFEI", "", "wss://rtasr.xfyun.cn/v1/ws", "5f8e1a2b", "xunfei-api-key", "", now + 86_400_000L);
    }

    /**
     * Saves one service whose number, owner plus "-" plus create time, differs on every call. The
     * disabled first entry has a different URL, so the URL assertions prove openAudio uses the
     * enabled entry. userSecretKey reappears as the Volcengine cluster.
     */
    private static String save(String owner, String model, String url, String clientId, String secretKey,
                               String userSecretKey, long createTime) {
        DynamicObject service = BusinessDataServiceHelper.newDynamicObject(AudioServiceHelper.AICC_SERVICE);
        service.set("number", owner + "-" + createTime);
        service.set("modeltype", "AUDIO");
        service.set("enable", "1");
        service.set("modelowner", owner);
        service.set("configmodel", model);
        service.set("createtime", new Date(createTime));
        DynamicObject entry = service.getDynamicObjectCollection("entryentity").addNew();
        entry.set("instanceenable", false);
        entry.set("modelurl", "wss://disabled.example/ws");
        entry = service.getDynamicObjectCollection("entryentity").addNew();
        entry.set("instanceenable", true);
        entry.set("modelurl", url);
        entry.set("clientid", clientId);
        entry.set("secretkey", secretKey);
        entry.set("usersecretkey", userSecretKey);
        SaveServiceHelper.save(new DynamicObject[]{service});
        // The primary key is read after the save, which assigns it.
        return String.valueOf(service.getPkValue());
    }

    @Test
    void theAudioModelIsTheNewestEnabledOne() {
        // Xunfei has the latest create time of the enabled services, so it is the one returned.
        assertEquals(xunfei, AudioServiceHelper.getAudioModel());
    }

    @Test
    void volcengineGetsATokenAndTheRequestLayout() throws Exception {
        AudioParam p = AudioServiceHelper.openAudio(volcengine);
        assertNotNull(p);
        assertEquals("VOLCENGINE", p.getModelType());
        assertEquals("wss://openspeech.bytedance.com/api/v2/asr", p.getUrl());
        // The token travels as the api_jwt URL parameter and is repeated in the request body's app
        // section.
        String token = (String) p.getUrlParams().get("api_jwt");
        JSONObject claims = verifiedClaims(token, "volc-access-key");
        assertEquals("6120375", claims.getString("appid"));
        // The token lives 300 seconds: exp minus iat.
        assertEquals(300, claims.getLongValue("exp") - claims.getLongValue("iat"));
        AsrParam asr = (AsrParam) p.getConfig();
        assertEquals(token, asr.getApp().getToken());
        assertEquals("volcengine_streaming_common", asr.getApp().getCluster());
        assertEquals("6120375", asr.getUser().getUid());
        // configmodel was saved as "", so the request's model name is empty.
        assertEquals("", asr.getRequest().getModel_name());
        // Serialising the config checks the fixed audio defaults the client receives: 16000 rate,
        // pcm format, sequence 1.
        JSONObject json = JSON.parseObject(JSON.toJSONString(asr));
        assertEquals(16000, json.getJSONObject("audio").getIntValue("rate"));
        assertEquals("pcm", json.getJSONObject("audio").getString("format"));
        assertEquals(1, json.getJSONObject("request").getIntValue("sequence"));
    }

    @Test
    void volcengineBigModelSendsTheTokenAsAccessKey() throws Exception {
        AudioParam p = AudioServiceHelper.openAudio(volcengineBig);
        Map<String, Object> url = p.getUrlParams();
        // The big model sends the token as "Jwt; " followed by the JWT; substring(5) removes those
        // five characters before verifying.
        String accessKey = (String) url.get("api_access_key");
        assertTrue(accessKey.startsWith("Jwt; "), accessKey);
        assertEquals("6120376", verifiedClaims(accessKey.substring(5), "volc-access-key-2").getString("appid"));
        assertEquals("6120376", url.get("api_app_key"));
        assertEquals("volc.bigasr.sauc.duration", url.get("api_resource_id"));
        assertEquals("bigmodel", ((AsrParam) p.getConfig()).getRequest().getModel_name());
    }

    @Test
    void baiduConfigIsEncryptedForTheClient() throws Exception {
        AudioParam p = AudioServiceHelper.openAudio(baidu);
        assertTrue(p.isEncode());
        assertEquals("BAIDU", p.getModelType());
        String sn = (String) p.getUrlParams().get("sn");
        // ek is sn without its dashes, and its UTF-8 bytes are used as the AES key, so its length
        // must be 16, 24 or 32 characters.
        assertEquals(sn.replace("-", ""), p.getEk());
        // the client opens it with ek: Base64(IV(12) + AES-GCM cipher text and tag)
        byte[] sealed = Base64.getDecoder().decode((String) p.getConfig());
        // GCM with a 128-bit tag: the first 12 bytes are the IV, and doFinal reads the rest, whose
        // last 16 bytes are the tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(p.getEk().getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        JSONObject config = JSON.parseObject(new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
        assertEquals("wss://vop.baidu.com/realtime_asr", config.getString("url"));
        JSONObject data = config.getJSONObject("data");
        // The stored client id "30221234" comes back as the numeric appid.
        assertEquals(30221234L, data.getLongValue("appid"));
        assertEquals("baidu-app-key", data.getString("appkey"));
        assertEquals(1537, data.getIntValue("dev_pid"));
        assertEquals(sn, data.getString("cuid"));
        assertEquals("START", config.getString("type"));
    }

    @Test
    void xunfeiUrlIsSignedWhenTheHostDispatchesOpenAudio() throws Exception {
        // openAudio is also reached by name through the host's invokeBizService, whose generic
        // return is typed by the assignment.
        AudioParam p = DispatchServiceHelper.invokeBizService("ai", "gai", "AudioServiceHelper", "openAudio", xunfei);
        assertEquals("XUNFEI", p.getModelType());
        assertEquals("wss://rtasr.xfyun.cn/v1/ws", p.getUrl());
        Map<String, Object> q = p.getUrlParams();
        // The order of the keys is part of the assertion, so the URL parameter map keeps insertion
        // order: appid, ts, signa.
        assertArrayEquals(new Object[]{"appid", "ts", "signa"}, q.keySet().toArray());
        String ts = (String) q.get("ts");
        // ts is in epoch seconds and must be within 60 seconds of now.
        assertTrue(Math.abs(Long.parseLong(ts) - System.currentTimeMillis() / 1000) < 60);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("xunfei-api-key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The signature is Base64(HmacSHA1(apiKey, md5Hex(appid + ts))); with ts "1700000000" the
        // MD5 input would be "5f8e1a2b1700000000".
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(DigestUtils.md5Hex("5f8e1a2b" + ts).getBytes(StandardCharsets.UTF_8)));
        assertEquals(expected, q.get("signa"));
    }

    @Test
    void anUnknownServiceGivesNothing() {
        // No service was saved with key "42", so openAudio returns null instead of throwing.
        assertNull(AudioServiceHelper.openAudio("42"));
    }

    /** The claims of an HS256 JWT after checking its signature with the key. */
    private static JSONObject verifiedClaims(String jwt, String key) throws Exception {
        // Splits header.payload.signature and recomputes the signature over "header.payload" as
        // unpadded Base64url. The header's algorithm and the expiry are not checked.
        String[] parts = jwt.split("\\.");
        assertEquals(3, parts.length, jwt);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sig = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)));
        assertEquals(sig, parts[2]);
        return JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }
}
