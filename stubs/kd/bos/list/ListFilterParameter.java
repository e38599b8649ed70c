// Stand-in of the host platform API (kd.bos): the filter a list is opened with.
package kd.bos.list;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private QFilter filter;

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }
}
