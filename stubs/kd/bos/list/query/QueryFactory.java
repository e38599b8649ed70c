// Stand-in of the host platform API (kd.bos): creates list queries (the IQuery defaults read the store).
package kd.bos.list.query;

import kd.bos.entity.list.IQuery;

public class QueryFactory {

    public static IQuery createQuery() {
        return new IQuery() {
        };
    }
}
