// Stand-in of the host platform API (kd.bos): the form views of one client session, by page id. There is no
// web client: views exist once opened (openView, the stand-in's entry) or shown from another view (showForm).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {
    private static final String NO_SESSION = "";
    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final String sessionId;
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private SessionManager(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The session of the current request context (its global session id). */
    public static SessionManager getCurrent() {
        RequestContext rc = RequestContext.get();
        String id = rc == null || rc.getGlobalSessionId() == null ? NO_SESSION : rc.getGlobalSessionId();
        return SESSIONS.computeIfAbsent(id, SessionManager::new);
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The view of the page, or null when no such page is open in this session. */
    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Same as getView: no plug-ins run here. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /**
     * Stand-in only: opens a root (main) view for the parameter, as the web client would when a user opens a
     * page; a page id is given when the parameter has none. The view has the tab container "tabap" on "main".
     */
    public IFormView openView(FormShowParameter parameter) {
        return register(new FormViewImpl(this, parameter, null, null));
    }

    /** Stand-in only: closes the page (and forgets its view). */
    public void closeView(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }

    IFormView register(FormViewImpl view) {
        views.put(view.getPageId(), view);
        return view;
    }
}
