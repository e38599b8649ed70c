/*
 * Sets up an app with four menus and two rows already in aikm_menu, runs the sync task with a
 * knowledge base number and an app id, then reads back each aikm_menu row whose number starts with
 * p12t. Each row's first segment tag is compared with the expected text, which joins the app
 * number, the app name without spaces, the menu number, the menu name without spaces and the
 * description when there is one.
 */
package kd.ai.gai.core.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The menu sync task run as the scheduler runs it, with its configuration: the knowledge base aikm_menu gets the
 * app's home entry and its bill menus (not a menu without a bill, nor one whose bill has no name), a renamed menu is
 * changed and a menu no longer there is removed.
 */
class KMSyncMenuTaskTest {

    @Test
    void syncsTheAppsMenusIntoTheKnowledgeBase() {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "p12t_app");
        app.set("number", "p12t");
        app.set("name", "Sales Demo");
        // homenum names the home entry, which comes out as p12t_home with the app's description.
        app.set("homenum", "p12t_home");
        app.set("description", "orders and quotes");
        SaveServiceHelper.save(new DynamicObject[]{app});
        // The price menu has a bill but an empty form name, so it must be left out.
        DynamicObject noFormName = menu("p12t_price", "Price List", "p12t_price", null, 4);
        noFormName.set("formname", "");
        // The order menu has a description and the quote menu has none; the folder menu has no
        // form, so it has no bill and is skipped.
        SaveServiceHelper.save(new DynamicObject[]{
                menu("p12t_order", "Sales Order", "p12t_salesorder", "take customer orders", 1),
                menu("p12t_quote", "Quotation", "p12t_quote", null, 2),
                menu("p12t_folder", "Reports", null, null, 3), noFormName});
        // The quote row holds an old name and tag and must be changed to Quotation; the gone row
        // has no menu and must be removed.
        SaveServiceHelper.save(new DynamicObject[]{
                known(62801L, "p12t_quote", "Quotes", "p12t|SalesDemo|p12t_quote|Quotes"),
                known(62802L, "p12t_gone", "Old Report", "p12t|SalesDemo|p12t_gone|OldReport")});

        Map<String, Object> params = new HashMap<>();
        // cdzsk_number names the knowledge base and app_ids the apps to sync, as the scheduler
        // passes them.
        params.put("cdzsk_number", "menu");
        params.put("app_ids", "p12t");
        KMSyncMenuTask task = new KMSyncMenuTask();
        task.run(RequestContext.get(), params);

        assertEquals("COMPLETED", task.getTaskInfo().getStatus());
        Map<String, String> tags = new TreeMap<>();
        // load fetches only ids, so each row is loaded in full to read its number and segments.
        for (DynamicObject row : BusinessDataServiceHelper.load("aikm_menu", "id", null)) {
            DynamicObject kb = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "aikm_menu");
            if (kb.getString("number").startsWith("p12t")) {
                tags.put(kb.getString("number"), kb.getDynamicObjectCollection("segmententity").get(0).getString("segment_tag"));
            }
        }
        assertEquals("p12t|SalesDemo|p12t_home|SalesDemo首页|orders and quotes", tags.get("p12t_home"));
        assertEquals("p12t|SalesDemo|p12t_order|SalesOrder|take customer orders", tags.get("p12t_order"));
        assertEquals("p12t|SalesDemo|p12t_quote|Quotation", tags.get("p12t_quote"));
        assertFalse(tags.containsKey("p12t_gone"));
        assertFalse(tags.containsKey("p12t_folder"));
        assertFalse(tags.containsKey("p12t_price"));
        // Exactly the home, order and quote entries remain among the p12t rows.
        assertEquals(3, tags.size());
    }

    private static DynamicObject menu(String id, String name, String form, String description, int seq) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bos_devportal_appmenu");
        m.set("id", id);
        m.set("bizapp", "p12t_app");
        m.set("name", name);
        m.set("form", form);
        // The form name is derived from the menu name only when a form is set, for example Sales
        // Order bill.
        m.set("formname", form == null ? null : name + " bill");
        m.set("description", description);
        m.set("seq", seq);
        return m;
    }

    private static DynamicObject known(long id, String number, String name, String tag) {
        DynamicObject kb = BusinessDataServiceHelper.newDynamicObject("aikm_menu");
        kb.set("id", id);
        // masterid equals id, and the row gets one segment whose tag matches inputcontent_tag.
        kb.set("masterid", id);
        kb.set("number", number);
        kb.set("name", name);
        kb.set("status", "C");
        kb.set("uploadstatus", "S");
        kb.set("inputcontent_tag", tag);
        DynamicObject seg = kb.getDynamicObjectCollection("segmententity").addNew();
        seg.set("segment_tag", tag);
        seg.set("seq", 1);
        return kb;
    }
}
