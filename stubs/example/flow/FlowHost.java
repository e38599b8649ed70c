// Host example (stand-in host, not the host's code): starts a stored flow as the chat does and answers it while it waits.
// At an AskUser node the next reply is the user's answer (FlowUtils.signal, as ChatHandler does); at a debug breakpoint
// the reply "resume" continues through FlowUtils.resume, any other reply through FlowUtils.resumeFromDebug with that
// node id as the next breakpoint ("" for none). Returns the steps seen (at a breakpoint with the values of the
// debug snapshot) and the flow's cached Result (the End outputs).
package example.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.util.FlowUtils;
import kd.bos.context.RequestContext;

public final class FlowHost {

    private FlowHost() {
    }

    public static Map<String, Object> run(long processId, String userInput, Map<String, String> inParams, List<String> replies) {
        Context context = Context.create4API();
        String session = context.getChatSessionId();
        StartFlowMessage start = new StartFlowMessage();
        start.setProcessId(processId);
        start.setChatSessionId(session);
        start.setUserInput(userInput);
        start.setInParams(new HashMap<>(inParams));
        List<String> steps = new ArrayList<>();
        Result started = FlowUtils.startFlow(context, start);
        steps.add("started: " + started.getStatus());
        String resultKey = session + "_" + processId;
        String debugKey = "debugProcessResult_" + RequestContext.get().getCurrUserId() + "_" + processId;
        for (String reply : replies) {
            if (FlowCacheData.getCache(session, resultKey) != null) {
                break;
            }
            String ask = FlowCacheData.getAndRemoveCache(session, session + "_ASK_USER");
            if (ask != null) {
                AskUserCallbackMessage msg = JSONObject.parseObject(ask, AskUserCallbackMessage.class,
                        new FlowRuntimeParserConfig(), new Feature[0]);
                ChatMessage answer = new ChatMessage();
                answer.setUserInput(reply);
                msg.setChatMessage(answer);
                steps.add("waiting at node " + msg.getNodeId() + ", answered: " + reply);
                FlowUtils.signal(session, msg.getFlowId(), msg);
                continue;
            }
            String snapshot = SessionCache.get().get(debugKey);
            JSONObject debugInfo = snapshot == null ? null
                    : JSON.parseObject(JSON.parseObject(snapshot).getString(FlowUtils.getPropertyName(0, "debug_info")));
            if (debugInfo == null || !debugInfo.getBooleanValue("suspend")) {
                break;
            }
            JSONObject values = JSON.parseObject(snapshot);
            values.remove(FlowUtils.getPropertyName(0, "debug_info"));
            steps.add("suspended after node " + debugInfo.getIntValue("execNodeId") + ", snapshot " + values + ", reply: " + reply);
            if ("resume".equals(reply)) {
                FlowUtils.resume(session, debugInfo.getLongValue("flowId"));
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put(FlowUtils.getPropertyName(0, "debug_info"), "{\"debugNodeId\":\"" + reply + "\"}");
                FlowUtils.resumeFromDebug(session, debugInfo.getLongValue("flowId"), params);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("steps", steps);
        String result = FlowCacheData.getCache(session, resultKey);
        out.put("result", result == null ? "(flow not finished)" : JSON.parseObject(result));
        return out;
    }
}
