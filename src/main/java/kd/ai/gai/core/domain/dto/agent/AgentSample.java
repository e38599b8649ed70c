/*
 * A serializable bean whose ids and modifyTime are all Strings. questionList stays null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Summary of an agent for lists; unlike Agent its ids are Strings.
 */
@Getter
@Setter
public class AgentSample implements Serializable {
    private static final long serialVersionUID = 1L;

    private String agentId;
    private String assistantId;
    private String number;
    private String name;
    private String description;
    private String picture;
    private String bgColor;
    private String prologue;
    private String type;
    private String modifyTime;
    private List<Question> questionList;
}
