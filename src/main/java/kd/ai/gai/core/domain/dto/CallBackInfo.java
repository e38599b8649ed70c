/*
 * Four strings that address the callback target, all null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Microservice to call back when a message is complete; the JSON keys are cloudId, appId,
 * serviceName and methodName.
 */
@Getter
@Setter
public class CallBackInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String serviceName;
    private String methodName;
}
