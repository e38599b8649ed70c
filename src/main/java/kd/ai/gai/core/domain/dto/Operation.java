/*
 * A serializable bean naming the service and action to call, the app to call them under, the
 * operation type, and the input and output variable lists. It has no constructor, so the lists
 * stay null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.OperationType;

import lombok.Getter;
import lombok.Setter;

/**
 * A Java plug-in operation of the legacy flow (gai_operation).
 */
@Getter
@Setter
public class Operation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Business app of the operation. */
    private String bizAppId;
    /** App id the plug-in class is invoked under. */
    private String appid;
    private String serviceName;
    private String action;
    private OperationType operationType;
    private List<Var> inputVarList;
    private List<Var> outputVarList;
}
