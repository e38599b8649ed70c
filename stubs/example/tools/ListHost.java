// Host example (stand-in host, not the host's code): plays a bill's list page for a list plug-in. The plug-in gets the
// list's view (a ListShowParameter naming the bill) and registers its listeners; then each given item of toolbar
// "tbmain" is clicked in turn, as the host dispatches a click to a plug-in that listens to that toolbar. Returns the
// bill's stored rows after the clicks (fields by key; a reference as its number; an entry as its rows).
package example.tools;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ListHost {
    public static final String TOOLBAR = "tbmain";

    private ListHost() {
    }

    public static List<Map<String, Object>> click(String pluginClass, String billFormId, List<String> itemKeys) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        AbstractListPlugin plugin = (AbstractListPlugin) TypesContainer.createInstance(pluginClass);
        plugin.setView(SessionManager.getCurrent().openView(parameter));
        plugin.registerListener(new EventObject(plugin));
        if (!plugin.getItemClickListeners().contains(TOOLBAR)) {
            throw new IllegalArgumentException(pluginClass + " does not listen to the item clicks of " + TOOLBAR);
        }
        for (String key : itemKeys) {
            plugin.itemClick(new ItemClickEvent(TOOLBAR, key));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billFormId, "id", null)) {
            rows.add(toMap(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), billFormId)));
        }
        return rows;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    entries.add(toMap(row));
                }
                v = entries;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getString("number");
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            map.put(p.getName(), v);
        }
        return map;
    }
}
