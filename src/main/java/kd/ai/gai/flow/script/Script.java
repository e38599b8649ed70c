/*
 * Compiles JavaScript source once with Rhino and runs it many times, each run against a fresh
 * top-level scope. compile produces the Rhino script, retrying it as an immediately invoked
 * function when the parser rejects a top-level return; eval builds a Globals scope whose prototype
 * is the sealed SHARED scope, runs the script and converts the result with toJava. Java values
 * enter the script lazily through Globals.get and toJS, and NativeCall converts arguments with
 * toJava before calling a NativeFunction and converts its result back with toJS. Every use of
 * Rhino is bracketed by enter and Context.exit on the calling thread.
 */
package kd.ai.gai.flow.script;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.flow.script.core.AbstractToolKit;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * A compiled script (JavaScript, run by Rhino). The map given to eval supplies the globals: plain
 * values (maps and lists become script objects and arrays), NativeFunctions (callable by name) and
 * AbstractToolKits (objects whose members are their functions). Besides the standard objects
 * (JSON, parseFloat, Math, ...) scripts have println. The value of the last statement is the
 * result, or that of a top-level return. A compiled script may be run by several threads at once.
 */
public final class Script {
    private static final int LANGUAGE_VERSION = Context.VERSION_ES6;
    /** Standard objects and println, sealed and shared by every run as the globals' prototype. */
    private static final ScriptableObject SHARED = initShared();

    private final org.mozilla.javascript.Script compiled;

    private Script(org.mozilla.javascript.Script compiled) {
        this.compiled = compiled;
    }

    /** Compiles src; ctx names the globals the script will get (they are bound by eval). */
    public static Script compile(String src, Map<String, Object> ctx) {
        return compile(src);
    }

    public static Script compile(String src) {
        Context cx = enter();
        try {
            try {
                // Error line numbers count from 1 under the source name script.
                return new Script(cx.compileString(src, "script", 1, null));
            } catch (EvaluatorException ex) {
                // Only the parser's invalid-return error triggers the retry; any other syntax
                // error, or one without a message, propagates unchanged.
                if (ex.getMessage() == null || !ex.getMessage().contains("invalid return")) {
                    throw ex;
                }
                // a top-level return: run the code as a function body, keeping line numbers
                return new Script(cx.compileString("(function(){" + src + "\n})()", "script", 1, null));
            }
        } finally {
            // Pairs the Context.enter in enter(); without it the thread would keep its Context
            // entered after compiling.
            Context.exit();
        }
    }

    /** Runs the script with the entries of ctx as globals and returns its value as plain Java. */
    public Object eval(Map<String, Object> ctx) {
        // A null map behaves like an empty one, so the script sees only the shared standard
        // objects and println.
        Map<String, Object> globals = ctx == null ? Collections.<String, Object>emptyMap() : ctx;
        SimpleScriptContext scriptContext = new SimpleScriptContext();
        // The bindings get a copy of the globals, so a NativeFunction that changes ENGINE_SCOPE
        // attributes leaves the caller's map alone, while Globals still reads from the caller's
        // map.
        scriptContext.setBindings(new SimpleBindings(new HashMap<>(globals)), ScriptContext.ENGINE_SCOPE);
        Context cx = enter();
        try {
            // A new Globals per run keeps variables that one run defines from reaching another run
            // of the same compiled script.
            Globals scope = new Globals(globals, scriptContext);
            scope.setPrototype(SHARED);
            // With no parent, Globals is the top-level scope; names found neither here nor in
            // SHARED are unresolved.
            scope.setParentScope(null);
            // exec returns the value of the last expression statement, or the wrapper function's
            // return value, and it is converted while the Context is still entered.
            return toJava(compiled.exec(cx, scope));
        } finally {
            Context.exit();
        }
    }

