// Stand-in of the host platform API (kd.bos): runs JavaScript through the JSR-223 Rhino engine (org.mozilla:rhino-engine on the classpath).
package kd.bos.script;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ScriptExecutor {
    /**
     * Run first in every evaluation (on the script's first line, so line numbers stay as written): Java strings,
     * numbers and booleans reached through bound Java objects (e.g. $input.get('x')) become JavaScript values.
     */
    private static final String PRELUDE = "(function(){Packages.org.mozilla.javascript.Context.getCurrentContext()"
            + ".getWrapFactory().setJavaPrimitiveWrap(false);})();";

    private final ScriptEngine engine;
    private final Bindings bindings;

    private ScriptExecutor(ScriptEngine engine) {
        this.engine = engine;
        this.bindings = engine.createBindings();
    }

    public static ScriptExecutor create() {
        ScriptEngine engine = new ScriptEngineManager(ScriptExecutor.class.getClassLoader()).getEngineByName("rhino");
        if (engine == null) {
            throw new KDException(new ErrorCode("script.engine", "No JavaScript engine: %s"),
                    "org.mozilla:rhino-engine is not on the classpath");
        }
        return new ScriptExecutor(engine);
    }

    /** Lets the initialiser bind the script's variables. */
    public void init(Consumer<ScriptContext> initializer) {
        initializer.accept(bindings::put);
    }

    /** Opens the script scope of the host; the stand-in keeps its scope in the bindings, so there is nothing to open. */
    public void begin() {
    }

    /** Closes the script scope (nothing to release here). */
    public void end() {
    }

    /** Runs the script; its value comes back as plain Java (Number, String, Boolean, Date, Map, List or null). */
    public Object exec(String script) {
        try {
            return toJava(engine.eval(PRELUDE + script, bindings));
        } catch (ScriptException e) {
            throw new KDException(new ErrorCode("script.error", "Script error: %s"), e.getMessage(), e);
        }
    }

    private Object toJava(Object v) {
        if (v == null) {
            return null;
        }
        String cls = v.getClass().getName();
        if (cls.equals("org.mozilla.javascript.Undefined")) {
            return null;
        }
        if (cls.equals("org.mozilla.javascript.NativeDate")) {
            try {
                return new Date(((Number) ((Invocable) engine).invokeMethod(v, "getTime")).longValue());
            } catch (Exception e) {
                return null;
            }
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) {
                long l = (long) d;
                return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
            }
            return d;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof String) {
            return v;
        }
        if (v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(toJava(o));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), toJava(e.getValue()));
            }
            return map;
        }
        if (cls.startsWith("org.mozilla.javascript.")) {
            try { // a wrapped Java object
                Method unwrap = v.getClass().getMethod("unwrap");
                Object inner = unwrap.invoke(v);
                return inner == v ? v : toJava(inner);
            } catch (ReflectiveOperationException e) {
                return v.toString();
            }
        }
        return v;
    }
}
