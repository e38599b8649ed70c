/*
 * Hands out sensitive-text checkers: a new local input or output checker on each call, or a
 * configured third-party checker. getThirdCheck returns null when third-party checking is not
 * needed or no service record is found.
 */
package kd.ai.gai.core.trust.sensitive;

import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;

public class SensitiveCheckFactory {

    public static ISensitiveCheck getThirdCheck(){
        if (! SensitiveCheckService.isNeedThirdCheck()){
            return null;
        }

        DynamicObject dObjThirdCheckService = SensitiveCheckService.getThirdCheckSerive();
        if (dObjThirdCheckService==null){
            return null;
        }
        String thirdCheckClass = dObjThirdCheckService.getString("type.class");

        // The class named by the record's type.class property is instantiated and initialised with
        // that same record before it is returned.
        ISensitiveCheck iSensitiveCheck = (ISensitiveCheck) TypesContainer.createInstance(thirdCheckClass);
        iSensitiveCheck.initServerConfig(dObjThirdCheckService);
        return iSensitiveCheck;
    }

    public static ISensitiveCheck getLocalInputCheck(){
        return new LocalInputCheck();
    }

    public static ISensitiveCheck getLocalOutputCheck(){
        return new LocalOutputCheck();
    }

}
