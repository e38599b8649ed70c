// Stand-in of the host platform API (kd.bos): licence queries; the stand-in has no licence installed, so it reports no product and refuses every check.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    private static final String NO_LICENCE = "no licence is installed in the stand-in host";

    /** No licensed product version. */
    public static String getProductVersion() {
        return "";
    }

    /** No licensed product: no software code or other facts. */
    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }

    public static LicenseCheckResult checkGroup(String groupNumber) {
        return new LicenseCheckResult(NO_LICENCE);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(NO_LICENCE);
    }

    /** No licences are held in any group. */
    public static int getTotalNumber(long groupId) {
        return 0;
    }
}
