/*
 * A serializable view of one message, with Lombok getters and setters. It carries the String ids,
 * run state, text and thought, ordering numbers, flags, JSON config and trace, and the nested
 * skill, feedback, annotations and run-step messages.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.vo.Skill;

import lombok.Getter;
import lombok.Setter;

/**
 * A chat message as shown to the client (the String-id view of Message).
 */
@Getter
@Setter
public class ChatMessageDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String messageId;
    private String sessionId;
    private String assistantId;
    private String runId;
    private String runStepId;
    private String runStatus;
    private String taskId;
    private String chatTraceId;
    /**
     * type is a boxed Long, so a missing type stays null rather than 0.
     */
    private Long type;
    private String message;
    private String thought;
    private String createTime;
    /**
     * index and seqNo are primitive ints and read as 0 when never set.
     */
    private int index;
    private int seqNo;
    private boolean stream;
    private boolean cancelled;
    private JSONObject config;
    private JSONArray trace;
    private Skill skill;
    private Feedback feedback;
    private List<BaseAnnotation> annotations;
    private List<RunStepMessage> runStepMessageList;
}
