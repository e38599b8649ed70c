/*
 * Defines the two keys process_group and group.
 */
package kd.ai.gai.core.constant.agent;

/**
 * 助手流程组件配置
 */
public class ProcessKeyConst {
	public static final String PROCESS_GROUP = "process_group";
	public static final String GROUP = "group";
}
