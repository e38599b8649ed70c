// Stand-in of the host platform API (kd.bos): host services by interface (only those the project asks for).
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.license.api.ILicenseService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILicenseService.class, new StandInLicenseService());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new KDException(new ErrorCode("bos.service.notFound", "Service not found: %s"), serviceClass.getName());
        }
        return (T) service;
    }

    /** The licence service of the stand-in: mode type 1, a plain edition (not a licence, not GALAXY). */
    private static final class StandInLicenseService implements ILicenseService {
        @Override
        public int getModeType() {
            return 1;
        }
    }
}
