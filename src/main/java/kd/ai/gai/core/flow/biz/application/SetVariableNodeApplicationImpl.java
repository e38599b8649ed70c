/*
 * Copies values between flow variables: for each mapper, in list order, the value at the out path
 * is read and written to the in path, so a later mapper can see what an earlier one wrote; a null
 * or empty list does nothing.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 设置流程变量实现类
 *
 */
public class SetVariableNodeApplicationImpl extends AbstractNodeApplication<SetVariableAction> {

    private final static Log log = LogFactory.getLog(SetVariableNodeApplicationImpl.class);

    public SetVariableNodeApplicationImpl(Context context, Flow gaiFlow, SetVariableAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        List<SetVarMapper> setParamMap = action.getSetParamMap();
        if (setParamMap == null || setParamMap.isEmpty()) {
            return;
        }
        setParamMap.forEach(setVarMapper -> {
            Object value = getParamManager().getParamValueByPath(e, setVarMapper.getOutParamPath());
            getParamManager().setParamValueByPath(e, setVarMapper.getInParamPath(), value);
        });

    }

}
