/*
 * Describes a set-variable step as a list of SetVarMapper entries. The list is null until set and
 * is returned as the same reference.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class SetVariableAction extends Action {


    private List<SetVarMapper> setParamMap;

    public List<SetVarMapper> getSetParamMap() {
        return setParamMap;
    }

    public void setSetParamMap(List<SetVarMapper> setParamMap) {
        this.setParamMap = setParamMap;
    }
}
