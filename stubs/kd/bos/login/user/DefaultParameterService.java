// Stand-in of the host platform API (kd.bos): default parameters of the login module, from the host settings.
package kd.bos.login.user;

import kd.bos.session.SystemPropertyUtils;

public class DefaultParameterService {
    /** Setting param.default.<key>, or null when it is not set. */
    public static String getDefaultValueByKey(String key) {
        return SystemPropertyUtils.getProperty("param.default." + key, null);
    }
}
