/*
 * Turns a flattened service configuration into parameters for one of two recognition modes. It
 * validates the client id and secret key, fetches a JWT through HttpUtils, and builds either the
 * big-model variant or the standard one depending on configmodel. Both variants use a fresh UUID
 * as the request id and the same audio arguments, and they leave encode false, so config holds the
 * parameter object itself. They differ in how the token reaches the URL parameters, in the model
 * name, and in the third Request argument.
 */
package kd.ai.gai.core.audio.openspeech;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioServiceHelper;
import kd.ai.gai.core.audio.AudioType;
import kd.ai.gai.exception.ErrorCode;
import kd.ai.gai.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class OpenSpeechAudioConfigServiceImpl implements AudioConfigService {
    private static final Log log = LogFactory.getLog(OpenSpeechAudioConfigServiceImpl.class);
    private static final String BIGMODEL = "bigmodel";

    /**
     * Sent unchanged as the workflow in both standard and big-model requests.
     */
    private static final String WORKFLOW =  "audio_in,resample,partition,vad,fe,decode,nlu_punctuate";

    public AudioParam buildAudioParam(JSONObject config) {
        // 获取appid 和 token
        String clientId = config.getString(AudioServiceHelper.CLIENT_ID);
        String secretKey = config.getString(AudioServiceHelper.SECRET_KEY);
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(secretKey)) {
            throw new KDException(new ErrorCode("client", "clientId or secretKey is null"));
        }
        // HttpUtils.getToken returns null on its own failures, so after this block the token can
        // be the initial empty string or null.
        String token = "";
        try {
            token = HttpUtils.getToken(clientId, secretKey);
        } catch (Exception e) {
            log.error(e);
        }

        // Only the exact, case-sensitive value "bigmodel" selects the big-model path; any other
        // value, including null, builds the standard parameters.
        if (BIGMODEL.equals(config.getString(AudioServiceHelper.CONFIG_MODEL))) {
            return buildBigModelParams(token, config);
        }

        return buildParam(config, token, clientId);
    }

    private static AudioParam buildParam(JSONObject config, String token, String clientId) {
        AudioParam audioParam = new AudioParam();
        audioParam.setModelType(AudioType.VOLCENGINE.getModel());
        audioParam.setUrl(config.getString(AudioServiceHelper.MODEL_URL));
        Map<String,Object> hashMap = new HashMap<>();
        // The standard mode passes the bare token as the api_jwt URL parameter and also places it
        // inside the App section of the payload.
        hashMap.put("api_jwt", token);
        audioParam.setUrlParams(hashMap);
        AsrParam.App app = new AsrParam.App(clientId, config.getString(AudioServiceHelper.USER_SECRET_KEY), token);
        AsrParam.User user = new AsrParam.User(clientId);
        AsrParam.Audio audio = new AsrParam.Audio("pcm", 16000, 16, 1);
        AsrParam.Request request = new AsrParam.Request(UUID.randomUUID().toString(), WORKFLOW, false, 1);
        // Left empty in the standard mode; only the big-model path sets a model name.
        request.setModel_name("");
        AsrParam asrParam = new AsrParam(app, user, request, audio);
        audioParam.setConfig(asrParam);
        return audioParam;
    }

    /**
     * 大模型参数
     * @param token
     * @param config
     * @return
     */
    private AudioParam buildBigModelParams(String token, JSONObject config) {
        AudioParam audioParam = new AudioParam();
        audioParam.setModelType(AudioType.VOLCENGINE.getModel());
        Map<String,Object> hashMap = new HashMap<>();
        // The big-model mode sends the token with a "Jwt; " prefix, together with the client id
        // and a fixed resource id, as URL parameters instead of api_jwt.
        hashMap.put("api_access_key", "Jwt; " + token);
        hashMap.put("api_app_key", config.getString(AudioServiceHelper.CLIENT_ID));
        hashMap.put("api_resource_id", "volc.bigasr.sauc.duration");
        audioParam.setUrlParams(hashMap);
        audioParam.setUrl(config.getString(AudioServiceHelper.MODEL_URL));
        AsrParam.App app = new AsrParam.App(config.getString(AudioServiceHelper.CLIENT_ID),
                config.getString(AudioServiceHelper.USER_SECRET_KEY), token);
        AsrParam.User user = new AsrParam.User(config.getString(AudioServiceHelper.CLIENT_ID));
        AsrParam.Audio audio = new AsrParam.Audio("pcm", 16000, 16, 1);
        // Differs from the standard request only in the third argument, true here and false there,
        // and in the model name set below.
        AsrParam.Request request = new AsrParam.Request(UUID.randomUUID().toString(), WORKFLOW, true, 1);
        request.setModel_name(BIGMODEL);
        AsrParam asrParam = new AsrParam(app, user, request, audio);
        audioParam.setConfig(asrParam);
        return audioParam;
    }

}
