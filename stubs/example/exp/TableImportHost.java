// Host example (stand-in host, not the host's code): plays the table-repository page that starts an import job and
// the scheduler's click on its task entry. It opens the main page and the repository page, starts
// ImportTableRepoDataTask with the given parameters, clicks the task entry while it runs (the handler opens the
// progress form) and after it ended (the handler shows the result), and returns what the pages were asked to show and
// the repository's rows.
package example.exp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.exp.ImportTableRepoDataTask;
import kd.ai.gai.core.repo.exp.ImportTableRepoDataTaskClick;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TableImportHost {

    private TableImportHost() {
    }

    public static Map<String, Object> importAndClick(Map<String, Object> params) {
        FormShowParameter mainParam = new FormShowParameter();
        mainParam.setFormId("bos_portal_main");
        IFormView mainView = SessionManager.getCurrent().openView(mainParam);
        FormShowParameter repoParam = new FormShowParameter();
        repoParam.setFormId("gai_struct_repo");
        mainView.showForm(repoParam);
        IFormView repoView = SessionManager.getCurrent().getView(repoParam.getPageId());

        JobInfo job = new JobInfo();
        job.setAppId("gai");
        job.setName("导入表格知识数据");
        job.setTaskClassname(ImportTableRepoDataTask.class.getName());
        job.setParams(params);
        JobFormInfo jobForm = new JobFormInfo(job);
        jobForm.setCaption("导入表格知识数据");

        ImportTableRepoDataTask task = new ImportTableRepoDataTask();
        ImportTableRepoDataTaskClick click = new ImportTableRepoDataTaskClick();
        click.setJobFormInfo(jobForm);
        click.setTaskId(task.getTaskId());
        click.setParentView(repoView);
        click.setMainView(mainView);

        Map<String, Object> out = new LinkedHashMap<>();
        // the user clicks the task entry before the task has ended: the progress form
        click.click(new ClickEventArgs(repoView));
        out.put("clickWhileRunning", repoView.getActionResult());
        try {
            task.run(RequestContext.get(), new LinkedHashMap<>(params));
        } catch (RuntimeException e) {
            out.put("taskError", e.getMessage());
        }
        // and once it has ended: the result
        click.click(new ClickEventArgs(repoView));
        List<?> actions = (List<?>) repoView.getActionResult();
        out.put("clickAfterEnd", actions.subList(((List<?>) out.get("clickWhileRunning")).size(), actions.size()));
        out.put("mainView", mainView.getActionResult());
        out.put("task", task.getTaskInfo());
        out.put("repoRows", rows(params.get("StructRepoID")));
        return out;
    }

    private static List<String> rows(Object repoId) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_table_repo",
                "srcid,datastatus,datafield01_tag,datafield02_tag,datafield03_tag",
                new QFilter[]{new QFilter("structrepo", "=", Long.parseLong(String.valueOf(repoId)))}, "srcid")) {
            out.add(row.getLong("srcid") + " " + row.getString("datastatus") + ": " + row.getString("datafield01_tag")
                    + " | " + row.getString("datafield02_tag") + " | " + row.getString("datafield03_tag"));
        }
        return out;
    }
}
