/*
 * One node of a parameter tree, with Lombok accessors. Each node lists its nested parameters in
 * childList, so a whole tree is walked by recursing into that list.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A request or response parameter of a platform OpenAPI, with its children one level deeper.
 * isMust is "1" or "0".
 */
@Getter
@Setter
public class CosmicOpenAPIParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String paramName;
    private String paramType;
    private String cosmicParamType;
    private String desc;
    private Object example;
    private String isMust;
    private Boolean mulValue;
    private int level;
    /**
     * childList starts empty rather than null, unless a setter replaces it.
     */
    private List<CosmicOpenAPIParam> childList = new ArrayList<>();
}
