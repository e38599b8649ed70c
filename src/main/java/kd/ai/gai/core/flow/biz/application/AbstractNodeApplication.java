/*
 * Base class for flow nodes that act both as the application doing a node's work and as the
 * listener for its lifecycle events. On each event, execute runs these steps in order: it creates
 * the trace log on ON_CREATED, records the node's ready order on ON_READY, checks the session's
 * cancellation flag, calls the subclass hook and then saves the trace log. If any step throws,
 * execute saves an error trace and rethrows. Its finally block clears the node's variables once
 * the node completes, terminates or transfers, or when it suspends with a runtime error. The
 * separate invoke path checks for cancellation, runs the subclass business logic and then caches
 * debug variable values.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.DebugNodeExecution;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.listener.EventParser;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 节点applicationImpl 的父类
 * 1.负责监听创建事件，保存节点执行日志
 */
public abstract class AbstractNodeApplication<T extends Action> extends DebugNodeExecution<T>
        implements Application, Listener {

    private static final Log logger = LogFactory.getLog(AbstractNodeApplication.class);

    /**
     * Prefix for root-memory keys that map a node id to the order in which that node became ready,
     * e.g. "NODE_ID_AT_" followed by the id.
     */
    public static final String PROPERTY_NODE_ID_AT = "NODE_ID_AT_";
    /**
     * Root-memory counter that holds the next order number to hand out; saveNodeAt treats a
     * missing counter as 1.
     */
    private static final String PROPERTY_NODE_INDEX = "NODE_INDEX";


    protected AbstractNodeApplication(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }


    /**
     * 业务具体功能的实现
     *
     * @param e
     */
    protected abstract void onApplicationInvoke(Execution e);

    /**
     * Called by execute for every event, after the trace log and ready order are handled and the
     * cancellation check is done, and before the success trace log is saved.
     */
    protected void onListenerEvent(Execution e, Event event) {
        // 默认不做处理，若有需要可子类重写
    }


    /**
     * 流程是否被取消  判断条件   cacheData
     */
    protected void flowCancelledJudge(Context context, Execution e) {
        // Reads a flag from the session-scoped cache: only the string "true" (any case) terminates
        // the runtime, and an empty or any other value leaves the flow running.
        String flowCancelled = FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled");
        if (StringUtils.isNotEmpty(flowCancelled) && Boolean.parseBoolean(flowCancelled)) {
            e.getRuntime().terminate();
        }
    }


    @Override
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void execute(Execution e) {

        // The event comes from the current execution label and is parsed before the try block, so
        // the finally block can still see it when a step throws.
        Event event = EventParser.parse(e.current().getLabel());
        try {
            // 1、初始化调用日志对象
            initTraceLog(e, event);
            // 2、持久化节点号
            saveNodeAt(e, event);
            // 3、判断流程是否被取消
            flowCancelledJudge(context, e);
            // 4、子类具体实现
            onListenerEvent(e, event);
            // 5、保存成功执行日志
            saveNodeTraceLog(e, event);
        } catch (KDException | kd.ai.gai.exception.KDException ex) {
            // KD exceptions are logged, recorded in the error trace and rethrown unchanged, so
            // their original error details reach the caller.
            logger.error(ex);
            // 保存错误日志
            saveErrorTraceLog(e, ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex);
            // 保存错误日志
            saveErrorTraceLog(e, ex);
            // Any other exception is also recorded in the error trace, then wrapped in a
            // KDBizException that carries the node's name and the original message.
            throw new KDBizException(ex, Errors.nodeExecuteError(action.getName(), ex.getMessage()));
        } finally {
            // 【删除该节点的所有变量】
            if (event == Event.ON_COMPLETED 
            		|| event == Event.ON_TERMINATED || event == Event.ON_TRANSFERRED) {
                // 在 onCompleted 阶段清空当前节点所有变量
                clearProperties(e);
            }
            // 【挂起时仅在出错后清理节点变量】
            if (event == Event.ON_SUSPENED) {
            	// On suspension the node's variables are kept, and they are cleared only when the
            	// runtime has recorded an error.
            	if (e.getRuntime().getError() != null) {
            		clearProperties(e);
            	}
            }
        }
    }

    /**
     * 是否需要保存调用日志
     *
     * @param e
     * @param event
     */
    private void initTraceLog(Execution e, Event event) {

        // The attribute must hold a Boolean for this cast; a missing or false value means no log
        // object is created here.
        Object bRequireTraceLog = e.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
        if (bRequireTraceLog == null || (boolean) bRequireTraceLog == false) {
            return;
        }
        if (event == Event.ON_CREATED) {
            // 初始化日志对象
            createLog(e);
        }
    }


    private void saveNodeAt(Execution e, Event event) {
        // The ready order is recorded only on ON_READY, once for each time the node becomes ready.
        if (event != Event.ON_READY) {
            return;
        }
        DataArea rootMemory = e.getRuntime().getRootMemory();
        // Example: the first node to become ready finds no counter and gets 1, and the counter
        // becomes 2; the third node to become ready gets 3.
        Object nodeIndex = rootMemory.getProperty(PROPERTY_NODE_INDEX);
        if (nodeIndex == null) {
            nodeIndex = 1;
        }
        Object currentNodeId = e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
        // A node without a NODE_ID attribute gets no entry and does not advance the counter.
        if (currentNodeId != null) {
            rootMemory.setProperty(PROPERTY_NODE_ID_AT + currentNodeId, nodeIndex);
            rootMemory.setProperty(PROPERTY_NODE_INDEX, ((int) nodeIndex) + 1);

        }

    }


    /**
     * Unlike execute, invoke saves no error trace, and cacheDebugVarValue runs only when
     * onApplicationInvoke returns normally.
     */
    public void invoke(Execution e) {

        try {

            // 2、判断流程是否被取消
            flowCancelledJudge(context, e);
            // 3、节点具体业务实现
            onApplicationInvoke(e);
            cacheDebugVarValue(e);
        } catch (KDException | kd.ai.gai.exception.KDException ex) {
            logger.error(ex);
            throw ex;
        } catch (Exception ex) {
            logger.error(ex);
            // Non-KD failures are wrapped with the node name, in the same way as in execute.
            throw new KDBizException(ex, Errors.nodeExecuteError(action.getName(), ex.getMessage()));
        }

    }


    private void clearProperties(Execution e) {
        // 清除节点缓存
        Map<String, ?> mapProperties = e.getProperties();
        // Removes every property held on this node's execution.
        for (Map.Entry<String, ?> entry : mapProperties.entrySet()) {
            e.clearProperty(entry.getKey());
        }
    }


}
