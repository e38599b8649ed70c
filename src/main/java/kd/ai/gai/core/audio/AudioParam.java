/*
 * Carries everything a client needs to open a speech-recognition connection: the target URL, extra
 * URL query parameters, and an engine-specific configuration payload.
 */
package kd.ai.gai.core.audio;

import java.util.Map;

public class AudioParam {
    private String url;
    /**
     * Holds either an encrypted JSON string or a parameter object, depending on the engine that
     * built it.
     */
    private Object config;
    private Map<String, Object> urlParams;
    /**
     * True when config is ciphertext that must be decrypted with ek; left false by engines that
     * put a plain parameter object in config.
     */
    private boolean encode;
    private String ek;
    /**
     * Set to the model code of the AudioType that built this object.
     */
    private String modelType;

    public boolean isEncode() {
        return encode;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public String getEk() {
        return ek;
    }

    public void setEk(String ek) {
        this.ek = ek;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public Map<String, Object> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(Map<String, Object> urlParams) {
        this.urlParams = urlParams;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
