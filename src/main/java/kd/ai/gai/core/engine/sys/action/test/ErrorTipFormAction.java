/*
 * Shows a fixed test error notification on a form view and reports back. The view is looked up by
 * the given page id, then by the map's PAGE_ID entry, then by its ROOT_PAGE_ID entry. The returned
 * map holds a success status and the view's action result as JSON.
 */
package kd.ai.gai.core.engine.sys.action.test;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.mvc.SessionManager;

/**
 * 测试错误提示的动作
 */
public class ErrorTipFormAction implements IGPTFormAction {
    @Override
    public Map<String, String> invokeAction(String s, String s1, Map<String, String> map) {
        IFormView view = SessionManager.getCurrent().getView(s);
        if (view == null) {
            view = SessionManager.getCurrent().getView(map.getOrDefault("PAGE_ID",""));
        }
        if (view == null) {
            view = SessionManager.getCurrent().getView(map.getOrDefault("ROOT_PAGE_ID",""));
        }
        view.showErrorNotification("测试错误提示");
        Map<String, String> mapOutput = new HashMap<>(1);
        mapOutput.put("status", "success");
        mapOutput.put("actionresult", JSON.toJSONString(view.getActionResult()));
        return mapOutput;
        
    }
}
