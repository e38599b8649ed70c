/*
 * Serializable feedback record, with Lombok accessors, tied to one answer by chatTraceId.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

import kd.ai.gai.core.enuz.agent.EnableEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's feedback on one answer (chatTraceId).
 */
@Getter
@Setter
public class Feedback implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String feedbackId;
    private String chatTraceId;
    private int type;
    private String contentType;
    private String content;
    /**
     * opType defaults to the key of EnableEnum.YES, so a new Feedback carries that value unless it
     * is set otherwise.
     */
    private int opType = EnableEnum.YES.getKey();
}
