package kd.ai.gai.core.engine.flow;

/**
 * 循环中断action
 */
public class BreakLoopAction extends Action {

}
