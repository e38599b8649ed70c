// Stand-in of the host platform API (kd.bos): the data model of a form page (its entity type).
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** The entity type of the page's form, or null when the form has no entity definition. */
    MainEntityType getDataEntityType();
}
