/*
 * Holds the body of an open API chat request: the session it belongs to, an optional chat trace
 * id, where replies should go, and a nested Message naming the skill to run and the user's
 * question. The @ApiParam annotations only document each field's external name, example and
 * required flag for the API description. Nothing in this class checks those flags, so any field
 * may be null after binding. Getters and setters store and return values exactly as given.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ChatParams {
    /**
     * Documented under the external name chatSessionId, although the Java field is sessionId.
     */
    @ApiParam(value = "chatSessionId", example = "YNLLGHGYUOPJLH&3242897890HHJKYK", required = true)
    private String sessionId;
    @ApiParam(value = "chatTraceId", example = "754H897890H65756745", required = false)
    private String chatTraceId;
    /**
     * Callback given as a service invocation; the documented example identifies it by cloud, app,
     * service and method names. Both this field and callbackUrl are marked required, and this
     * class does not choose between them.
     */
    @ApiParam(value = "微服务消息回调接口", example = "{\"cloudId\":\"ai\",\"appId\":\"gai\",\"serviceName\":\"XxxService\",\"methodName\":\"callback\"}", required = true)
    private CallBackInfo callbackInfo;
    @ApiParam(value = "消息回调地址", example = "http://www.baidu.com?token=abc12ab", required = true)
    private String callbackUrl;
    @ApiParam(value = "调用技能", example = "{\n" +
            " \"skillId\": \"123456\",\n" +
            " \"skillType\": \"process\",\n" +
            " \"query\": \"你好\"\n" +
            " }\n", required = true)
    private Message message;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallBackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    /**
     * Describes which skill to invoke and with what input. The skill can be identified by id,
     * number and type, which are all marked optional, while query and inputParams are marked
     * required.
     */
    public static class Message {
        @ApiParam(value = "技能ID", example = "100002312312", required = false)
        private String skillId;//技能id
        @ApiParam(value = "技能Number", example = "skillabcdeefde", required = false)
        private String skillNumber;//技能编码
        @ApiParam(value = "技能类型", example = "PROCESS", required = false)
        private String skillType;//技能类型
        @ApiParam(value = "问题", example = "请问1.19和1.9哪个数字更大？", required = true)
        private String query;
        @ApiParam(value = "变量参数", example = "", required = true)
        private Map<String, String> inputParams;

        public String getSkillId() {
            return skillId;
        }

        public void setSkillId(String skillId) {
            this.skillId = skillId;
        }

        public String getSkillNumber() {
            return skillNumber;
        }

        public void setSkillNumber(String skillNumber) {
            this.skillNumber = skillNumber;
        }

        public String getSkillType() {
            return skillType;
        }

        public void setSkillType(String skillType) {
            this.skillType = skillType;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * Returns the same map object that was set, so edits made through either reference show in
         * both.
         */
        public Map<String, String> getInputParams() {
            return inputParams;
        }

        public void setInputParams(Map<String, String> inputParams) {
            this.inputParams = inputParams;
        }
    }
}
