/*
 * Serializable description, with Lombok accessors, of one tool API. It holds the operation id,
 * name, description and location, the enable and test-status values as Strings, and the input and
 * output ToolParam lists.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One API of a tool with its input and output parameters.
 */
@Getter
@Setter
public class ToolAPIInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String operationId;
    private String name;
    private String description;
    private String location;
    private String enable;
    private String testStatus;
    private List<ToolParam> inputParams;
    private List<ToolParam> outputParams;
}
