// Stand-in of the host platform API (kd.bos): the entity data engine over the embedded database (queries, loads, saves, deletes, OQL).
package kd.bos.orm;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.q.expr.QInfo;

/**
 * Rows of entity X live in its table (EntityMetadataCache); the service helpers (BusinessDataServiceHelper,
 * QueryServiceHelper, SaveServiceHelper, DeleteServiceHelper) delegate to the public methods here. Query results
 * are flat (one row per entry row when entry fields are selected); loads return whole objects.
 */
public class ORM {
    /**
     * Every statement in this stub goes to this one fixed route, whereas the platform picks the
     * database route for each entity from its metadata.
     */
    private static final DBRoute ROUTE = DBRoute.of("aidb");
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.$]+)$");
    private static final int CHUNK = 500;

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    // ---- queries ----

    public int count(String algoKey, String entityName, QFilter[] filters) {
        // The algoKey argument is ignored here and in the queryDataSet overloads, which differs
        // from the platform, where it names the query's algo context.
        EntityQuery q = new EntityQuery(type(entityName));
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String sql = "SELECT COUNT(DISTINCT m." + pkColumn(q.main) + ") FROM " + q.from() + where;
        return DB.query(ROUTE, sql, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        EntityQuery q = new EntityQuery(type(entityName));
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String sql = "SELECT 1 FROM " + q.from() + where + " OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY";
        return DB.query(ROUTE, sql, params.toArray(), ResultSet::next);
    }

    /** Flat rows: one DynamicObject per result row, with one property per selected name ("x as y" gives y). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Flat f = flat(entityName, selectFields, filters, orderBys, 0, top);
        DynamicObjectType rowType = new DynamicObjectType(f.type.getName());
        rowType.setAlias(f.type.getAlias());
        for (int i = 0; i < f.names.size(); i++) {
            if (!rowType.getProperties().containsKey(f.names.get(i))) {
                rowType.registerProperty(flatProperty(f.names.get(i), f.props.get(i)));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : f.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.set(f.names.get(i), r[i]);
            }
            o.getDataEntityState().setDirty(false);
            result.add(o);
        }
        return result;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top);
    }

    /** The rows from index start, at most limit of them (limit <= 0: all). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit) {
        Flat f = flat(entityName, selectFields, filters, orderBys, start, limit);
        return new ListDataSet(f.names.toArray(new String[0]), f.rows);
    }

    /** Runs an OQL text (see QInfo): "select f1, count(f2) as n from entity where ... group by ... order by ...". */
    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        QInfo qi = QInfo.parse(oql, false);
        if (qi.getEntityName().trim().isEmpty()) {
            throw new KDBizException("OQL without \"from <entity>\": " + oql);
        }
        EntityQuery q = new EntityQuery(type(qi.getEntityName().trim()));
        q.oqlParams = params == null ? new Object[0] : params;
        List<String> names = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        List<Object> selectParams = new ArrayList<>();
        Map<String, Object[]> aliases = new HashMap<>();
        String select = qi.getSelectFields().trim().isEmpty() ? "id" : qi.getSelectFields();
        for (String item : EntityQuery.splitTopLevel(select)) {
            Matcher m = ALIAS.matcher(item);
            String expr = m.matches() ? m.group(1).trim() : item;
            List<Object> ps = new ArrayList<>();
            String sql = q.expression(expr, ps, null);
            String name = m.matches() ? m.group(2) : expr.replaceFirst("(?i)^distinct\\s+", "");
            names.add(name);
            cols.add(sql);
            selectParams.addAll(ps);
            aliases.put(name.toLowerCase(Locale.ROOT), new Object[]{sql.replaceFirst("(?i)^distinct\\s+", ""), ps});
        }
        List<Object> rest = new ArrayList<>();
        StringBuilder tail = new StringBuilder();
        if (!qi.getFilters().trim().isEmpty()) {
            tail.append(" WHERE ").append(q.expression(qi.getFilters(), rest, null));
        }
        if (!qi.getGroupBys().trim().isEmpty()) {
            tail.append(" GROUP BY ").append(q.expression(qi.getGroupBys(), rest, null));
        }
        if (!qi.getHaving().trim().isEmpty()) {
            tail.append(" HAVING ").append(q.expression(qi.getHaving(), rest, aliases));
        }
        if (!qi.getOrderBys().trim().isEmpty()) {
            tail.append(" ORDER BY ").append(q.expression(qi.getOrderBys(), rest, aliases));
        }
        if (qi.getTop() > 0) {
            tail.append(" OFFSET 0 ROWS FETCH NEXT ").append(qi.getTop()).append(" ROWS ONLY");
        }
        String sql = "SELECT " + String.join(", ", cols) + " FROM " + q.from() + tail;
        List<Object> all = new ArrayList<>(selectParams);
        all.addAll(rest);
        List<Object[]> rows = DB.query(ROUTE, sql, all.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = plain(rs.getObject(i + 1));
                }
                list.add(r);
            }
            return list;
        });
        return new ListDataSet(names.toArray(new String[0]), rows);
    }

    /** The primary keys of the matching rows (ordered, at most top of them when top > 0). */
    public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return ids(type(entityName), filters, orderBys, top);
    }

    // ---- loads ----

    /** Whole objects (all fields, entries included) of the matching rows; the select list is checked, not used. */
    public DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType t = type(entityName);
        checkSelect(t, selectFields);
        // Unlike the platform's load, which returns objects holding only the selected properties,
        // this stub fills every stored field and entry row whatever the select list names.
        return load(ids(t, filters, orderBys, top), t);
    }

    /** Whole objects by primary key, in the order of the keys; missing keys are skipped. */
    public DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<Object> ids = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                ids.add(pk);
            }
        }
        return load(ids, mainType(type));
    }

    private DynamicObject[] load(List<Object> pks, MainEntityType t) {
        DynamicProperty pkProp = (DynamicProperty) t.getPrimaryKey();
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            Object id = EntityQuery.coerce(pk, pkProp);
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        List<DynamicProperty> cols = columns(t);
        for (List<Object> chunk : chunks(ids)) {
            String sql = "SELECT " + columnList(cols) + " FROM " + t.getAlias() + " WHERE " + pkProp.getAlias()
                    + " IN (" + marks(chunk.size()) + ")";
            for (DynamicObject o : readObjects(t, cols, sql, chunk)) {
                byId.put(o.getPkValue(), o);
            }
        }
        loadChildren(t, byId);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(id);
            if (o != null) {
                markLoaded(o);
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private void loadChildren(DynamicObjectType owner, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        String link = ((DynamicProperty) owner.getPrimaryKey()).getAlias();
        List<Object> ownerIds = new ArrayList<>(owners.keySet());
        for (IDataEntityProperty p : owner.getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                continue;
            }
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getItemType();
            List<DynamicProperty> cols = columns(item);
            String pk = ((DynamicProperty) item.getPrimaryKey()).getAlias();
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (List<Object> chunk : chunks(ownerIds)) {
                String order = item.getProperty("seq") != null ? link + ", fseq, " + pk : link + ", " + pk;
                String sql = "SELECT " + link + ", " + columnList(cols) + " FROM " + item.getAlias() + " WHERE " + link
                        + " IN (" + marks(chunk.size()) + ") ORDER BY " + order;
                DB.query(ROUTE, sql, chunk.toArray(), rs -> {
                    while (rs.next()) {
                        DynamicObject row = new DynamicObject(item);
                        Object parentId = EntityQuery.read(rs, 1, (DynamicProperty) owner.getPrimaryKey());
                        for (int i = 0; i < cols.size(); i++) {
                            row.set(cols.get(i), EntityQuery.read(rs, i + 2, cols.get(i)));
                        }
                        DynamicObject parent = owners.get(parentId);
                        if (parent != null) {
                            parent.getDynamicObjectCollection(p.getName()).add(row);
                            rows.put(row.getPkValue(), row);
                        }
                    }
                    return null;
                });
            }
            loadChildren(item, rows);
            for (DynamicObject row : rows.values()) {
                markLoaded(row);
            }
        }
    }

    private List<DynamicObject> readObjects(DynamicObjectType t, List<DynamicProperty> cols, String sql, List<Object> params) {
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (int i = 0; i < cols.size(); i++) {
                    o.set(cols.get(i), EntityQuery.read(rs, i + 1, cols.get(i)));
                }
                list.add(o);
            }
            return list;
        });
    }

    private static void markLoaded(DynamicObject o) {
        o.getDataEntityState().setDirty(false);
        o.getDataEntityState().setFromDatabase(true);
    }

    // ---- saves ----

    /** Inserts or updates each object (by whether its key exists), replacing its entry and multi-basedata rows;
     *  rows without a key get a new id. Returns the objects. */
    public DynamicObject[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject o : objects) {
            if (o != null) {
                saveRow(mainType(o.getDynamicObjectType()), o, null, null);
            }
        }
        return objects;
    }

    private void saveRow(DynamicObjectType t, DynamicObject o, String linkColumn, Object linkValue) {
        DynamicProperty pkProp = (DynamicProperty) t.getPrimaryKey();
        Object pk = EntityQuery.coerce(o.getPkValue(), pkProp);
        boolean exists = false;
        if (isEmptyKey(pk)) {
            pk = pkProp.getPropertyType() == String.class ? Long.toString(DB.genLongId(t.getName())) : (Object) DB.genLongId(t.getName());
            o.set(pkProp, pk);
        } else if (linkColumn == null) {
            exists = DB.query(ROUTE, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkProp.getAlias() + " = ?", new Object[]{pk}, ResultSet::next);
        }
        List<DynamicProperty> cols = columns(t);
        cols.remove(pkProp);
        List<Object> values = new ArrayList<>();
        for (DynamicProperty c : cols) {
            values.add(columnValue(o, c));
        }
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(t.getAlias()).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(cols.get(i).getAlias()).append(" = ?");
            }
            values.add(pk);
            if (!cols.isEmpty()) {
                DB.update(ROUTE, sql.append(" WHERE ").append(pkProp.getAlias()).append(" = ?").toString(), values.toArray());
            }
        } else {
            List<String> names = new ArrayList<>();
            List<Object> all = new ArrayList<>();
            names.add(pkProp.getAlias());
            all.add(pk);
            if (linkColumn != null) {
                names.add(linkColumn);
                all.add(linkValue);
            }
            for (DynamicProperty c : cols) {
                names.add(c.getAlias());
            }
            all.addAll(values);
            DB.update(ROUTE, "INSERT INTO " + t.getAlias() + " (" + String.join(", ", names) + ") VALUES (" + marks(all.size()) + ")",
                    all.toArray());
        }
        saveLocale(t, pk, o, cols);
        saveChildren(t, o, pk, null);
        markLoaded(o);
    }

    /** Replaces the stored entry and multi-basedata rows (all of them, or those named in only). */
    private void saveChildren(DynamicObjectType t, DynamicObject o, Object pk, java.util.Set<String> only) {
        String link = ((DynamicProperty) t.getPrimaryKey()).getAlias();
        for (IDataEntityProperty p : t.getProperties()) {
            if ((p instanceof EntryProp || p instanceof MulBasedataProp) && (only == null || only.contains(p.getName()))) {
                DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getItemType();
                deleteRows(item, childIds(item, link, Collections.singletonList(pk)));
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (item.getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                    saveRow(item, row, link, pk);
                }
            }
        }
    }

    /** Updates stored rows. An object that was not loaded from the database (e.g. a new object with an existing id)
     *  changes only the properties set on it; other objects are saved as a whole. */
    public void update(DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject o : objects) {
            if (o == null) {
                continue;
            }
            MainEntityType t = mainType(o.getDynamicObjectType());
            DynamicProperty pkProp = (DynamicProperty) t.getPrimaryKey();
            Object pk = EntityQuery.coerce(o.getPkValue(), pkProp);
            boolean partial = !o.getDataEntityState().getFromDatabase() && !isEmptyKey(pk)
                    && DB.query(ROUTE, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkProp.getAlias() + " = ?", new Object[]{pk}, ResultSet::next);
            if (!partial) {
                saveRow(t, o, null, null);
                continue;
            }
            java.util.Set<String> dirty = new java.util.HashSet<>(o.getDataEntityState().getDirtyProperties());
            List<DynamicProperty> cols = new ArrayList<>();
            for (DynamicProperty c : columns(t)) {
                if (c != pkProp && dirty.contains(c.getName())) {
                    cols.add(c);
                }
            }
            if (!cols.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(t.getAlias()).append(" SET ");
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < cols.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(cols.get(i).getAlias()).append(" = ?");
                    values.add(columnValue(o, cols.get(i)));
                }
                values.add(pk);
                DB.update(ROUTE, sql.append(" WHERE ").append(pkProp.getAlias()).append(" = ?").toString(), values.toArray());
                saveLocale(t, pk, o, cols);
            }
            saveChildren(t, o, pk, dirty);
            markLoaded(o);
        }
    }

    private void saveLocale(DynamicObjectType t, Object pk, DynamicObject o, List<DynamicProperty> cols) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty c : cols) {
            if (c instanceof MuliLangTextProp) {
                names.add(c.getAlias());
                values.add(columnValue(o, c));
            }
        }
        if (names.isEmpty()) {
            return;
        }
        String pkCol = ((DynamicProperty) t.getPrimaryKey()).getAlias();
        DB.update(ROUTE, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol + " = ?", pk);
        List<Object> all = new ArrayList<>();
        all.add(Long.toString(DB.genLongId(t.getName() + "_l")));
        all.add(pk);
        all.add(kd.bos.lang.Lang.defaultLang().name());
        all.addAll(values);
        DB.update(ROUTE, "INSERT INTO " + t.getAlias() + "_l (fpkid, " + pkCol + ", flocaleid, " + String.join(", ", names)
                + ") VALUES (" + marks(all.size()) + ")", all.toArray());
    }

    private static Object columnValue(DynamicObject o, DynamicProperty p) {
        if (p instanceof BasedataProp) {
            Object id = o.get(p.getName() + "_id");
            return EntityQuery.coerce(id == null ? 0L : id, p);
        } else if (p instanceof MuliLangTextProp) {
            ILocaleString s = o.getLocaleString(p.getName());
            return s == null || s.getLocaleValue() == null ? "" : s.getLocaleValue();
        } else if (p instanceof BooleanProp) {
            return o.getBoolean(p.getName()) ? "1" : "0";
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            Date d = o.getDate(p.getName());
            return d == null ? null : new Timestamp(d.getTime());
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            return p.getPropertyType() == String.class ? o.getString(p.getName()) : (Object) o.getLong(p.getName());
        } else if (p instanceof IntegerProp) {
            return o.getInt(p.getName());
        } else if (p instanceof DecimalProp) {
            return o.getBigDecimal(p.getName());
        }
        String s = o.getString(p.getName());
        return s == null ? "" : s;
    }

    // ---- deletes ----

    /** Deletes the matching rows with their entry rows; returns the number of rows deleted. */
    public int delete(String entityName, QFilter[] filters) {
        MainEntityType t = type(entityName);
        return deleteRows(t, ids(t, filters, null, -1));
    }

    /** Deletes rows by primary key with their entry rows; returns the number of rows deleted. */
    public int delete(IDataEntityType type, Object[] pks) {
        MainEntityType t = mainType(type);
        List<Object> ids = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                ids.add(EntityQuery.coerce(pk, (DynamicProperty) t.getPrimaryKey()));
            }
        }
        return deleteRows(t, ids);
    }

    private int deleteRows(DynamicObjectType t, List<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        String pkCol = ((DynamicProperty) t.getPrimaryKey()).getAlias();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getItemType();
                deleteRows(item, childIds(item, pkCol, ids));
            }
        }
        boolean locale = false;
        for (IDataEntityProperty p : t.getProperties()) {
            locale |= p instanceof MuliLangTextProp;
        }
        int count = 0;
        for (List<Object> chunk : chunks(ids)) {
            count += DB.update(ROUTE, "DELETE FROM " + t.getAlias() + " WHERE " + pkCol + " IN (" + marks(chunk.size()) + ")", chunk.toArray());
            if (locale) {
                DB.update(ROUTE, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol + " IN (" + marks(chunk.size()) + ")", chunk.toArray());
            }
        }
        return count;
    }

    private List<Object> childIds(DynamicObjectType item, String linkColumn, List<Object> ownerIds) {
        List<Object> ids = new ArrayList<>();
        DynamicProperty pk = (DynamicProperty) item.getPrimaryKey();
        for (List<Object> chunk : chunks(ownerIds)) {
            DB.query(ROUTE, "SELECT " + pk.getAlias() + " FROM " + item.getAlias() + " WHERE " + linkColumn + " IN ("
                    + marks(chunk.size()) + ")", chunk.toArray(), rs -> {
                while (rs.next()) {
                    ids.add(EntityQuery.read(rs, 1, pk));
                }
                return null;
            });
        }
        return ids;
    }

    // ---- helpers ----

    private static final class Flat {
        MainEntityType type;
        final List<String> names = new ArrayList<>();
        final List<DynamicProperty> props = new ArrayList<>();
        List<Object[]> rows;
    }

    private Flat flat(String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        Flat f = new Flat();
        f.type = type(entityName);
        EntityQuery q = new EntityQuery(f.type);
        List<String> cols = new ArrayList<>();
        boolean multiSelected = false;
        List<String> items = EntityQuery.splitTopLevel(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields);
        for (String item : items) {
            Matcher m = ALIAS.matcher(item);
            String path = m.matches() ? m.group(1).trim() : item.trim();
            EntityQuery.Column c = q.resolve(path);
            f.names.add(m.matches() ? m.group(2) : path);
            f.props.add(c.prop);
            cols.add(c.sql);
            multiSelected |= c.multiRow;
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        StringBuilder order = new StringBuilder();
        int shown = cols.size();
        for (String o : EntityQuery.splitTopLevel(orderBys)) {
            String[] parts = o.trim().split("\\s+");
            int idx = -1;
            for (int i = 0; i < f.names.size(); i++) {
                if (f.names.get(i).equalsIgnoreCase(parts[0])) {
                    idx = i;
                }
            }
            String col = idx >= 0 ? cols.get(idx) : q.resolve(parts[0]).sql;
            if (idx < 0) {
                cols.add(col);
            }
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(col)
                    .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
        }
        boolean distinct = q.hasMultiRowJoin() && !multiSelected;
        String sql = "SELECT " + (distinct ? "DISTINCT " : "") + String.join(", ", cols) + " FROM " + q.from() + where + order
                + page(start, limit);
        f.rows = DB.query(ROUTE, sql, params.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[shown];
                for (int i = 0; i < shown; i++) {
                    r[i] = EntityQuery.read(rs, i + 1, f.props.get(i));
                }
                list.add(r);
            }
            return list;
        });
        return f;
    }

    private List<Object> ids(MainEntityType t, QFilter[] filters, String orderBys, int top) {
        EntityQuery q = new EntityQuery(t);
        DynamicProperty pk = (DynamicProperty) t.getPrimaryKey();
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        List<String> cols = new ArrayList<>();
        cols.add("m." + pk.getAlias());
        StringBuilder order = new StringBuilder();
        for (String o : EntityQuery.splitTopLevel(orderBys)) {
            String[] parts = o.trim().split("\\s+");
            EntityQuery.Column c = q.resolve(parts[0]);
            if (c.multiRow) {
                continue; // entry rows are ordered by seq
            }
            cols.add(c.sql);
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(c.sql)
                    .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
        }
        String sql = "SELECT DISTINCT " + String.join(", ", cols) + " FROM " + q.from() + where + order + page(0, top);
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            List<Object> ids = new ArrayList<>();
            while (rs.next()) {
                Object id = EntityQuery.read(rs, 1, pk);
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            return ids;
        });
    }

    private static void checkSelect(MainEntityType t, String selectFields) {
        EntityQuery check = new EntityQuery(t);
        for (String item : EntityQuery.splitTopLevel(selectFields)) {
            Matcher m = ALIAS.matcher(item);
            String path = m.matches() ? m.group(1).trim() : item.trim();
            if (!"*".equals(path)) {
                check.resolve(path);
            }
        }
    }

    private static String page(int start, int limit) {
        if (limit <= 0 && start <= 0) {
            return "";
        }
        return " OFFSET " + Math.max(start, 0) + " ROWS" + (limit > 0 ? " FETCH NEXT " + limit + " ROWS ONLY" : "");
    }

    private static DynamicProperty flatProperty(String name, DynamicProperty source) {
        DynamicProperty p;
        if (source instanceof BasedataProp) {
            p = EntityQuery.textKey(source) ? new VarcharProp() : new LongProp();
        } else if (source instanceof MuliLangTextProp || source.getPropertyType() == String.class) {
            p = new VarcharProp();
        } else {
            try {
                p = source.getClass().newInstance();
            } catch (ReflectiveOperationException e) {
                p = new VarcharProp();
            }
        }
        p.setName(name);
        p.setAlias(source.getAlias());
        p.setDisplayName(source.getDisplayName());
        return p;
    }

    private static Object plain(Object v) throws java.sql.SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        } else if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    static MainEntityType type(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static MainEntityType mainType(IDataEntityType type) {
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        if (type == null) {
            throw new KDBizException("No entity type given.");
        }
        return type(type.getName());
    }

    private static String pkColumn(DynamicObjectType t) {
        return ((DynamicProperty) t.getPrimaryKey()).getAlias();
    }

    /** The stored (non-collection) properties of a type, primary key first. */
    private static List<DynamicProperty> columns(DynamicObjectType t) {
        List<DynamicProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                cols.add((DynamicProperty) p);
            }
        }
        return cols;
    }

    private static String columnList(List<DynamicProperty> cols) {
        StringBuilder sb = new StringBuilder();
        for (DynamicProperty c : cols) {
            sb.append(sb.length() == 0 ? "" : ", ").append(c.getAlias());
        }
        return sb.toString();
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || (pk instanceof String && ((String) pk).trim().isEmpty());
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static List<List<Object>> chunks(List<Object> ids) {
        List<List<Object>> list = new ArrayList<>();
        for (int i = 0; i < ids.size(); i += CHUNK) {
            list.add(ids.subList(i, Math.min(ids.size(), i + CHUNK)));
        }
        return list;
    }
}
