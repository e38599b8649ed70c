/*
 * Serializable view of one run step with Lombok accessors. It holds the step's ids, type and
 * status, detail name and text, message, times, a streaming flag and annotations.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;

import lombok.Getter;
import lombok.Setter;

/**
 * A run step as shown to the client (the view of RunStep).
 */
@Getter
@Setter
public class RunStepMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String messageId;
    private String runId;
    private String runStepId;
    private String taskId;
    /**
     * type is a boxed Long, as in ChatMessageDTO, while the step's own kind is the String
     * stepType.
     */
    private Long type;
    private String stepType;
    private String stepTypeName;
    private String stepStatus;
    private String stepDetailName;
    private String stepDetails;
    private String agentSkillType;
    private String message;
    private String time;
    private String createTime;
    private boolean stream;
    private List<BaseAnnotation> annotations;
}
