/*
 * Builds an encrypted connection payload from the client id, secret key, model value and URL in
 * the configuration, with a fresh random UUID serving as the device id, the session number and the
 * encryption key.
 */
package kd.ai.gai.core.audio.baidu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioType;
import kd.ai.gai.core.audio.CryptoUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;

public class BaiduAudioConfigServiceImpl implements AudioConfigService {

    public AudioParam buildAudioParam(JSONObject config) {
        String clientId  = config.getString("clientid");
        // The client id must be non-blank here and must also parse as a long later, otherwise a
        // NumberFormatException is thrown.
        if (StringUtils.isBlank(clientId)) {
            throw new KDException(new ErrorCode("clientIdErr", "clientId is null"));
        }

        // Kept as the default whenever configmodel is blank or not an integer, because parse
        // errors are ignored.
        int model = 15372;
        String modelStr = config.getString("configmodel");

        if (StringUtils.isNotBlank(modelStr)) {
            try {
                model= Integer.parseInt(modelStr);
            } catch (Exception ignored) {

            }
        }

        AudioParam audioParam = new AudioParam();
        BaiduAsrParam.Data data = new BaiduAsrParam.Data(Long.parseLong(clientId),
                config.getString("secretkey"),
                model);
        // The same UUID is used three times: as the device id in the payload, as the "sn" URL
        // parameter, and, with its four hyphens removed, as the key. A 36-character UUID therefore
        // becomes a 32-character hex key, which is 32 bytes in UTF-8.
        String uuid = UUID.randomUUID().toString();
        data.setCuid(uuid);

        BaiduAsrParam baiduAsrParam = new BaiduAsrParam(data, config.getString("modelurl"));
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("sn", uuid);
        audioParam.setUrlParams(hashMap);

        String key = uuid.replace("-", "");
        audioParam.setUrl(config.getString("modelurl"));
        // The whole BaiduAsrParam is serialised to JSON and encrypted, and the key is returned in
        // ek so that the receiver can decrypt config. Any encryption error is wrapped in a
        // RuntimeException.
        try {
            String encrypt = CryptoUtils.encrypt(JSON.toJSONString(baiduAsrParam), key.getBytes(StandardCharsets.UTF_8));
            audioParam.setConfig(encrypt);
            audioParam.setEk(key);
            audioParam.setEncode(true);
            audioParam.setModelType(AudioType.BAIDU.getModel());
            return audioParam;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
