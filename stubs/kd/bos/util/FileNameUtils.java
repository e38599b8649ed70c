// Stand-in of the host platform API (kd.bos): builds attachment storage paths.
package kd.bos.util;

public class FileNameUtils {
    /** "/tenant/account/app/form/pk/fileName" */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, long pkId,
                                               String fileName) {
        return String.format("/%s/%s/%s/%s/%s/%s", tenantId, accountId, appId, formId, pkId, fileName);
    }
}
