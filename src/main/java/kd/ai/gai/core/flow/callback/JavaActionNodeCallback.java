/*
 * Callback for Java action nodes that injects nothing: compile is empty and inject returns true
 * without reading the execution or params, so resuming such a node adds no node properties.
 */
package kd.ai.gai.core.flow.callback;

import kd.ai.gai.core.flow.application.MessageNodeApplication;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class JavaActionNodeCallback  implements Callback {
    private static final Log log = LogFactory.getLog(MessageNodeApplication.class);

    @Override
    public void compile(VariableScope scope) {
        // 空方法
    }

    @Override
    public boolean inject(Execution e, Object params) {
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
