// Host example (stand-in host, not the host's code): plays the host pages and the OpenAPI controller that run a stored
// prompt (gai_prompt) through the engine, and, for the asynchronous calls, the SSE response that reads the answer pushed
// back once the model gateway has called GaiCallBackService.llmNotify. Called through HostExample's "static" entry.
package example.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.sse.cache.SSEIteratorCache;
import kd.ai.gai.core.sse.iterator.AbstractSSEIterator;
import kd.ai.gai.core.sse.iterator.ChatIterator;
import kd.ai.gai.core.sse.iterator.PromptIterator;
import kd.ai.gai.core.util.FlowUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Request fields: env (the page's SLIDEENV; the licence check on prompts is left out only for PLAYGROUND, ASSISTANT and
 * AGENT), promptId, params (the prompt's variables), input, stream; sync also takes repoIds (knowledge bases the caller
 * adds to the prompt's own).
 */
public final class PromptCalls {

    /** How long the SSE reader waits for the next pushed message (ms). */
    private static final int SSE_TIMEOUT = 30000;
    /** After a flow ended, how long to wait for a further page message (ms). */
    private static final int FLOW_IDLE = 500;
    /** Page messages that end an answer (a non-streamed answer ends with its one chat message). */
    private static final Set<String> PAGE_LAST = new HashSet<>(Arrays.asList("streamDone", "error", "stopStream", "waitingDone"));

    private PromptCalls() {
    }

    /** A synchronous model call of the prompt (LLMHandler, sync): the answer comes back in the result. */
    public static Map<String, Object> sync(JSONObject req) {
        Context context = Context.create(SLIDEENV.parse(req.getString("env")), new Assistant(), null);
        LLMMessage message = new LLMMessage();
        message.setPromptId(req.getLongValue("promptId"));
        message.setParamMap(params(req));
        message.setUserInput(req.getString("input"));
        message.setRepoIdList(req.containsKey("repoIds") ? req.getJSONArray("repoIds").toJavaList(Long.class) : null);
        message.setSync(true);
        try {
            return answer(HandlerFactory.runHandler(context, message), null);
        } catch (KDException e) {
            // the page shows a refused call as its error code and message
            return answer(new Result(e.getErrorCode()), null);
        }
    }

    /**
     * The prompt playground: an asynchronous call whose answer the gateway calls back and PromptTestHandler pushes to
     * the playground page (here read from the page's SSE stream).
     */
    public static Map<String, Object> playground(JSONObject req) {
        Context context = Context.create(SLIDEENV.parse(req.getString("env")), new Assistant(), null);
        PromptTestCallbackMessage callback = new PromptTestCallbackMessage();
        callback.setChatSessionId(context.getChatSessionId());
        LLMMessage message = new LLMMessage();
        message.setPromptId(req.getLongValue("promptId"));
        message.setParamMap(params(req));
        message.setUserInput(req.getString("input"));
        message.setStream(req.getBooleanValue("stream"));
        message.setCallbackMessage(callback);
        ChatIterator sse = new ChatIterator(SSE_TIMEOUT);
        SSEIteratorCache.put(context.getChatSessionId(), RequestContext.get().getTraceId(), sse);
        return answer(HandlerFactory.runHandler(context, message), sse);
    }

    /**
     * The OpenAPI prompt call (APILLMHandler): the controller makes an API context (env API_MSERVICE unless the request
     * names another) and reads the answer chunks APILLMHandler pushes to its SSE stream.
     */
    public static Map<String, Object> openApi(JSONObject req) {
        String env = req.getString("env");
        Context context = env == null ? Context.create4API() : Context.create(SLIDEENV.parse(env), new Assistant(), null);
        APILLMMessage message = new APILLMMessage();
        message.setPromptId(req.getLongValue("promptId"));
        message.setParamMap(params(req));
        message.setUserInput(req.getString("input"));
        message.setStream(req.getBooleanValue("stream"));
        PromptIterator sse = new PromptIterator(SSE_TIMEOUT);
        SSEIteratorCache.put(context.getChatSessionId(), RequestContext.get().getTraceId(), sse);
        return answer(HandlerFactory.runHandler(context, message), sse);
    }

    /**
     * A stored flow (gai_process) with model nodes, started as the chat starts a skill (env ASSISTANT unless the request
     * names another); waits (up to 30 s) for its End outputs and lists what it pushed to the page meanwhile (e.g. the
     * recommended questions). Request fields: env, processId, input, params (the flow's input parameters).
     */
    public static Map<String, Object> flow(JSONObject req) throws InterruptedException {
        String env = req.getString("env");
        Context context = Context.create(SLIDEENV.parse(env == null ? "ASSISTANT" : env), new Assistant(), null);
        String session = context.getChatSessionId();
        long processId = req.getLongValue("processId");
        StartFlowMessage start = new StartFlowMessage();
        start.setProcessId(processId);
        start.setChatSessionId(session);
        start.setUserInput(req.getString("input"));
        start.setInParams(new HashMap<>(params(req)));
        ChatIterator sse = new ChatIterator(FLOW_IDLE);
        SSEIteratorCache.put(session, RequestContext.get().getTraceId(), sse);
        Result started = FlowUtils.startFlow(context, start);
        String resultKey = session + "_" + processId;
        long until = System.currentTimeMillis() + SSE_TIMEOUT;
        String result = FlowCacheData.getCache(session, resultKey);
        while (result == null && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            result = FlowCacheData.getCache(session, resultKey);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("started", started.getStatus());
        out.put("result", result == null ? "(flow not finished)" : JSON.parseObject(result));
        List<String> pushed = new ArrayList<>();
        while (sse.hasNext()) {
            for (Object a : JSON.parseObject(sse.next()).getJSONArray("actionList")) {
                JSONObject action = (JSONObject) a;
                pushed.add(action.getString("type") + ": " + JSON.toJSONString(action.get("data")));
            }
        }
        out.put("pushed", pushed);
        return out;
    }

    private static Map<String, String> params(JSONObject req) {
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject given = req.getJSONObject("params");
        if (given != null) {
            for (String key : given.keySet()) {
                params.put(key, given.getString(key));
            }
        }
        return params;
    }

    /** The result of the call and, when it went ahead asynchronously, the messages pushed back until the stream ends. */
    private static Map<String, Object> answer(Result result, AbstractSSEIterator sse) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("errorCode", result.getErrorCode() == null ? null : result.getErrorCode().getCode());
        out.put("message", result.getErrorCode() == null ? null : result.getErrorCode().getMessage());
        out.put("taskId", result.getTaskId());
        out.put("data", result.getData());
        if (sse != null) {
            boolean ok = result.getErrorCode() == null || kd.ai.gai.core.engine.Errors.OK.getCode().equals(result.getErrorCode().getCode());
            List<String> pushed = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            boolean last = !ok;
            while (!last && sse.hasNext()) {
                JSONObject msg = JSON.parseObject(sse.next());
                if (msg.containsKey("actionList")) {
                    // a page message (PushMsgService): its actions, with their text
                    for (Object a : msg.getJSONArray("actionList")) {
                        JSONObject action = (JSONObject) a;
                        JSONObject data = action.getJSONObject("data");
                        String piece = data == null ? null : data.getString("message");
                        pushed.add(action.getString("type") + (piece == null ? "" : ": " + piece));
                        if ("chat".equals(action.getString("type")) && piece != null) {
                            text.append(piece);
                        }
                        // the page keeps its stream open; an answer ends with its last message
                        last |= PAGE_LAST.contains(action.getString("type"))
                                || "chat".equals(action.getString("type")) && (data == null || !data.getBooleanValue("stream"));
                    }
                } else {
                    // an OpenAPI answer chunk (APILLMData)
                    pushed.add("seq " + msg.getString("seqNo") + " [" + msg.getString("errCode") + "]" + (msg.getBooleanValue("end") ? " end" : "")
                            + ": " + msg.getString("llmValue"));
                    text.append(msg.getString("llmValue") == null ? "" : msg.getString("llmValue"));
                }
            }
            out.put("pushed", pushed);
            out.put("answer", text.toString());
        }
        return out;
    }
}
