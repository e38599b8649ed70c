/*
 * Abstract base class with no members, so subclasses inherit no state or behaviour.
 */
package kd.ai.gai.core.search.index.base;

public abstract class CollectionBaseParam {
}
