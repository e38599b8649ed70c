/*
 * Finishes a flow run. invoke loads parent properties, collects the end node's mapped outputs into
 * a result and pushes them to the client. It then caches the result under a session and flow
 * definition key, releases the waiter on that key, persists the flow variables and signals that
 * waiting is done. Last, it clears this run's per-node cache, traces and caches debug values, and
 * reports OK user feedback.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

/**
 * 工作流结束节点
 * 1.将出参变量写入结束节点的属性中
 * 2.将出参整理出来放在result中，推送结束输出。
 * 3.将本次运行的结果放入cache，并清理流程缓存数据。
 */
public class EndNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

	private static final Log log = LogFactory.getLog(EndNodeApplication.class);
	private Context context;
	private Flow gaiFlow;
	private EndFlowMessage message;
	private FlowVariableService flowVariableService = FlowVariableService.getInstance();

	public EndNodeApplication(Context context, Flow gaiFlow, EndFlowMessage message) {
		this.context = context;
		this.gaiFlow = gaiFlow;
		this.message = message;
	}

	@Override
	public void onAttachBreakpoint() {

	}

	@Override
	public void onDetachBreakpoint() {

	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		long startTs = System.currentTimeMillis();

		// Parent properties are loaded first so that the memory properties read below include
		// values from the enclosing execution.
		FlowUtils.loadParentProperties(e);

		Result flowResult = new Result(Errors.OK);

		End end = gaiFlow.getEnd();
		List<VarMapper> outParamMap = end.getOutParamMap();

		Map<String, String> data = new HashMap<>(0);
		if (outParamMap != null && !outParamMap.isEmpty()) {
			Map<String, Object> properties = FlowUtils.getMemoryProperties(e);

			for (VarMapper varMapper : outParamMap) {
				String name = FlowUtils.getPropertyName(varMapper.getOutNodeId(), varMapper.getOutVarName());
				Object obj = properties.get(name);
				// A missing or null source value becomes an empty string, so every mapped output
				// name is always present in the result.
				String value = obj != null ? obj.toString() : "";
				data.put(varMapper.getInVarName(), value);
			}
			flowResult.setData(data);

			FlowUtils.setNodeProperties(e, end.getId(), data);
		}

		// The end output is pushed even when no output mappings exist, in which case the data map
		// is empty.
		PushMsgService.pushEndOutput(context, gaiFlow.getId(), data);

		flowResult.setStatus(Result.Status.END);

		//save cache
		String key = String.format("%s_%s", context.getChatSessionId(), gaiFlow.getDefId());
		FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));

		//release cluster waiter
		ClusterWaiter.release(key);
		//persist output vars
		flowVariableService.storeFlowVariables(context.getChatSessionId(), e, gaiFlow);

		//send push wait_chat done
		PushMsgService.pushWaitingDone(context);
		//clear flow cache data 接口执行结束清理当前轮次的流程缓存数据
		clearFlowCacheData(context, message, gaiFlow);

		End endAction = gaiFlow.getEnd();
                // Trace is saved with no message; the logged data is the result's data.
                saveTraceLog(context,gaiFlow,endAction,null,startTs,flowResult.getData());
		cacheDebugVarValue(context, gaiFlow, gaiFlow.getEnd().getId(), e);

		//report user feedback ok
		IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),context.getChatTraceId(),context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
	}

	/**
	 * Clears the cached data of the start node and of every action node for this session and flow
	 * id, then clears the flow entry itself. The flow id comes from the end message, not from the
	 * Flow object.
	 */
	private void clearFlowCacheData(Context context,EndFlowMessage message ,Flow flow) {
		String chatSessionId = context.getChatSessionId();
		long flowId = message.getFlowId();
		FlowCacheData.clearFlowNodeData(chatSessionId,flowId,flow.getStart().getId());
		for (Action action : flow.getActions()) {
			FlowCacheData.clearFlowNodeData(chatSessionId,flowId,action.getId());
		}
		FlowCacheData.clearFlow(chatSessionId,flowId);
	}

}
