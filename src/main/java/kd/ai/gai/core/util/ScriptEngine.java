/*
 * Singleton that compiles each distinct condition script once, keeps the compiled Script in a
 * LocalCache keyed by the script text, and evaluates it against the caller's context map on every
 * call.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.ai.gai.flow.data.LocalCache;
import kd.ai.gai.flow.script.Script;

/**
 * Runs the condition scripts of transitions: JavaScript (Rhino) through
 * kd.ai.gai.flow.script.Script, so the same globals apply (the entries of the map, println, JSON,
 * parseFloat, and any NativeFunction or tool kit put into the map). Compiled scripts are cached
 * by their text.
 */
public class ScriptEngine {
    private static final ScriptEngine ENGINE = new ScriptEngine();

    private final LocalCache<String, Script> compiled = new LocalCache<>(512);

    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    /** The value of the script run with ctx as its globals (a condition gives a Boolean). */
    public Object runScript(String script, Map<String, Object> ctx) {
        Script s = compiled.get(script);
        if (s == null) {
            // Compilation receives the ctx of the first call for a given text; later calls with
            // the same text reuse that compiled script with their own ctx.
            s = Script.compile(script, ctx);
            compiled.put(script, s);
        }
        return s.eval(ctx);
    }
}
