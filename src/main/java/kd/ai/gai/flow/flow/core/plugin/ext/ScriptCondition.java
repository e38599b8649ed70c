/*
 * A Condition backed by a Script. The expression is compiled in compile, or lazily on the first
 * test, and evaluated against a read-only map view of the execution's variables. The script's
 * result is then reduced to a boolean.
 */
package kd.ai.gai.flow.flow.core.plugin.ext;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.script.Script;

/**
 * A condition written as a script expression over the variables visible from the execution,
 * e.g. "!loopBreak_7". The result is read as JavaScript truth (null, false, 0 and "" are false).
 */
public class ScriptCondition implements Condition {
    private final String expression;
    /**
     * Volatile so a script compiled on one thread is seen by the others. Two threads testing for
     * the first time may both compile, and the last write wins.
     */
    private volatile Script script;

    public ScriptCondition(String expression) {
        this.expression = expression;
    }

    @Override
    public void compile(VariableScope scope) {
        // The scope is ignored; only the expression text matters.
        script = Script.compile(expression);
    }

    @Override
    public boolean test(Execution e) {
        // Covers a test that runs before compile; compile(null) is fine because the scope is
        // unused.
        if (script == null) {
            compile(null);
        }
        Object result = script.eval(new Variables(e));
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        if (result instanceof Number) {
            double d = ((Number) result).doubleValue();
            // For example, 0 and NaN give false, while -1 and 0.5 give true.
            return d != 0d && !Double.isNaN(d);
        }
        if (result instanceof String) {
            // For example, "" gives false, while "false" and "0" give true.
            return !((String) result).isEmpty();
        }
        // Any other non-null result, such as a list, counts as true.
        return result != null;
    }

    @Override
    public String toString() {
        return expression;
    }

    /** The variables seen from an execution, looked up by name on demand. */
    private static final class Variables extends AbstractMap<String, Object> {
        private final Execution e;

        Variables(Execution e) {
            this.e = e;
        }

        @Override
        public boolean containsKey(Object key) {
            // A variable holding null can still count as present when e.find resolves its name. A
            // key that is not a String throws ClassCastException.
            return e.find((String) key) != null || e.get((String) key) != null;
        }

        @Override
        public Object get(Object key) {
            return e.get((String) key);
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            // Empty, so size() is 0 and iteration shows nothing; only containsKey and get reach
            // the variables.
            return Collections.emptySet();
        }
    }
}
