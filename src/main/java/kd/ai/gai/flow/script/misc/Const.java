/*
 * Wraps one value set once in the constructor; get always returns that same reference.
 */
package kd.ai.gai.flow.script.misc;

/**
 * Holder of a value fixed at construction, e.g. a shared singleton.
 */
public final class Const<T> {
    private final T value;

    public Const(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
