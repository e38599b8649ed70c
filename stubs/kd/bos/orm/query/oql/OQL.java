// Stand-in of the host platform API (kd.bos): builds an OQL text (see QInfo for its form).
package kd.bos.orm.query.oql;

import kd.bos.orm.query.oql.q.expr.QInfo;

public class OQL {
    private final QInfo info = new QInfo();

    public void setFrom(String entityName) {
        info.setEntityName(entityName);
    }

    public void select(String fields) {
        info.setSelectFields(fields);
    }

    public void where(String filter) {
        info.setFilters(filter);
    }

    public void groupBy(String groupBy) {
        info.setGroupBys(groupBy);
    }

    public void having(String having) {
        info.setHaving(having);
    }

    public void orderBy(String orderBy) {
        info.setOrderBys(orderBy);
    }

    /** A limit of n rows; n <= 0 means no limit. */
    public void top(int n) {
        info.setTop(n);
    }

    public String getOql() {
        return info.toString();
    }

    @Override
    public String toString() {
        return getOql();
    }
}
