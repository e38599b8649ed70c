/*
 * Builds the engine callback for the four node types that have one, using a static type-to-class
 * table and reflective construction; other node types get null without any message.
 */
package kd.ai.gai.core.flow.biz;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.callback.AskUserNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.PromptNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.QueryEntityNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.RepoReplyNodeCallbackImpl;
import kd.ai.gai.flow.flow.core.plugin.Callback;

/**
 * biz层NodeCallBack工厂
 */
public class NodeCallBackFactory {
    private static final Map<ProcessNodeType, Class<? extends Callback>> mapCallBack = new HashMap<>(3);

    static {
        mapCallBack.put(ProcessNodeType.AskUser, AskUserNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.Llm, PromptNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.RepoReply, RepoReplyNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.QueryEntity, QueryEntityNodeCallbackImpl.class);
    }

    public static Callback getCallBack(Context context,Flow gaiFlow, Action action) {
        Class<? extends Action> actionClass = (Class<? extends Action>) action.getClass();

        Class<? extends Callback> callbackClazz = mapCallBack.getOrDefault(action.getNodeType(), null);
        if (callbackClazz == null) {
            return null;
        }

        try {
            // The callback class needs a public constructor taking exactly Context, Flow and the
            // action's runtime class. Otherwise, or if the constructor throws, a RuntimeException
            // naming the action class is raised.
            return (Callback) callbackClazz.getConstructor(Context.class, Flow.class, actionClass).newInstance(context, gaiFlow, action);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to create NodeCallBack of [%s]",
                    actionClass.getSimpleName()), e);
        }
    }
}
