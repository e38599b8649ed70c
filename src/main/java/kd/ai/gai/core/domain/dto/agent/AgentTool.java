/*
 * A serializable bean. enable is a String, and configTag is a fastjson JSONObject that stays null
 * until set, independently of config.
 */
package kd.ai.gai.core.domain.dto.agent;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A tool (gai_tool) as the agent runtime calls it; configTag is the processed config, config the stored text.
 */
@Getter
@Setter
public class AgentTool implements Serializable {
    private static final long serialVersionUID = 1L;

    private long toolId;
    private String number;
    private String name;
    private String description;
    private String type;
    private String source;
    private String enable;
    private String config;
    private JSONObject configTag;
}
