/*
 * A Lombok data bean whose fields, serialized by fastjson, form the start frame and its url. The
 * inner Data supplies the "data" object, and @JSONField renames devPid to dev_pid.
 */
package kd.ai.gai.core.audio.baidu;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Connection config of Baidu's real-time speech recognition for the client: the WebSocket url and the start
 * frame it sends first ({"type":"START","data":{appid, appkey, dev_pid, cuid, format, sample}}).
 */
@lombok.Data
public class BaiduAsrParam {
    /**
     * Defaults to "START". The constructor does not touch it, but the Lombok setter can still
     * change it.
     */
    private String type = "START";
    private Data data;
    private String url;

    public BaiduAsrParam(Data data, String url) {
        this.data = data;
        this.url = url;
    }

    /** Parameters of the start frame; the audio is 16 kHz pcm. */
    @lombok.Data
    public static class Data {
        private long appid;
        private String appkey;
        /** recognition model, e.g. 15372 (Mandarin with punctuation) */
        @JSONField(name = "dev_pid")
        private int devPid;
        /** id of the client (one per connection) */
        private String cuid;
        /**
         * format and sample keep these defaults unless a setter changes them. The constructor sets
         * only appid, appkey and devPid, and cuid stays null until set.
         */
        private String format = "pcm";
        private int sample = 16000;

        public Data(long appid, String appkey, int devPid) {
            this.appid = appid;
            this.appkey = appkey;
            this.devPid = devPid;
        }
    }
}
