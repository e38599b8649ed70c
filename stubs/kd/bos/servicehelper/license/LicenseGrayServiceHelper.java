// Stand-in of the host platform API (kd.bos): the gray-release licence check (reached by reflection); it refuses, as no licence is installed.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {
    public LicenseGrayServiceHelper() {
    }

    public LicenseCheckResult checkGrayLicense(String bizObjCode) {
        return new LicenseCheckResult("no gray licence in the stand-in host");
    }
}
