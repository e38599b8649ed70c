/*
 * Reads a system property inside a PrivilegedAction, so the lookup can run through
 * AccessController.doPrivileged, and falls back to an optional default when the property is unset.
 */
package kd.ai.gai.core.repo.exp;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 通过系统特权获取系统属性。
 */
public class GetPropertyAction implements PrivilegedAction<String> {
    private String theProp;
    private String defaultVal;

    public GetPropertyAction(String theProp) {
        this.theProp = theProp;
    }

    public GetPropertyAction(String theProp, String defaultVal) {
        this.theProp = theProp;
        this.defaultVal = defaultVal;
    }

    @Override
    public String run() {
        String value = System.getProperty(theProp);
        // The one-argument constructor leaves defaultVal null, so an unset property then yields
        // null.
        return (value == null) ? defaultVal : value;
    }

    public static String privilegedGetProperty(String theProp) {
        if (System.getSecurityManager() == null) {
            return System.getProperty(theProp);
        } else {
            return AccessController.doPrivileged(new GetPropertyAction(theProp));
        }
    }

}
