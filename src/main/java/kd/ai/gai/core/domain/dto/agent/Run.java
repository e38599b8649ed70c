/*
 * Serializable run record with Lombok accessors. It holds the ids that tie the run to a session
 * and to the user and assistant messages, the status and error, lifecycle timestamps, the resource
 * ids used, the model and the token counts.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A run of an agent for one user message (gai_run); the getters map one to one to the stored fields.
 */
@Getter
@Setter
public class Run implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long runId;
    private Long sessionId;
    private Long messageId;
    private Long assistantMessageId;
    private String runStatus;
    private String errorCode;
    private String errorMsgTag;
    private Date expiredAt;
    private Date startedAt;
    private Date cancelledAt;
    private Date failedAt;
    private Date completedAt;
    private String toolIds;
    private String promptIds;
    private String processIds;
    private String fileIds;
    private String metadataTag;
    private String llm;
    /**
     * The token counts are boxed, so they stay null until set.
     */
    private Integer promptTokens;
    private Integer completionTokens;
}
