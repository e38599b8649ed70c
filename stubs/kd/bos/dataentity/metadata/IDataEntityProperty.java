// Stand-in of the host platform API (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The database column of this property ("" when it has none, e.g. entries). */
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
