/*
 * Recursive parameter node with Lombok accessors. subParams holds the nested parameters and is
 * null until set, so a walker must check it before recursing.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter of a tool API, with nested parameters for objects.
 */
@Getter
@Setter
public class ToolParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String description;
    private List<ToolParam> subParams;

    public ToolParam() {
    }

    /**
     * Leaves subParams null; set it afterwards for an object parameter.
     */
    public ToolParam(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }
}
