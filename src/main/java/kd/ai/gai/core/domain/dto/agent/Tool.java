/*
 * Serializable tool reference with Lombok accessors. Alongside id, number, name, description and
 * type, it keeps selected as a String and the tool config as a fastjson JSONObject.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A tool bound to an agent; configTag holds the tool config (with inputParams).
 */
@Getter
@Setter
public class Tool implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private String type;
    private String selected;
    private JSONObject configTag;
}
