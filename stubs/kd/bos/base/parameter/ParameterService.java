// Stand-in of the host platform API (kd.bos): platform parameters, from the host settings.
package kd.bos.base.parameter;

import kd.bos.session.SystemPropertyUtils;

public class ParameterService {
    /** Setting param.support.newportal (default true). */
    public static Boolean isSupportNewPortal() {
        return Boolean.valueOf(SystemPropertyUtils.getProperty("param.support.newportal", "true"));
    }
}
