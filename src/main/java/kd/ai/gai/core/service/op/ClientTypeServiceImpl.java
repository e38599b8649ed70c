/*
 * Translates the SLIDEENV a request came from into a ClientTypeEnum: MAIN and H5 keep their names,
 * and HTTP_API becomes CUSTOM.
 */
package kd.ai.gai.core.service.op;

import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;

public class ClientTypeServiceImpl implements IClientTypeService {

    @Override
    public ClientTypeEnum slideEnv2ClientType(SLIDEENV slideEnv) {
        // A null value, and any value not listed in the switch, gives OTHER.
        if (slideEnv == null) {
            return ClientTypeEnum.OTHER;
        }
        switch (slideEnv) {
            case MAIN:
                return ClientTypeEnum.MAIN;
            case H5:
                return ClientTypeEnum.H5;
            case HTTP_API:
                return ClientTypeEnum.CUSTOM;
        }
        return ClientTypeEnum.OTHER;
    }
}
