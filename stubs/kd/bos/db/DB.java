// Stand-in of the host platform API (kd.bos): runs SQL on the one embedded H2 database (MSSQLServer mode) and generates ids.
package kd.bos.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;

/**
 * The database URL is the system property db.url, else the key db.url of the classpath resource host.properties,
 * else an in-memory database. All routes use the same database. When the database is first used, the tables of
 * all entity definitions are created (see kd.bos.entity.EntityMetadataCache).
 */
public class DB {
    static final String DEFAULT_URL = "jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
    private static volatile JdbcConnectionPool pool;
    private static final long EPOCH = 1577836800000L; // 2020-01-01
    private static long lastMillis;
    private static long sequence;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /** Runs an insert/update/delete; returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Runs any statement; returns true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** A new unique id (time-based, so ids stay unique across restarts on a file database). */
    public static synchronized long genLongId(String name) {
        long now = System.currentTimeMillis();
        if (now > lastMillis) {
            lastMillis = now;
            sequence = 0;
        } else if (++sequence >= 4096) {
            lastMillis++;
            sequence = 0;
        }
        return ((lastMillis - EPOCH) << 12) | sequence;
    }

    public static long[] genLongIds(String name, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = genLongId(name);
        }
        return ids;
    }

    // ---- internals ----

    private static Connection connection() throws SQLException {
        JdbcConnectionPool p = pool;
        if (p == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    Properties props = settings();
                    String url = props.getProperty("db.url", "").trim();
                    pool = JdbcConnectionPool.create(url.isEmpty() ? DEFAULT_URL : url,
                            props.getProperty("db.user", "sa"), props.getProperty("db.password", ""));
                    pool.setMaxConnections(32);
                }
                p = pool;
            }
        }
        try {
            // The entity types are built and their tables created when EntityMetadataCache is initialised (it calls
            // back into DB). Class.forName waits while another thread initialises it and returns at once inside
            // its own initialiser, so no statement runs before the tables exist.
            Class.forName("kd.bos.entity.EntityMetadataCache", true, DB.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return p.getConnection();
    }

    private static Properties settings() {
        Properties props = new Properties();
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                props.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException ignored) {
            // no settings: defaults apply
        }
        for (String key : new String[]{"db.url", "db.user", "db.password"}) {
            String v = System.getProperty(key);
            if (v != null) {
                props.setProperty(key, v);
            }
        }
        return props;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, toJdbc(params[i]));
            }
        }
        return ps;
    }

    private static Object toJdbc(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)
                && !(v instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        } else if (v instanceof Character) {
            return v.toString();
        } else if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        } else if (v instanceof java.time.LocalDate) {
            return java.sql.Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
        }
        return v;
    }

    private static KDBizException failure(String sql, Exception e) {
        return new KDBizException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
    }
}
