// Stand-in of the host platform API (kd.bos): unique ids (the same generator as DB.genLongId).
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    private ID() {
    }

    public static long genLongId() {
        return DB.genLongId("id");
    }

    public static long[] genLongIds(int count) {
        return DB.genLongIds("id", count);
    }

    public static String genStringId() {
        return Long.toString(genLongId());
    }
}
