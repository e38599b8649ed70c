/*
 * Clicks the converter plug-in's two list items, in order, on the demo_webapibill list through
 * ListHost, which returns the bill rows after each click as maps. Reference fields in those maps
 * hold numbers. The second click edits the bill the first one created, so the two steps cannot be
 * split into separate tests.
 */
package kd.ai.gai.core.api.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import example.tools.ListHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The converter list plug-in's item clicks on the list of a bill: "webapi" converts the example's web-API data
 * (numbers as text, references by number, entry rows) into a new bill and saves it, "webapi_edit" changes that bill.
 */
class WebApiDataConverterPluginTest {

    @Test
    void itemClicksCreateThenChangeTheBill() {
        // The web-API data refers to its creator and org by number, so a user numbered
        // ID-17299999999 and an org numbered "00" must be saved before the first click.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 62701L);
        user.set("number", "ID-17299999999");
        user.set("name", "IERP");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 62702L);
        org.set("number", "00");
        org.set("name", "group");
        SaveServiceHelper.save(new DynamicObject[]{user, org});
        String plugin = WebApiDataConverterPlugin.class.getName();

        Map<String, Object> bill = only(ListHost.click(plugin, "demo_webapibill", Collections.singletonList("webapi")));
        // The id is the one carried in the web-API data; no new id is generated.
        assertEquals(2200281217754254336L, bill.get("id"));
        assertEquals("111", bill.get("billno"));
        // integerfield arrives as text and is stored as the int 100.
        assertEquals(100, bill.get("integerfield"));
        assertEquals("ID-17299999999", bill.get("creator"));
        assertEquals("00", bill.get("org"));
        assertEquals(Arrays.asList("entry_aaa", "entry_bbb"), texts(bill));

        // only() still finds a single row, so the edit changed the existing bill instead of adding
        // one. Its entries are two modified rows plus one new one.
        bill = only(ListHost.click(plugin, "demo_webapibill", Collections.singletonList("webapi_edit")));
        assertEquals("111-Updated", bill.get("billno"));
        assertEquals("aaa-Modified", bill.get("textfield"));
        assertEquals(Boolean.FALSE, bill.get("checkboxfield"));
        assertEquals(Arrays.asList("entry_aaa-Modified", "entry_bbb-Modified", "entry_ccc-New"), texts(bill));
    }

    /**
     * Fails unless the click left exactly one bill, then returns it.
     */
    private static Map<String, Object> only(List<Map<String, Object>> rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> texts(Map<String, Object> bill) {
        List<Object> texts = new java.util.ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) bill.get("entryentity")) {
            texts.add(row.get("entry_textfield"));
        }
        return texts;
    }
}
