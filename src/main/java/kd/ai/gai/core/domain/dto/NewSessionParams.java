/*
 * Holds the body of an open API request to start a new chat session: the assistant to talk to, the
 * client environment, a callback URL and an optional identity for a third-party user. Only the
 * annotated fields appear in the API description; callBackInfo carries no annotation.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class NewSessionParams {
    /**
     * A primitive long, so an omitted assistant id reads 0.
     */
    @ApiParam(value = "助手ID", example = "10000", required = true)
    private long assistantId;
    @ApiParam(value = "使用环境", example = "cosmicAPP")
    private String clientType;
    @ApiParam(value = "消息回调地址", example = "http://www.baidu.com?token=abc12ab", required = true)
    private String callbackUrl;
    /**
     * Documented as a Base64-encoded phone number; this class stores and returns the string as
     * given, without decoding it.
     */
    @ApiParam(value = "Base64加密的手机号(第三方系统的用户手机号，如:MTcyOTk5OTk5OTk=)", example = "MTcyOTk5OTk5OTk=", required = false)
    private String opPhone;
    @ApiParam(value = "用户名(第三方系统的用户名，如:张三)", example = "张三", required = false)
    private String opUserName;


    /**
     * Its accessors are named getCallBackInfo and setCallBackInfo, with a capital B, unlike
     * getCallbackInfo in ChatParams.
     */
    private CallBackInfo callBackInfo;




    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }


    public String getOpPhone() {
        return opPhone;
    }

    public void setOpPhone(String opPhone) {
        this.opPhone = opPhone;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
