/*
 * Nested Lombok beans whose field names become the request's JSON keys, which is why
 * show_utterances and model_name keep their snake_case. Every part is built with an all-args
 * constructor except Request. Request's own constructor leaves model_name null, so it has to be
 * set separately.
 */
package kd.ai.gai.core.audio.openspeech;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The full client request of Volcengine's streaming speech recognition, which the client sends first: the app
 * with its access token, the user, the request and the audio format.
 */
@Data
@AllArgsConstructor
public class AsrParam {
    private App app;
    private User user;
    private Request request;
    private Audio audio;

    /** The application: its id, cluster (the service's user secret key) and access token. */
    @Data
    @AllArgsConstructor
    public static class App {
        private String appid;
        private String cluster;
        private String token;
    }

    /**
     * Carries only the uid of the user.
     */
    @Data
    @AllArgsConstructor
    public static class User {
        private String uid;
    }

    /** One recognition request: its id, processing steps, whether utterances are shown, sequence number, model. */
    @Data
    public static class Request {
        private String reqid;
        private String workflow;
        /**
         * Lombok names the accessors isShow_utterances and setShow_utterances, and the JSON key
         * follows the field name.
         */
        private boolean show_utterances;
        private int sequence;
        private String model_name;

        /**
         * model_name is not a parameter. It stays null unless setModel_name is called after
         * construction.
         */
        public Request(String reqid, String workflow, boolean show_utterances, int sequence) {
            this.reqid = reqid;
            this.workflow = workflow;
            this.show_utterances = show_utterances;
            this.sequence = sequence;
        }
    }

    /** Audio format: container/codec name, sample rate, bits per sample, channels. */
    @Data
    @AllArgsConstructor
    public static class Audio {
        private String format;
        private int rate;
        private int bits;
        private int channel;
    }
}
