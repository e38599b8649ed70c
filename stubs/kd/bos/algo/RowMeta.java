// Stand-in of the host platform API (kd.bos): the field names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;
import java.util.Locale;

public class RowMeta implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public int getFieldCount() {
        return fieldNames.length;
    }

    public String getFieldName(int index) {
        return fieldNames[index];
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** Index of a field (case-insensitive), or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        for (int i = 0; i < fieldNames.length; i++) {
            // a field selected as "entry.key" can also be read as "key"
            if (fieldNames[i].toLowerCase(Locale.ROOT).endsWith("." + lower)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fieldNames);
    }
}
