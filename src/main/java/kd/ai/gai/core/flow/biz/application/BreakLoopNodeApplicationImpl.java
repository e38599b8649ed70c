/*
 * Stops an enclosing loop by setting the input flag loopBreakFlag to true on the block node whose
 * id the action holds.
 */
package kd.ai.gai.core.flow.biz.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BreakLoopNodeApplicationImpl extends AbstractNodeApplication<BreakLoopAction> {

	private static final Log log = LogFactory.getLog(BreakLoopNodeApplicationImpl.class);

	public BreakLoopNodeApplicationImpl(Context context, Flow gaiFlow, BreakLoopAction action) {
		super(context, gaiFlow, action);
	}

	@Override
	protected void onApplicationInvoke(Execution e) {
		// The flag is written on the block node, not this node, as an INPUT-direction parameter.
		getParamManager().setParamValue(e, action.getBlockNodeId(), "loopBreakFlag",
                ParamDirection.INPUT, true);
	}
}
