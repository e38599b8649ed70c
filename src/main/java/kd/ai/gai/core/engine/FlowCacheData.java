/*
 * Keeps flow-engine state for a chat session in that session's application cache from EngineCache,
 * plus a local in-memory copy for flow instances. createFlow loads a process definition and
 * decodes its Base64 flow document. It stamps the flow with a database-generated instance id and
 * the process metadata, runs an optional hook, and writes the re-encoded flow under an F_IT_ key
 * to both caches. getFlowById reads the local cache first, then the app cache. Node data, the
 * session Context with a serialized RequestContext, root-page mappings and plain string entries
 * live only in the app cache. getRuntime rebuilds a runtime from the document putRuntimeDoc
 * stored, plus the cached context and flow instance.
 */
package kd.ai.gai.core.engine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.FlowRuntimeParserConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;

/*流程缓存，缓存 流程实例 */
public class FlowCacheData {

    private FlowCacheData() {}

    public static final Log log = LogFactory.getLog(FlowCacheData.class);

    /**
     * A fastjson parser config used only by getRuntime. The static block adds class names to its
     * accept list so that the type tags written by putRuntimeDoc can be read back as those
     * classes.
     */
    private static final FlowRuntimeParserConfig FLOW_RUNTIME_PARSER_CONFIG =
            new FlowRuntimeParserConfig();

    static {
        // Runs once when the class loads, so the accept list is filled before any runtime document
        // is parsed.
        initParserConfig();
    }

    private static void initParserConfig() {
        // Scans by package prefix, so subpackages such as message.llmcallback are included.
        // Message types in other packages are not added by this scan.
        Reflections reflections =
                new Reflections("kd.ai.gai.core.engine.message", new SubTypesScanner());
        Set<Class<? extends Message>> messageTypes = reflections.getSubTypesOf(Message.class);
        messageTypes.forEach(
                messageType -> FLOW_RUNTIME_PARSER_CONFIG.addAccept(messageType.getName()));
        // FlowNodeLog is not a Message subtype, so the scan would not find it and it is added by
        // name here.
        FLOW_RUNTIME_PARSER_CONFIG.addAccept(FlowNodeLog.class.getName());
    }

    // 由实例化生成的Flow
    public static Flow createFlow(String chatSessionId, long processId) {
        // Same as the three-argument form with no hook.
        return createFlow(chatSessionId, processId, null);
    }

