/*
 * Checks that the table-repository import and sync tasks copy source bills into repository rows.
 * The setup saves a bill object, a table repository whose three entries map bill fields to
 * repository columns, and three bills. The single test runs the import over two chosen bills, then
 * drives the click handler built by clickOn to read the result message, then runs the sync task
 * twice. The import must run before the syncs, because the row counts asserted later build on the
 * rows it wrote. rows() reads the repository back as text lines ordered by srcid so whole rows can
 * be compared.
 */
package kd.ai.gai.core.repo.exp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobFormInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The table-repository import tasks copy rows of the source bill into the repository. */
class TableRepoImportTest {

    /**
     * Fixed ids let rows() filter by REPO and let the test reload a bill by id.
     */
    private static final long BILL_OBJECT = 8400001L;
    private static final long REPO = 8400010L;
    /**
     * The import picks only the first two bills, while the sync's filter matches all three.
     */
    private static final long[] BILLS = {8400101L, 8400102L, 8400103L};

    @BeforeAll
    static void aBillAndATableRepositoryFedFromIt() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        object.set("id", BILL_OBJECT);
        object.set("number", "demo_webapibill");
        object.set("name", "演示单据");
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("gai_struct_repo");
        repo.set("id", REPO);
        repo.set("number", "TR_TEST_BILLS");
        repo.set("name", "演示单据知识(测试)");
        repo.set("repotype", "table");
        repo.set("srcbizobject", BILL_OBJECT);
        // Each pair is a repository column name and the bill field it copies; the loop's i + 1
        // gives fieldindex 1 to 3, and the assertions expect billno, textfield and integerfield in
        // datafield01_tag to datafield03_tag in that order.
        String[][] fields = {{"单据编号", "billno"}, {"说明", "textfield"}, {"金额", "integerfield"}};
        for (int i = 0; i < fields.length; i++) {
            DynamicObject entry = repo.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldname", fields[i][0]);
            entry.set("fieldindex", i + 1);
            entry.set("srcfieldkey", fields[i][1]);
        }
        // The bill object, the repository and the bills are saved in one call, so the setup
        // finishes before any test runs.
        SaveServiceHelper.save(new DynamicObject[]{object, repo,
                bill(BILLS[0], "TB-001", "北京出差住宿三晚", 1800, "2026-11-01 09:00:00"),
                bill(BILLS[1], "TB-002", "客户来访工作餐", 560, "2026-11-02 10:30:00"),
                bill(BILLS[2], "TB-003", "市内打车往返机场", 210, "2026-12-01 18:15:00")});
    }

    @Test
    void theImportTaskCopiesTheChosenBillRowsAndTheClickShowsTheResult() {
        // The repository id goes in as a String; batchKeys names the key "b1", whose value is the
        // comma-separated list of chosen bill ids.
        Map<String, Object> params = new HashMap<>();
        params.put("StructRepoID", String.valueOf(REPO));
        params.put("selectedCount", 2);
        params.put("batchKeys", "b1");
        params.put("b1", BILLS[0] + "," + BILLS[1]);
        ImportTableRepoDataTask task = new ImportTableRepoDataTask();
        // The click handler is built before run from the same params and the task's id.
        ImportTableRepoDataTaskClick click = clickOn(task, params);
        task.run(RequestContext.get(), params);

        assertEquals("COMPLETED", task.getTaskInfo().getStatus());
        assertEquals("true", JSON.parseObject(task.getTaskInfo().getData()).getString("success"));
        List<String> rows = rows();
        assertEquals(2, rows.size());
        // rows() orders by srcid, so index 0 is the first bill; "none" is the datastatus the
        // import leaves on the row.
        assertEquals(BILLS[0] + " none: TB-001 | 北京出差住宿三晚 | 1800", rows.get(0));
        assertEquals(BILLS[1] + " none: TB-002 | 客户来访工作餐 | 560", rows.get(1));

        // the task entry clicked after the end: the page shows the counts
        click.click(new ClickEventArgs(click.getParentView()));
        // Only the last action result is read, and its message reports the 2 of 2 records.
        List<?> actions = (List<?>) click.getParentView().getActionResult();
        assertEquals("导入完成。共2条记录，导入2条记录。", ((Map<?, ?>) actions.get(actions.size() - 1)).get("message"));

        // the sync task (the repository given by id as the scheduler passes it) takes only bills changed since the
        // last synced one: the first sync all three, then after a change only the changed one, updating its row
        Map<String, Object> sync = new HashMap<>();
        // The id is an int here, while the import got a String, so both forms must reach the same
        // repository.
        sync.put("StructRepoID", (int) REPO);
        // The filter goes in as a JSON array of serialized QFilter strings; "TB-%" matches all
        // three bills.
        sync.put("bizObjectFilterString", JSON.toJSONString(java.util.Collections.singletonList(
                new QFilter("billno", "like", "TB-%").toSerializedString())));
        SyncDataToTableRepoTask first = new SyncDataToTableRepoTask();
        // Each run gets a fresh copy so both syncs start from identical parameters.
        first.run(RequestContext.get(), new HashMap<>(sync));
        assertEquals(3, JSON.parseObject(first.getTaskInfo().getData()).getIntValue("dealCount"));
        // dealCount is 3 but there are still 3 rows, so the two imported bills were not copied a
        // second time.
        assertEquals(3, rows().size());

        DynamicObject changed = BusinessDataServiceHelper.loadSingle(BILLS[1], "demo_webapibill");
        changed.set("textfield", "客户来访工作餐(含茶歇)");
        // This modify time is later than every saved bill, so the second sync picks up the change.
        changed.set("modifytime", Timestamp.valueOf("2026-12-05 08:00:00"));
        SaveServiceHelper.save(new DynamicObject[]{changed});
        SyncDataToTableRepoTask second = new SyncDataToTableRepoTask();
        second.run(RequestContext.get(), new HashMap<>(sync));
        // the bill of 2026-12-01 (the last synced time) and the changed one
        assertEquals(2, JSON.parseObject(second.getTaskInfo().getData()).getIntValue("count"));
        // Still 3 rows: the changed bill's row is updated, not added.
        assertEquals(3, rows().size());
        assertTrue(rows().contains(BILLS[1] + " none: TB-002 | 客户来访工作餐(含茶歇) | 560"));
    }

    /**
     * Opens a main view, shows the repository form in it, and uses that page as the parent view,
     * whose getActionResult the test reads after the click.
     */
    private static ImportTableRepoDataTaskClick clickOn(ImportTableRepoDataTask task, Map<String, Object> params) {
        IFormView main = SessionManager.getCurrent().openView(new FormShowParameter());
        FormShowParameter page = new FormShowParameter();
        page.setFormId("gai_struct_repo");
        main.showForm(page);
        JobInfo job = new JobInfo();
        job.setAppId("gai");
        job.setTaskClassname(ImportTableRepoDataTask.class.getName());
        job.setParams(params);
        ImportTableRepoDataTaskClick click = new ImportTableRepoDataTaskClick();
        click.setJobFormInfo(new JobFormInfo(job));
        click.setTaskId(task.getTaskId());
        click.setMainView(main);
        click.setParentView(SessionManager.getCurrent().getView(page.getPageId()));
        return click;
    }

    /**
     * modifytime is what the sync compares against its last synced time.
     */
    private static DynamicObject bill(long id, String no, String text, int amount, String modified) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_webapibill");
        bill.set("id", id);
        bill.set("billno", no);
        bill.set("textfield", text);
        bill.set("integerfield", amount);
        bill.set("modifytime", Timestamp.valueOf(modified));
        return bill;
    }

    /**
     * Reads the repository's rows ordered by srcid as "srcid status: col1 | col2 | col3".
     */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_table_repo",
                "srcid,datastatus,datafield01_tag,datafield02_tag,datafield03_tag",
                new QFilter[]{new QFilter("structrepo", "=", REPO)}, "srcid")) {
            out.add(row.getLong("srcid") + " " + row.getString("datastatus") + ": " + row.getString("datafield01_tag")
                    + " | " + row.getString("datafield02_tag") + " | " + row.getString("datafield03_tag"));
        }
        return out;
    }
}
