/*
 * Base bean holding only the task id, set by the constructor or the setter, which groups one
 * call's step logs together.
 */
package kd.ai.gai.core.trace.entity;

/**
 * 大模型调用各步骤日志（向量检索、可信层、提示词）的父类，记录所属的大模型任务 id。
 * 同一次调用的各步骤以 taskId 归为一组展示。
 */
public class BaseLLMLog {

    private String taskId;

    public BaseLLMLog() {
    }

    public BaseLLMLog(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
