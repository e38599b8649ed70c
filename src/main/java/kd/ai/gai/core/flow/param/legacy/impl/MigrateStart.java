/*
 * Migrates a start node: its input vars and input map become the input group, and every parameter
 * is marked BOTH rather than INPUT. No output group is written.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * <pre>
 *     entity名称: Start
 * </pre>
 */
public class MigrateStart extends AbstractMigrateAction<Start> {

    public MigrateStart(Start action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<ParamDefinition> paramDefinitionList = toParamDefinitionList(action.getInputVars(),
                action.getInParamMap());
        // This is the only migration shown that uses BOTH, unlike the INPUT/OUTPUT split of the
        // other nodes.
        paramDefinitionList.forEach(paramDefinition -> paramDefinition.setDirection(ParamDirection.BOTH));
        action.setParams(
                action.getInputParamGroup(),
                paramDefinitionList
        );
    }
}
