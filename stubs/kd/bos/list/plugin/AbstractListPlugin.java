// Stand-in of the host platform API (kd.bos): base of list page plug-ins. No UI runs them here: whoever hosts
// the plug-in gives it its view (setView) and calls its events.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;

public abstract class AbstractListPlugin {
    private IFormView view;
    private final List<String> itemClickKeys = new ArrayList<>();

    public IFormView getView() { return view; }

    /** Stand-in only: binds the plug-in to its view. */
    public void setView(IFormView view) { this.view = view; }

    public void registerListener(EventObject e) {
    }

    /** Listens to the item clicks of the given toolbars. */
    public void addItemClickListeners(String... keys) {
        if (keys != null) {
            Collections.addAll(itemClickKeys, keys);
        }
    }

    /** The toolbar keys listened to. */
    public List<String> getItemClickListeners() { return Collections.unmodifiableList(itemClickKeys); }

    public void itemClick(ItemClickEvent evt) {
    }
}
