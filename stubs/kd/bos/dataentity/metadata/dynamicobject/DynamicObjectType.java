// Stand-in of the host platform API (kd.bos): a runtime entity type: name, table (alias), parent and ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias = "";
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Adds a property at the end (its ordinal is its index) and makes this type its parent. */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    /** The property of that name (case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The property named "id". */
    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
