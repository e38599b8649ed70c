// Stand-in of the host platform API (kd.bos): a multi-language text field; its value is an OrmLocaleValue (the default language is stored).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
    }
}
