/*
 * Maps each model owner code to the fully qualified name of the AudioConfigService implementation
 * that AudioConfigService.createInstance loads by reflection.
 */
package kd.ai.gai.core.audio;

public enum AudioType {
    /**
     * The class name is a string that is only resolved at run time, so renaming or moving an
     * implementation class requires updating it here.
     */
    VOLCENGINE("VOLCENGINE", "kd.ai.gai.core.audio.openspeech.OpenSpeechAudioConfigServiceImpl"),
    BAIDU("BAIDU", "kd.ai.gai.core.audio.baidu.BaiduAudioConfigServiceImpl"),
    XUNFEI("XUNFEI", "kd.ai.gai.core.audio.xunfei.XunfeiAudioConfigServiceImpl"),
    ;

    private String model;

    private String clazz;

    AudioType(String model, String clazz) {
        this.model = model;
        this.clazz = clazz;
    }

    public String getModel() {
        return model;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null model returns null, because equals
     * never matches null.
     */
    public static AudioType getByModel(String model) {
        for (AudioType audioType : AudioType.values()) {
            if (audioType.getModel().equals(model)) {
                return audioType;
            }
        }
        return null;
    }

    public static String getClazzByModel(String model) {
        for (AudioType audioType : AudioType.values()) {
            if (audioType.getModel().equals(model)) {
                return audioType.getClazz();
            }
        }
        return null;
    }
}
