/*
 * Base for tool kits: subclasses add functions with register, and Script's toJS turns the kit into
 * a script object with one callable member per registered function.
 */
package kd.ai.gai.flow.script.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of native functions; put into a script's map it is an object whose members are
 * the registered functions (e.g. OpenAPI.invokeOperation(...)).
 */
public abstract class AbstractToolKit {
    private final List<NativeFunction> functions = new ArrayList<>();

    protected void register(NativeFunction function) {
        functions.add(function);
    }

    /** The registered functions, in registration order. */
    public List<NativeFunction> getFunctions() {
        // This is a read-only view of the list, not a copy, so functions registered later also
        // show up in it.
        return Collections.unmodifiableList(functions);
    }

    /** Whether this tool kit serves the given object. */
    public abstract boolean isFor(Object object);
}
