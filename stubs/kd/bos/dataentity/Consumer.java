// Stand-in of the host platform API (kd.bos): a one-argument callback.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
