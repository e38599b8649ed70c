/*
 * Reports export status with a line value, then a final outcome and message.
 */
package kd.ai.gai.core.repo.exp;

public interface RepoExpCallbackListener {
	/**
	 * 更新处理状态
	 */
	void updateStatus(ExpStatusEnum status, int line);
	/**
	 * 更新执行结果
	 */
	void operationResult(boolean success, String message);
}
