// Stand-in of the host platform API (kd.bos): a form page of the client. There is no UI here: a view (see
// kd.bos.mvc.SessionManager) records in memory what it is asked to show and opens shown forms as child views.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The main (console) view of this page, or null when this view is itself a root view. */
    IFormView getMainView();

    IFormView getParentView();

    /** A view of the same session by page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    IDataModel getModel();

    IPageCache getPageCache();

    /** The control with this key, or null (a root view has the tab container "tabap"). */
    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrMessage(String message, String detail);

    void showErrorNotification(String message);

    /** Sends the actions pending for the given view to the client (recorded here). */
    void sendFormAction(IFormView view);

    /** The actions recorded by this view (shown forms, messages), oldest first. */
    Object getActionResult();
}
