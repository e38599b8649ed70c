/*
 * A plain serializable carrier of one chat message for API callers. Lombok generates a getter and
 * setter for every field: the ids, run status, text, creation time, trace array and annotations.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

import lombok.Getter;
import lombok.Setter;

/**
 * A chat message as returned to an API caller.
 */
@Getter
@Setter
public class ApiChatMessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String chatSessionId;
    private String messageId;
    private String runId;
    private String runStatus;
    /**
     * type is a primitive long, so an unset type reads as 0. ChatMessageDTO uses a boxed Long for
     * the same field.
     */
    private long type;
    private String message;
    private String createTime;
    private JSONArray trace;
    private List<BaseAnnotation> annotations;
}
