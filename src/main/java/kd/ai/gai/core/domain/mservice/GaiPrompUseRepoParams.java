/*
 * Input for running a prompt, picked by promptId, against the repositories in repoIds. It also
 * carries the user input, a chat session id, a stream flag and string variables in varParams.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;

/**
 * 描述：提示词使用指定知识库 入参
 **/
@ApiModel
public class GaiPrompUseRepoParams extends AbsRagParams implements Serializable {
    private static final long serialVersionUID = -5067911840981948924L;

    /**
     * These fields have no access modifier, so code in the same package can read and write them
     * directly, bypassing the accessors.
     */
    String chatSessionId;
    long promptId;
    String input;
    /**
     * The accessors isStream and setStream expose this flag as the bean property stream.
     */
    boolean isStream;
    Map<String, String> varParams;
    List<Long> repoIds;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, String> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, String> varParams) {
        this.varParams = varParams;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }
}
