/*
 * Builds the connection parameters for a speech service from a JSON config holding clientid,
 * secretkey and modelurl. It signs the client id plus the current Unix time in seconds, then packs
 * the URL, ordered query parameters and the XUNFEI model type into an AudioParam.
 */
package kd.ai.gai.core.audio.xunfei;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioType;

public class XunfeiAudioConfigServiceImpl implements AudioConfigService {
    @Override
    public AudioParam buildAudioParam(JSONObject JSONParam) {
        // The LinkedHashMap keeps the insertion order appid, ts, signa for the query parameters.
        HashMap<String,Object> urlParam = new LinkedHashMap<>();
        String clientId = JSONParam.getString("clientid");
        // Whole seconds since the epoch; for example, 12345 ms / 1000 gives "12".
        String timestamp = (System.currentTimeMillis() / 1000L) + "";
        urlParam.put("appid", clientId);
        urlParam.put("ts", timestamp);
        String signa = "";
        try {
            // The signature is the MD5 of appid+ts, then HMAC-SHA1 keyed with secretkey.
            signa = EncryptUtil.MD5(clientId + timestamp);
            signa = EncryptUtil.HmacSHA1Encrypt(signa, JSONParam.getString("secretkey"));
            urlParam.put("signa", signa);
        }catch (Exception e){
            // Any signing failure becomes unchecked, so no AudioParam is returned without signa.
            throw  new RuntimeException(e);
        }
        AudioParam audioParam = new AudioParam();
        audioParam.setUrlParams(urlParam);
        audioParam.setUrl(JSONParam.getString("modelurl"));
        audioParam.setModelType(AudioType.XUNFEI.getModel());
        return audioParam;
    }
}
