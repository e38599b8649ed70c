/*
 * Calls MenuAction and ErrorTipFormAction through the IGPTService dispatch. The menu test filters
 * the stored menus with get_menus and feeds the filtered JSON into create_menu_link, so the second
 * call depends on the shape of the first call's output. The form test opens a real view and passes
 * its page id as the first action argument. It checks both the answer and the action results
 * queued on the view, then closes the view.
 */
package kd.ai.gai.core.engine.sys.action;

import static kd.ai.gai.core.engine.sys.action.ActionCalls.invoke;
import static kd.ai.gai.core.engine.sys.action.ActionCalls.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.engine.sys.action.test.ErrorTipFormAction;
import kd.ai.gai.core.menu.MenuAction;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The menu action on the stored apps and menus, and the form action on an open page. */
class MenuAndFormActionsTest {

    @BeforeAll
    static void storeMenus() {
        // The apps and menus for both tests come from menu-rows.json, stored once.
        ActionCalls.storeRows("menu-rows.json");
    }

    @Test
    void menusMatchingTheRequestComeFirstAndBecomeLinks() {
        JSONArray found = JSON.parseArray(invoke(MenuAction.class.getName(), "get_menus", params("menu-get.json"))
                .get("filter_menu_json"));
        // Of the stored menus, only one matches the request in menu-get.json.
        assertEquals(1, found.size());
        assertEquals("p11_menu_apply", found.getJSONObject(0).getString("menuId"));

        Map<String, String> link = new HashMap<>();
        // menu_count is 2 while the JSON holds a single menu. link1 is checked for that menu's
        // content, and link2 is expected to end with "&hide=true".
        link.put("menu_count", "2");
        link.put("menu_json", found.toJSONString());
        Map<String, String> links = invoke(MenuAction.class.getName(), "create_menu_link", link);
        // The link text is matched exactly, including the single-space billFormId and billPkId and
        // the title and remark that follow. Any change to key order or encoding fails this check.
        assertTrue(links.get("link1").contains("\"appId\":\"p11pur\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"p11_menu_apply\"}"
                + "&title=采购申请单&remark=AI-采购管理&"), links.get("link1"));
        assertTrue(links.get("link2").endsWith("&hide=true"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void errorTipIsShownOnTheGivenPage() {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("demo_purapply");
        // The page id of the opened view is how the action finds the page it shows the tip on.
        IFormView view = SessionManager.getCurrent().openView(page);
        try {
            // the page comes as the first argument, as the host passes it to an IGPTFormAction
            Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBOSService(
                    RequestContext.get().getAccountId(), "IGPTService", "invokeGptAction", new Object[]{
                            ErrorTipFormAction.class.getName(), "invokeAction",
                            new Object[]{view.getPageId(), "showTip", params("form-errortip.json")}});
            // The answer's actionresult is a JSON array holding the tip message, and the view
            // itself must have exactly one queued action result.
            assertEquals("success", result.get("status"));
            assertEquals("测试错误提示", JSON.parseArray(result.get("actionresult")).getJSONObject(0).getString("message"));
            assertEquals(1, ((List<Object>) view.getActionResult()).size());
        } finally {
            // The view is closed in finally, so a failed assertion does not leave it open in the
            // current session.
            SessionManager.getCurrent().closeView(view.getPageId());
        }
    }
}
