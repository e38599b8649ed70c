/*
 * Handles a click on the import task: once the task has ended it reads the result map the task
 * sent as custom data and shows a summary, otherwise it opens the scheduler's progress form on the
 * page that started the task.
 */
package kd.ai.gai.core.repo.exp;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class ImportTableRepoDataTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView parentView = this.getParentView();

        if (taskInfo.isTaskEnd()) {
            showTaskResult(parentView, taskInfo);
        } else {
            showProgressForm(parentView);
        }
    }
    private void showTaskResult(IFormView parentView, TaskInfo taskInfo) {
        boolean bNeedSendAction = true;
        // When the starting page is gone the message goes to the main view, and no form action is
        // sent since there is no other view to refresh.
        if (parentView == null) {
            parentView = this.getMainView();
            bNeedSendAction = false;
        }
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        // success is compared as text, matching the strings the task writes; missing keys default
        // to failure, zero counts and an empty error.
        boolean bSuccess = data.getOrDefault("success", "false").equals("true");
        int dealCount = Integer.parseInt(data.getOrDefault("dealCount", "0").toString());
        int count = Integer.parseInt(data.getOrDefault("count", "0").toString());
        String error = data.getOrDefault("error", "").toString();
        if (bSuccess) {
            parentView.showMessage(String.format("导入完成。共%s条记录，导入%s条记录。", count, dealCount));
        } else {
            // The detail pane adds the trace id and the scheduler's failure reason to the task's
            // own error text.
            parentView.showErrMessage(String.format("导入失败。\n%s", error),
                    String.format("失败详细信息:\ntraceId:%s\n%s", taskInfo.getTraceId(), taskInfo.getFailureReason())
            );
        }
        if (bNeedSendAction) {
            this.getMainView().sendFormAction(parentView);
        }
    }
    private void showProgressForm(IFormView parentView) {
        if (parentView == null) {
            this.getMainView().showMessage("启动任务的页面已经关闭，不能再打开进度界面");
            return;
        }
        // Opens the progress form only when none exists yet, so repeated clicks while it is open
        // do nothing.
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
                showParameter.setCaption(getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
            // The form gets the serialized job info, service app id and task id as custom
            // parameters.
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
            parentView.showForm(showParameter);
            this.getMainView().sendFormAction(parentView);
            setProgressPageId(showParameter.getPageId());
        }
    }
}
