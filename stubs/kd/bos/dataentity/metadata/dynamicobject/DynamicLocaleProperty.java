// Stand-in of the host platform API (kd.bos): the multi-language row collection property; multi-language text is a plain value here, so no type has one.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
