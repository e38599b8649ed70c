/*
 * Groups the OpenAPI script functions invokeOperation, queryData and invokeOperation2 into one
 * toolkit, registered when it is constructed.
 */
package kd.ai.gai.core.flow.connector.sys.openapi;

import kd.ai.gai.flow.script.core.AbstractToolKit;

public class OpenAPIToolKit extends AbstractToolKit {

    public OpenAPIToolKit(){
        super();
        super.register(new InvokeOperation());
        super.register(new QueryData());
        super.register(new InvokeOperation2());
    }

    @Override
    public boolean isFor(Object object) {
        return false;
    }
}
