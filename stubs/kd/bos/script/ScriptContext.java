// Stand-in of the host platform API (kd.bos): the variables a script sees.
package kd.bos.script;

public interface ScriptContext {
    /** Binds a variable of the script. */
    void set(String name, Object value);
}
