/*
 * Contract for mapping SLIDEENV values to client types; each create() call returns a new
 * ClientTypeServiceImpl.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;

public interface IClientTypeService {
    public static IClientTypeService create() {
        return new ClientTypeServiceImpl();
    }

    ClientTypeEnum slideEnv2ClientType(SLIDEENV slideEnv);
}
