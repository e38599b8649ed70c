/*
 * Starts a flow run. It reads the startFlowMessage JSON from the execution and builds the flow's
 * input parameters from the Start node's declared variables, letting the message's own inParams
 * take precedence. It stores these as start-node properties, pushes a waiting message for the
 * flow, saves a trace log and caches debug values.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class StartNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(StartNodeApplication.class);

    private Context context;
    private Flow gaiFlow;

    /**
     * The breakpoint hooks and compile below do nothing for this node.
     */
    public StartNodeApplication(Context context, Flow gaiFlow) {
        this.context = context;
        this.gaiFlow = gaiFlow;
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
        long start = System.currentTimeMillis();

        Start action = gaiFlow.getStart();
        //初始化start节点的流程参数
        StartFlowMessage startFlowMessage = JSONObject.parseObject((String)e.get("startFlowMessage"), StartFlowMessage.class);
        Map<String, String> inParams = this.initInParams(startFlowMessage, action);

        // The parameters become properties of the start node, where later nodes can read them by
        // name.
        FlowUtils.setNodeProperties(e, gaiFlow.getStart().getId(), inParams);

        PushMsgService.pushWaiting(context, gaiFlow.getId(), null);
        saveTraceLog(context, gaiFlow, action, startFlowMessage, start, inParams);
        this.cacheDebugVarValue(context, gaiFlow, gaiFlow.getStart().getId(), e);
    }

    @NotNull
    private Map<String, String> initInParams(StartFlowMessage startFlowMessage, Start action) {
        Map<String, String> inParams = new LinkedHashMap<>();
        List<Var> inputVars = action.getInputVars();
        if (null != inputVars && !inputVars.isEmpty()) {
            for (Var var : inputVars) {
                if (var.isInput()) {
                    inParams.put(var.getName(), var.getValue());
                } else {
                    inParams.put(var.getName(), "");
                    // The match ignores case, but the value is stored under the lower-case key. A
                    // variable declared as "System.Chat_SessionId" therefore leaves that key at ""
                    // and adds "system.chat_sessionid" with the session id.
                    if (StringUtils.equalsIgnoreCase(var.getName(), "system.chat_sessionid")) {
                        inParams.put("system.chat_sessionid", context.getChatSessionId());
                    } else if (StringUtils.equalsIgnoreCase(var.getName(), "system.chat_environment")) {
                        inParams.put("system.chat_environment", context.getClientType());
                    }
                }
            }
        }
        // getInParams must not be null, because putAll throws on a null map.
        inParams.putAll(startFlowMessage.getInParams());
        return inParams;
    }
}
