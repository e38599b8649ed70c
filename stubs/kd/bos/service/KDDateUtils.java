// Stand-in of the host platform API (kd.bos): the platform clock.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