    /**
     * Throws KDBizException when the process does not exist or has an empty flow document. Each
     * call generates a new instance id, so two calls for the same process produce two separate
     * cached instances.
     */
    public static Flow createFlow(
            String chatSessionId, long processId, Consumer<Flow> beforeCacheAction) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);

        // 根据流程id获取流程定义
        kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            throw new KDBizException(Errors.flowNotExistedError(String.valueOf(processId)));
        }
        // 获取流程定义的json doc
        String flowBase64Str = process.getFlow();
        if (StringUtils.isEmpty(flowBase64Str)) {
            throw new KDBizException(Errors.flowNotDataError(String.valueOf(processId)));
        }
        // 根据流程定义的json doc生成流程实例
        Flow flow = JsonUtil.fromBase64String(flowBase64Str);
        // The generated id becomes both the flow's id and the suffix of its cache key.
        long flowId = DB.genLongId("t_gai_process");
        flow.setId(flowId);
        flow.setDefId(processId);
        flow.setNumber(process.getNumber());
        flow.setName(process.getName());
        // The hook runs before encoding, so whatever it changes on the flow is part of the cached
        // copy.
        if (beforeCacheAction != null) {
            beforeCacheAction.accept(flow);
        }
        log.info("实例化流程{}-{}, 流程实例ID{}", chatSessionId, processId, flowId);
        // 缓存处理好的流程实例,以流程实例号为key
        flowBase64Str = JsonUtil.toBase64String(flow);
        // 设置到apploadCache里面后，APP内的handler都能使用同一份flow
        String key = buildFlowInstanceIdKey(flowId);
        // Both caches get the same string. Other handlers read the app cache, while getFlowById on
        // this node can be served from the local cache.
        appCache.put(key, flowBase64Str);
        localMemoryCache.put(key, flowBase64Str);
        // 清除该会话与流程对应的结果缓存
        String resultKey = String.format("%s_%s", chatSessionId, processId);
        FlowCacheData.clearCache(chatSessionId, resultKey);
        return flow;
    }

    // 获取流程实例
    public static Flow getFlowById(String chatSessionId, long flowId) {
        // Decodes a new Flow object on every call and returns null when neither cache has the key.
        // Changing the returned object does not change what is cached.
        String flowBase64Str;
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);
        String key = buildFlowInstanceIdKey(flowId);
        // A local hit skips the app cache entirely, so the local copy wins if the two differ.
        if (localMemoryCache.contains(key)) {
            flowBase64Str = (String) localMemoryCache.get(key);
        } else {

            IAppCache appCache = EngineCache.getAppCache(chatSessionId);
            flowBase64Str = (String) appCache.get(key, String.class);
            // 加入到本地缓存
            if (StringUtils.isNotEmpty(flowBase64Str)) {
                localMemoryCache.put(key, flowBase64Str);
            }
        }
        if (StringUtils.isNotEmpty(flowBase64Str)) {
            return JsonUtil.fromBase64String(flowBase64Str);
        }
        return null;
    }

    // 清空流程
    public static void clearFlow(String chatSessionId, long flowId) {
        // Only the F_IT_ instance entry is removed. Node data and the runtime document stored
        // under other keys stay in the cache.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String key = buildFlowInstanceIdKey(flowId);
        appCache.remove(key);
        LocalMemoryCache localMemoryCache = EngineCache.getLocalCache(chatSessionId);
        // 清除本地Cache
        localMemoryCache.remove(key);
    }

    public static String buildFlowInstanceIdKey(long flowId) {
        // For example, flow id 1001 gives "F_IT_1001".
        return "F_IT_" + flowId;
    }

    public static Map<String, String> getFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        // The stored map is returned as the cache gives it back. A miss yields an immutable empty
        // map rather than null.
        Map<String, String> data = (Map<String, String>)appCache.get(flowNodeKey(flowId, nodeId), Map.class);

        if (data != null) {
            return data;
        }

        return Collections.emptyMap();
    }

    public static void setFlowNodeData(
            String chatSessionId, long flowId, int nodeId, Map<String, String> data) {
        // A null or empty map is ignored, so it cannot be used to wipe existing node data;
        // clearFlowNodeData does that.
        if (data == null || data.isEmpty()) {
            return;
        }
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put(flowNodeKey(flowId, nodeId), data);
    }

    public static void clearFlowNodeData(String chatSessionId, long flowId, int nodeId) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.remove(flowNodeKey(flowId, nodeId));
    }

    private static String flowNodeKey(long flowId, int nodeId) {
        // For example, flow 1001 and node 3 give "ND-1001-3". These keys are kept only in the app
        // cache, never in the local cache.
        return String.format("ND-%s-%s", flowId, nodeId);
    }

    public static void putContext(String chatSessionId, Context context) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        // The context is overwritten on every call.
        appCache.put("CTX-" + chatSessionId, context);
        // The RequestContext is stored only when none is cached yet, so the first caller's context
        // is kept until the entry is removed.
        if (StringUtils.isEmpty((String) appCache.get("RC-" + chatSessionId, String.class))) {
            appCache.put("RC-" + chatSessionId, SerializationUtils.serializeToBase64(RequestContext.get()));
        }
    }

    // 缓存中没有时从会话中获取并放入缓存
    public static Context getContext(String chatSessionId) {
        // Looks in the cache, then in the chat session, and caches a session hit. Never returns
        // null: when both miss, it logs an error and returns a fresh empty Context.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        Context context = (Context) appCache.get("CTX-" + chatSessionId, Context.class);
        if (context != null) {
            return context;
        }
        context = ChatSessionService.getChatContext(chatSessionId);
        if (context != null) {
            putContext(chatSessionId, context);
            return context;
        }

        log.error("Context error，chatSessionId:{}", chatSessionId);
        return new Context();
    }

    public static void restoreRequestContext(String chatSessionId) {
        // Does nothing when no RC- entry exists for the session.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        try {
            String rcBase64 = (String) appCache.get("RC-" + chatSessionId, String.class);
            if (rcBase64 != null) {
                RequestContext rc = (RequestContext) SerializationUtils.deSerializeFromBase64(rcBase64);
                // 恢复请求上下文，但保留当前线程的traceId
                String curTraceId = RequestContext.get().getTraceId();
                RequestContextCreator.restoreForThreadPool(rc);
                RequestContext.get().setTraceId(curTraceId);
                // Binds the restored context to the current thread.
                RequestContextThreadBinder.bind(RequestContext.get());
            }
        } catch (Exception e) {
            // An entry that fails to deserialize or restore is dropped, so later calls skip it
            // instead of failing again. The exception is logged and not rethrown.
            appCache.remove("RC-" + chatSessionId);
            log.error(e.getMessage(), e);
        }
    }

    // get RootPageIdContext
    public static RootPageIdContext getContextByRootPageId(String rootPageId) {
        // rootPageId both selects the cache and forms the key suffix. Returns null when nothing is
        // stored.
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        return (RootPageIdContext) appCache.get("RootPageId-" + rootPageId, RootPageIdContext.class);
    }

    // Map<rootPageId, RootPageIdContext>
    public static void putRootPageId2ChatSessionId(String rootPageId, RootPageIdContext rootPageIdContext) {
        IAppCache appCache = EngineCache.getAppCache(rootPageId);
        appCache.put("RootPageId-" + rootPageId, rootPageIdContext);
    }

    public static void putCache(String chatSessionId, String key, String value) {
        // Writes the key as given, with no session prefix, into the cache chosen by chatSessionId.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.put(key, value);
    }

    public static String getCache(String chatSessionId, String key) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        return (String) appCache.get(key, String.class);
    }

    public static void clearCache(String chatSessionId, String key) {
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        appCache.remove(key);
    }

    public static String getAndRemoveCache(String chatSessionId, String key) {
        // Returns null when the key is absent, and removes the entry only when a value was found.
        IAppCache appCache = EngineCache.getAppCache(chatSessionId);
        String val = (String) appCache.get(key, String.class);
        if (val != null) {
            appCache.remove(key);
        }
        return val;
    }

    // 放入流程运行时文档FLOW_RUNTIME_DOC
    public static void putRuntimeDoc(String chatSessionId, long flowId, FlowRuntime runtime) {
        // For example, flow 1001 is stored under "1001_FLOW_RUNTIME_DOC". WriteClassName embeds
        // type names, which the parser config must accept when getRuntime reads the document.
        FlowCacheData.putCache(
                chatSessionId,
                String.format("%s_%s", flowId, "FLOW_RUNTIME_DOC"),
                JSON.toJSONString(runtime.toJson(), SerializerFeature.WriteClassName));
    }

    public static FlowRuntime getRuntime(String chatSessionId, long flowId) {
        // Returns null when no runtime document is cached. Otherwise it builds an engine flow from
        // the cached context and flow instance and lets that flow restore its state from the
        // parsed document.
        String runtimeJson =
                getCache(chatSessionId, String.format("%s_%s", flowId, "FLOW_RUNTIME_DOC"));
        if (StringUtils.isNotEmpty(runtimeJson)) {
            Context context = FlowCacheData.getContext(chatSessionId);
            Flow gaiFlow = FlowCacheData.getFlowById(chatSessionId, flowId);
            kd.ai.gai.flow.flow.core.Flow flow = FlowUtils.buildFlow(context, gaiFlow);

            // Parsing with FLOW_RUNTIME_PARSER_CONFIG lets entries tagged with accepted class
            // names come back as those types instead of plain maps.
            Map<String, Object> runtimeDoc =
                    JSON.parseObject(
                            runtimeJson, Map.class, FLOW_RUNTIME_PARSER_CONFIG, new Feature[0]);
            return flow.fromJson(runtimeDoc);
        }
        return null;
    }
}
