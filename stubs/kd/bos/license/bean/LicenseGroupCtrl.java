// Stand-in of the host platform API (kd.bos): the licence groups bound to a controlled object; the stand-in has no licence groups.
package kd.bos.license.bean;

import java.util.Collections;
import java.util.Set;

public class LicenseGroupCtrl {
    public LicenseGroupCtrl() {
    }

    /** The groups of the current licence version: none, as no licence is installed. */
    public Set<Long> getCurVersionGroups() {
        return Collections.emptySet();
    }
}
