// Stand-in of the host platform API (kd.bos): the filter metadata (the compare types of CompareTypeEnum).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterMetadata {
    private static final FilterMetadata INSTANCE = new FilterMetadata();

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare type with that id, or null. */
    public CompareType getCompareTypeByCompareTypeId(String id) {
        for (CompareTypeEnum e : CompareTypeEnum.values()) {
            if (e.getId().equalsIgnoreCase(id)) {
                return new CompareType(e.getId(), new LocaleString(e.getName()));
            }
        }
        return null;
    }
}
