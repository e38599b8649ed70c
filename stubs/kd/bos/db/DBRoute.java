// Stand-in of the host platform API (kd.bos): a named database route; every route leads to the one embedded database.
package kd.bos.db;

public class DBRoute implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
