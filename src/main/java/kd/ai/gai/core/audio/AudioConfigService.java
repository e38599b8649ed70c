/*
 * Defines how an audio engine turns a flattened service configuration into connection parameters,
 * and creates the matching implementation for a model owner code through reflection.
 */
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSONObject;

public interface AudioConfigService {

    /**
     * 获取连接音频配置
     * @param config 应用配置
     * @return 音频配置
     */
    AudioParam buildAudioParam(JSONObject config);

    /**
     * Looks up the implementation class name in AudioType and builds a new instance with its
     * no-argument constructor on every call; returns null for an unknown or null owner and wraps
     * any reflection failure in a RuntimeException.
     */
    static AudioConfigService createInstance(String model) {
        String clazz = AudioType.getClazzByModel(model);
        if (clazz != null) {
            try {
                return (AudioConfigService) Class.forName(clazz).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

}
