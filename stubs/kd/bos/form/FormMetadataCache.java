// Stand-in of the host platform API (kd.bos): form metadata; answers from the entity definitions.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {

    /** The app of the form's entity (MainEntityType.getAppId), or null when the form has no entity definition. */
    public static String getFormAppId(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
            return type == null ? null : type.getAppId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
