/*
 * Contract for one step that adjusts a parsed filter for a given entity.
 */
package kd.ai.gai.core.nl2filter;

public interface IFilterPostProcessor {
    Filter postProcess(String entityNumber, Filter filter);
}
