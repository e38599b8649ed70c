// Stand-in of the host platform API (kd.bos): cached licence control lists; nothing is licensed in the stand-in.
package kd.bos.license.service.cache;

import kd.bos.license.bean.LicenseGroupCtrl;

public class LicenseCache {
    /** The control list of the object: no group is bound, as no licence is installed. */
    public static LicenseGroupCtrl getLicenseGroupCtrl(String appId, String bizObjId) {
        return new LicenseGroupCtrl();
    }
}
