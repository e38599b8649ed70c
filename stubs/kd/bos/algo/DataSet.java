// Stand-in of the host platform API (kd.bos): a query result read row by row; here the rows are held in memory.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** Sorted copy; each item is "field" or "field asc|desc". */
    DataSet orderBy(String[] fields);

    /** The first n rows. */
    DataSet top(int n);

    /** length rows from index start. */
    DataSet limit(int start, int length);

    /** Number of rows (with distinct: of distinct non-null values of the field). */
    int count(String field, boolean distinct);

    /** A projection "select f1, f2 as x, ..." of this data set's fields. */
    DataSet executeSql(String sql);

    DataSet copy();

    @Override
    void close();
}
