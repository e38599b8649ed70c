/*
 * Empty Action subclass; all behavior and state come from Action.
 */
package kd.ai.gai.core.engine.flow;

public class StartLoopAction extends Action{
    
}
