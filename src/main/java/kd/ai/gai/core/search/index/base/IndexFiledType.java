/*
 * Enum of index field types, each carrying a description string that toString returns and that
 * getValueOf maps back to its constant.
 */
package kd.ai.gai.core.search.index.base;

public enum IndexFiledType {
    VarChar("VarChar"),
    LONG("long"),
    VECTOR("vector");

    private String des;
    IndexFiledType(String des) {
        this.des = des;
    }

    @Override
    public String toString() {
        return this.des;
    }

    /**
     * Matches the exact, case-sensitive description, so "long" gives LONG, while "LONG", an
     * unknown string or null gives null.
     */
    public static IndexFiledType getValueOf(String des) {
        IndexFiledType[] types = IndexFiledType.values();
        for (IndexFiledType type : types) {
            if (type.des.equals(des)) {
                return type;
            }
        }
        return null;
    }
}
