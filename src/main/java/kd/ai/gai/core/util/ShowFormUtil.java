/*
 * Builds a FormShowParameter for the form and app, attaches the bill id, cross-page data and
 * assistant parameters as custom parameters, picks the show type and asks the given view to show
 * the form.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Opens a bill form of an app from the assistant, carrying the cross-page data and the assistant's parameters. */
public final class ShowFormUtil {

    private ShowFormUtil() {
    }

    /**
     * Shows the bill entityNumber (pkId: the bill to open, blank for a new one) in the app appId. showType names a
     * ShowType ("Modal", "NewWindow"); blank or unknown opens a new window.
     */
    public static void openBill(String appId, String entityNumber, String pkId, IFormView form, String crossPageData,
                                Map<String, Object> gaiParams, String showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityNumber);
        parameter.setAppId(appId);
        if (StringUtils.isNotBlank(pkId)) {
            // Only a non-blank id is passed, and it is trimmed, so the target form sees no pkId
            // when a new bill is wanted.
            parameter.setCustomParam("pkId", pkId.trim());
        }
        // Set even when null, unlike gaiParams.
        parameter.setCustomParam("crossPageData", crossPageData);
        if (gaiParams != null) {
            parameter.setCustomParam("gaiParams", gaiParams);
        }
        ShowType type = ShowType.NewWindow;
        for (ShowType t : ShowType.values()) {
            // The match ignores case after trimming, so " modal " selects ShowType.Modal; no match
            // keeps NewWindow.
            if (t.name().equalsIgnoreCase(StringUtils.trimToEmpty(showType))) {
                type = t;
            }
        }
        parameter.getOpenStyle().setShowType(type);
        form.showForm(parameter);
    }
}
