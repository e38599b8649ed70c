// Stand-in of the host platform API (kd.bos): an entity type (main entity, entry or multi-basedata row type).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The database table of this type. */
    String getAlias();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
