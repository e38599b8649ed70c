/*
 * Ends a flow run. Pushes the end node's outputs to the client and caches a Result with status END
 * under the session and flow definition key, then releases whatever waits on that key. Stores the
 * flow variables, tells the client that waiting is over, deletes the run's cached node and flow
 * data, and reports an OK user feedback event stamped with the current time.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.helper.ClusterWaiter;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

public class EndNodeApplicationImpl extends AbstractNodeApplication<End> {
    private static final Log log = LogFactory.getLog(EndNodeApplicationImpl.class);
    private FlowVariableService flowVariableService = FlowVariableService.getInstance();

    public EndNodeApplicationImpl(Context context, Flow gaiFlow, End action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // 返回结果，用于监听器回调
        Result flowResult = new Result(Errors.OK);
        // 流程结束点推送输出内容
        PushMsgService.pushEndOutput(context, gaiFlow.getId(), toStringMap(getOutputParamMap(e)));
        // 流程正常结束
        flowResult.setStatus(Result.Status.END);
        // The output map is built again here rather than reused from the push.
        flowResult.setData(toStringMap(getOutputParamMap(e)));
        // 将结果缓存，通知主线程执行
        String key = String.format("%s_%s", context.getChatSessionId(), gaiFlow.getDefId());
        FlowCacheData.putCache(context.getChatSessionId(), key, JSON.toJSONString(flowResult));
        ClusterWaiter.release(key);
        // 分发即将删除的flowVarialbe
        flowVariableService.storeFlowVariables(context.getChatSessionId(), e, gaiFlow);
        // 通知chatClient等待结束
        PushMsgService.pushWaitingDone(context);
        // 清除流程数据
        clearFlowCacheData(context, gaiFlow);
        //上报用户满意度事件
        IUserFeedbackService.create().reportUserFeedback(
                new UserFeedbackEventParams(context.getSlideenv(), context.getChatTraceId(), context.getTraceId(),
                        UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
    }

    /**
     * 清除流程数据
     */
    private void clearFlowCacheData(Context context, Flow flow) {
        // Removes the start node's data, then each action's node data, then the flow entry, all
        // keyed by chat session id and flow id.
        String chatSessionId = context.getChatSessionId();
        long flowId = flow.getId();
        // 清理开始节点数据
        FlowCacheData.clearFlowNodeData(chatSessionId, flowId, flow.getStart().getId());
        // 清理中间业务节点数据
        for (Action action : flow.getActions()) {
            FlowCacheData.clearFlowNodeData(chatSessionId, flowId, action.getId());
        }
        // 清理流程数据
        FlowCacheData.clearFlow(chatSessionId, flowId);
    }
}
