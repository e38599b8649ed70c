/*
 * Configures a declared transition, mainly its guarding Condition.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.plugin.Condition;

public interface TransitionBuilder {

    TransitionBuilder setCondition(Condition condition);
}
