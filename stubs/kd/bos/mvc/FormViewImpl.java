// Stand-in of the host platform API (kd.bos): the one IFormView implementation (package-private: views are
// made by SessionManager.openView and IFormView.showForm). Records the actions it is asked for in memory.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;

class FormViewImpl implements IFormView {
    private static final Log log = LogFactory.getLog(FormViewImpl.class);
    static final String MAIN_TAB = "tabap";

    private final SessionManager session;
    private final FormShowParameter parameter;
    private final String pageId;
    private final IFormView parentView;
    private final IFormView mainView;
    private final Map<String, Object> controls = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();

    FormViewImpl(SessionManager session, FormShowParameter parameter, IFormView parentView, IFormView mainView) {
        this.session = session;
        this.parameter = parameter == null ? new FormShowParameter() : parameter;
        if (this.parameter.getPageId() == null) {
            this.parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parentView != null && this.parameter.getParentPageId() == null) {
            this.parameter.setParentPageId(parentView.getPageId());
        }
        this.pageId = this.parameter.getPageId();
        this.parentView = parentView;
        this.mainView = mainView;
        if (mainView == null) {
            controls.put(MAIN_TAB, new Tab(MAIN_TAB, "main"));
        }
    }

    @Override
    public String getPageId() { return pageId; }

    @Override
    public FormShowParameter getFormShowParameter() { return parameter; }

    @Override
    public IFormView getMainView() { return mainView; }

    @Override
    public IFormView getParentView() { return parentView; }

    @Override
    public IFormView getViewNoPlugin(String pageId) { return session.getViewNoPlugin(pageId); }

    /** The model of the form's entity: the bill of a list, else the form itself (entity type null when undefined). */
    @Override
    public IDataModel getModel() {
        String entity = parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        return () -> {
            if (entity == null) {
                return null;
            }
            try {
                return EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                return null;
            }
        };
    }

    /** The page's cache: the same store as kd.bos.mvc.cache.PageCache of this page id. */
    @Override
    public IPageCache getPageCache() {
        PageCache cache = new PageCache(pageId);
        return new IPageCache() {
            @Override
            public String get(String key) { return cache.get(key); }

            @Override
            public void put(String key, String value) { cache.put(key, value); }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return key == null ? null : (T) controls.get(key);
    }

    /**
     * Opens the form as a child view of this page (a page id is given when the parameter has none). A form that
     * is not modal becomes the current tab of the main view.
     */
    @Override
    public void showForm(FormShowParameter fsp) {
        if (fsp == null) {
            return;
        }
        IFormView main = mainView != null ? mainView : this;
        FormViewImpl child = new FormViewImpl(session, fsp, this, main);
        session.register(child);
        if (fsp.getOpenStyle().getShowType() != ShowType.Modal) {
            Tab tab = main.getControl(MAIN_TAB);
            if (tab != null) {
                tab.activeTab(child.getPageId());
            }
        }
        Map<String, Object> action = action("showForm");
        action.put("formId", fsp.getFormId());
        action.put("pageId", child.getPageId());
        action.put("showType", String.valueOf(fsp.getOpenStyle().getShowType()));
        action.put("caption", fsp.getCaption());
        action.put("customParams", new LinkedHashMap<>(fsp.getCustomParams()));
        record(action);
    }

    @Override
    public void showMessage(String message) {
        Map<String, Object> action = action("showMessage");
        action.put("message", message);
        record(action);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        Map<String, Object> action = action("showErrMessage");
        action.put("message", message);
        action.put("detail", detail);
        record(action);
    }

    @Override
    public void showErrorNotification(String message) {
        Map<String, Object> action = action("showErrorNotification");
        action.put("message", message);
        record(action);
    }

    @Override
    public void sendFormAction(IFormView view) {
        Map<String, Object> action = action("sendFormAction");
        action.put("targetPageId", view == null ? null : view.getPageId());
        record(action);
    }

    @Override
    public Object getActionResult() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    private Map<String, Object> action(String name) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action", name);
        return action;
    }

    private void record(Map<String, Object> action) {
        action.put("time", System.currentTimeMillis());
        synchronized (actions) {
            actions.add(action);
        }
        log.info("page {} ({}): {}", pageId, parameter.getFormId(), action);
    }

    @Override
    public String toString() {
        return "FormView{" + parameter.getFormId() + ", pageId=" + pageId + "}";
    }
}
