/*
 * Read-only view of a built node: its id, title, attributes and owning flow.
 */
package kd.ai.gai.flow.flow.core;

/** A node of a built flow. */
public interface Node {

    String getId();

    String getTitle();

    Object getAttribute(String name);

    Flow getFlow();
}
