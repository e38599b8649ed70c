// Stand-in of the host platform API (kd.bos): installed product versions, from the host settings.
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.session.SystemPropertyUtils;

public class IndustryVersionServiceHelper {
    /** Setting industry.version.<productNumber>; "" (unknown) when it is not set. */
    public static IndustryVersionInfo getVersion(String productNumber, String vendor) {
        return new IndustryVersionInfo(SystemPropertyUtils.getProperty("industry.version." + productNumber, ""));
    }
}
