/*
 * Contract for Java code that scripts call: name is the member name the function gets inside a
 * tool kit, and call receives converted arguments and returns a Java value that Script converts
 * back.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

/**
 * A Java function callable from scripts. Put it into the map given to Script.eval under the name
 * scripts call it by; ctx carries the same map as attributes (engine scope).
 */
public interface NativeFunction {

    String name();

    /** args arrive as plain Java values (String, Number, Boolean, Map, List or null). */
    Object call(ScriptContext ctx, Object[] args);
}