    /**
     * Every Rhino use here goes through this method, so compile, run and the shared scope all use
     * the same language version and interpreter mode; each call must be matched by Context.exit on
     * the same thread.
     */
    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(LANGUAGE_VERSION);
        // Level -1 selects Rhino's interpreter, so compiling generates no Java bytecode.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private static ScriptableObject initShared() {
        Context cx = enter();
        try {
            // initSafeStandardObjects with sealed true gives the standard objects without the ones
            // that reach Java packages and classes, and seals them.
            ScriptableObject scope = cx.initSafeStandardObjects(null, true);
            ScriptableObject.putProperty(scope, "println", new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    StringBuilder sb = new StringBuilder();
                    for (Object arg : args) {
                        // Arguments are converted with script string rules and joined by single
                        // spaces; e.g. println('a', 1, true) prints "a 1 true".
                        sb.append(sb.length() == 0 ? "" : " ").append(Context.toString(arg));
                    }
                    System.out.println(sb);
                    return Undefined.instance;
                }
            });
            // Sealing makes the scope itself unmodifiable, which is what lets concurrent runs
            // share it as a prototype.
            scope.sealObject();
            return scope;
        } finally {
            Context.exit();
        }
    }

    /** Top-level scope: own properties first, then a global from the map (converted once). */
    private static final class Globals extends ScriptableObject {
        private static final long serialVersionUID = 1L;
        private final transient Map<String, Object> source;
        private final transient ScriptContext scriptContext;

        Globals(Map<String, Object> source, ScriptContext scriptContext) {
            this.source = source;
            this.scriptContext = scriptContext;
        }

        @Override
        public String getClassName() {
            return "global";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            // A map entry counts as defined even before its first get has converted it.
            return super.has(name, start) || source.containsKey(name);
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object value = super.get(name, start);
            // A map entry is converted on its first read and stored as an own property, so later
            // reads return the same script object and the script's changes to it last for the run.
            // Since the prototype is consulted only when this returns NOT_FOUND, a map entry named
            // JSON hides the standard JSON object.
            if (value == NOT_FOUND && source.containsKey(name)) {
                value = toJS(source.get(name), this, scriptContext);
                super.put(name, this, value);
            }
            return value;
        }
    }

    /** A NativeFunction seen from the script. */
    private static final class NativeCall extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final transient NativeFunction function;
        private final transient ScriptContext scriptContext;

        NativeCall(NativeFunction function, ScriptContext scriptContext) {
            this.function = function;
            this.scriptContext = scriptContext;
        }

        @Override
        public String getFunctionName() {
            return function.name();
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Each argument passes through toJava, so the function receives String,
            // Integer/Long/Double, Boolean, Date, Map, List or null, and its result is converted
            // back in the caller's scope.
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = toJava(args[i]);
            }
            return toJS(function.call(scriptContext, javaArgs), scope, scriptContext);
        }
    }

    /**
     * Converts a Java value into a script value, recursing through maps, collections and arrays;
     * null, strings, numbers, booleans and existing script objects pass through unchanged.
     */
    static Object toJS(Object value, Scriptable scope, ScriptContext scriptContext) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Scriptable) {
            return value;
        }
        Context cx = Context.getCurrentContext();
        if (value instanceof Character) {
            // A Character becomes a one-character string rather than a wrapped Java object.
            return value.toString();
        }
        if (value instanceof NativeFunction) {
            return new NativeCall((NativeFunction) value, scriptContext);
        }
        if (value instanceof AbstractToolKit) {
            // Each conversion builds a new plain object with one NativeCall per registered
            // function; if two functions share a name, the later one replaces the earlier.
            Scriptable kit = cx.newObject(scope);
            for (NativeFunction function : ((AbstractToolKit) value).getFunctions()) {
                ScriptableObject.putProperty(kit, function.name(), new NativeCall(function, scriptContext));
            }
            return kit;
        }
        if (value instanceof Map) {
            Scriptable obj = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so a null key becomes "null", and
                // keys 1 and "1" collide, the later in iteration winning.
                ScriptableObject.putProperty(obj, String.valueOf(e.getKey()), toJS(e.getValue(), scope, scriptContext));
            }
            return obj;
        }
        // Collections and Java arrays, including primitive arrays read through reflection, become
        // script arrays in iteration order; e.g. new int[]{1, 2} becomes [1, 2].
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            Object[] elements = new Object[items.size()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = toJS(items.get(i), scope, scriptContext);
            }
            return cx.newArray(scope, elements);
        }
        if (value instanceof Date) {
            // A Date becomes a script Date built from its epoch milliseconds, the form toJava
            // turns back into a Date.
            return cx.newObject(scope, "Date", new Object[]{(double) ((Date) value).getTime()});
        }
        // Any other object goes through fastjson: if it serializes as a JSON object or array, that
        // structure is converted as above, so bean getters become properties; otherwise Rhino
        // wraps the object itself.
        Object json = JSON.toJSON(value);
        return json instanceof Map || json instanceof List ? toJS(json, scope, scriptContext) : Context.javaToJS(value, scope);
    }

    /** Script value to plain Java: String, Integer/Long/Double, Boolean, Date, Map, List or null. */
    static Object toJava(Object value) {
        // Script undefined and NOT_FOUND both become null.
        if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return null;
        }
        if (value instanceof Wrapper) {
            // Wrapped Java objects, such as those made by Context.javaToJS, come back as the
            // original object.
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            // Rhino may hold strings as CharSequence types other than String, such as ConsString,
            // so they are flattened here.
            return value.toString();
        }
        if (value instanceof Number) {
            if (!(value instanceof Double || value instanceof Float)) {
                return value;
            }
            double d = ((Number) value).doubleValue();
            // Whole doubles become Integer when they fit in int and Long otherwise; the 9.0E15
            // bound stays below 2^53, where every whole double is still exact. E.g. 42.0 gives
            // Integer 42, 3.0E10 gives Long 30000000000, 2.5 stays Double, and NaN fails d ==
            // rint(d) and stays Double.
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) {
                long l = (long) d;
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return d;
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            // Elements are read by index up to the length, so holes in a sparse array come back as
            // null.
            List<Object> list = new ArrayList<>((int) array.getLength());
            for (int i = 0; i < array.getLength(); i++) {
                list.add(toJava(array.get(i, array)));
            }
            return list;
        }
        if (value instanceof Function) {
            // Functions have no plain Java form; a function stored as an object property therefore
            // becomes a null map value.
            return null;
        }
        if (value instanceof Scriptable) {
            Scriptable obj = (Scriptable) value;
            // Script Dates are recognized by class name and rebuilt from getTime, so they come
            // back as java.util.Date instead of an empty map.
            if ("Date".equals(obj.getClassName())) {
                return new Date((long) Context.toNumber(ScriptableObject.callMethod(obj, "getTime", new Object[0])));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            // getIds lists the object's own enumerable properties, with Integer ids for index-like
            // keys, so each is read with the matching get overload; the LinkedHashMap keeps that
            // order and the keys become strings.
            for (Object id : obj.getIds()) {
                Object v = id instanceof Integer ? obj.get((Integer) id, obj) : obj.get(id.toString(), obj);
                map.put(id.toString(), toJava(v));
            }
            return map;
        }
        return value;
    }
}
