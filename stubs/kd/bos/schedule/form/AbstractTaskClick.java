// Stand-in of the host platform API (kd.bos): base of the handler clicked on a task started from a form. No UI
// calls it here: whoever hosts it gives it the job, the task id and the views (setters) and calls click.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private JobFormInfo jobFormInfo;
    private String taskId;
    private IFormView parentView;
    private IFormView mainView;
    private String progressPageId;

    /** The base handler does nothing. */
    public void click(ClickEventArgs e) {
    }

    public JobFormInfo getJobFormInfo() { return jobFormInfo; }

    public String getTaskId() { return taskId; }

    /** The page that started the task, or null when it was closed. */
    public IFormView getParentView() { return parentView; }

    public IFormView getMainView() { return mainView; }

    /** The task's state: its TaskInfo when it ran in this JVM, else a not-ended TaskInfo of that id. */
    public TaskInfo queryTask() {
        TaskInfo info = AbstractTask.queryTaskInfo(taskId);
        if (info == null) {
            info = new TaskInfo();
            info.setId(taskId);
        }
        return info;
    }

    /** Whether the progress form recorded by setProgressPageId is still open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && SessionManager.getCurrent().getView(progressPageId) != null;
    }

    public void setProgressPageId(String pageId) { this.progressPageId = pageId; }

    public String getProgressPageId() { return progressPageId; }

    /** Stand-in only: the job, task and views the handler works for. */
    public void setJobFormInfo(JobFormInfo jobFormInfo) { this.jobFormInfo = jobFormInfo; }

    public void setTaskId(String taskId) { this.taskId = taskId; }

    public void setParentView(IFormView parentView) { this.parentView = parentView; }

    public void setMainView(IFormView mainView) { this.mainView = mainView; }
}
