/*
 * Resolves an audio service record into connection parameters. loadAudio reads the record and its
 * first entry flagged instanceenable, decrypts the credentials where needed, and flattens them
 * into a JSONObject under the key constants below. getAudioParam then uses the record's modelowner
 * to pick an AudioConfigService, which reads the same keys to build the AudioParam. openAudio runs
 * this lookup on a shared pool with a time limit, and getAudioModel finds the id of the newest
 * enabled audio service to pass in.
 */
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSONObject;

import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 音频引擎工具类
 */
public class AudioServiceHelper {
    public static final String MODEL_OWNER = "modelowner";
    public static final String AICC_SERVICE = "aicc_service";
    /**
     * Must name every record and entry field that loadAudio reads, because it loads only these
     * properties.
     */
    public static final String SELECT_PROPERTIES = "id,configmodel,modelowner,entryentity,entryentity.modelurl,entryentity.clientid,entryentity.secretkey,entryentity.usersecretkey,entryentity.instanceenable";

    public static final String CONFIG_MODEL = "configmodel";

    public static final String MODEL_URL = "modelurl";

    public static final String CLIENT_ID = "clientid";

    public static final String SECRET_KEY = "secretkey";

    public static final String USER_SECRET_KEY = "usersecretkey";

    /**
     * Shared by every openAudio call, so at most ten lookups run at once and any further calls
     * wait in the pool's queue.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("gai-openAudio", 10);

    private static final Log logger = LogFactory.getLog(AudioServiceHelper.class);

    /**
     * 打开录音
     * @param audioModelId
     */
    public static AudioParam openAudio(String audioModelId) {
        // Waits at most 15 seconds for the lookup; a timeout, an interruption or an exception
        // thrown inside getAudioParam is logged, and null is returned.
        Future<AudioParam> submit = threadPool.submit(() -> getAudioParam(audioModelId));
        AudioParam audioParam = null;
        try {
            audioParam = submit.get(15000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error(e);
        }
        return audioParam;
    }

    public static String getAudioModel() {
        // Only the newest enabled record of type AUDIO counts, because results are sorted by
        // createtime descending and only load[0] is examined.
        DynamicObject[] load = BusinessDataServiceHelper.load(AICC_SERVICE,
                "id,modeltype,entryentity,entryentity.instanceenable", new QFilter[]{new QFilter("modeltype", "=", "AUDIO")
                        .and("enable", "=", "1")
                }, "createtime desc");
        if (load.length > 0) {
            DynamicObject dynamicObject = load[0];
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                Optional<DynamicObject> instanceenable = entryentity.stream()
                        .filter(v -> v.getBoolean("instanceenable")).findFirst();
                // Returns the newest record's id only if at least one of its entries has
                // instanceenable set; older records are not tried as a fallback.
                if (instanceenable.isPresent()) {
                    return dynamicObject.getString("id");
                }
            }
        }

        return null;
    }

    private static AudioParam getAudioParam(String audioModelId) {
        JSONObject object = loadAudio(audioModelId);
        // An empty object means that no record was found or that the record had no enabled entry.
        if (object.isEmpty()) {
            return null;
        }
        // The modelowner value must match an AudioType model code exactly, or no implementation is
        // found and null is returned.
        AudioConfigService audioConfigService = AudioConfigService.createInstance(object.getString(AudioServiceHelper.MODEL_OWNER));
        if (audioConfigService != null) {
            return audioConfigService.buildAudioParam(object);
        }
        return null;
    }


    private static JSONObject loadAudio(String audioModelId) {
        // The id must be a decimal long; otherwise Long.parseLong throws before any query runs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AICC_SERVICE,
                SELECT_PROPERTIES,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(audioModelId))});
        if (dynamicObject != null) {
            JSONObject object = new JSONObject();
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Only the first entry with instanceenable set supplies the URL and credentials; any
            // other entries are ignored.
            if (entryEntity!=null&&!entryEntity.isEmpty()) {
                Optional<DynamicObject> instanceenable = entryEntity.stream()
                        .filter(v -> v.getBoolean("instanceenable")).findFirst();
                if (instanceenable.isPresent()) {
                    object.put(CONFIG_MODEL,dynamicObject.getString(CONFIG_MODEL));
                    object.put(MODEL_OWNER,dynamicObject.getString(AudioServiceHelper.MODEL_OWNER));
                    DynamicObject dynamicObject1 = instanceenable.get();
                    String clientId  = dynamicObject1.getString(CLIENT_ID);
                    String secretKey = dynamicObject1.getString(SECRET_KEY);
                    String userSecretKey = dynamicObject1.getString(AudioServiceHelper.USER_SECRET_KEY);
                    // Each credential is decoded only when Encrypters reports it as encrypted, so
                    // values stored in plain text pass through unchanged.
                    if (Encrypters.isEncrypted(clientId)) {
                        clientId = Encrypters.decode(clientId);
                    }
                    if (Encrypters.isEncrypted(secretKey)) {
                        secretKey = Encrypters.decode(secretKey);
                    }
                    if (Encrypters.isEncrypted(userSecretKey)) {
                        userSecretKey = Encrypters.decode(userSecretKey);
                    }
                    object.put(MODEL_URL,dynamicObject1.getString(MODEL_URL));
                    object.put(CLIENT_ID,clientId);
                    object.put(SECRET_KEY,secretKey);
                    object.put(AudioServiceHelper.USER_SECRET_KEY,userSecretKey);
                }
            }
            // Holds all seven keys when an enabled entry exists and is empty otherwise.
            return object;
        }
        return new JSONObject();
    }





}
