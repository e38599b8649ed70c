// Stand-in of the host platform API (kd.bos): an entity row (with its entry rows) whose values are typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;

/**
 * Values: text/combo String, int Integer, long Long, decimal BigDecimal, boolean Boolean, date Date, multi-language
 * OrmLocaleValue, basedata the referenced DynamicObject (an id set on it is loaded from its entity when read; the
 * virtual property "<key>_id" gives the id), entries DynamicObjectCollection, multi-basedata
 * MulBasedataDynamicObjectCollection of rows (id, fbasedataid). Unknown property names fail with an exception.
 */
public class DynamicObject implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private Object[] values;
    private final DataEntityState dataEntityState = new DataEntityState();
    private boolean resettingDirty;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.dynamicObjectType = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty p : type.getProperties()) {
            values[((DynamicProperty) p).getOrdinal()] = defaultValue(p);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public void beginResetDirtyFlag() {
        resettingDirty = true;
    }

    public void endResetDirtyFlag() {
        resettingDirty = false;
        dataEntityState.setDirty(false);
    }

    public boolean containsProperty(String name) {
        return dynamicObjectType.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = dynamicObjectType.getPrimaryKey();
        return pk == null ? null : values[((DynamicProperty) pk).getOrdinal()];
    }

    // ---- get ----

    public Object get(String name) {
        DynamicProperty p = dynamicObjectType.getProperty(name);
        if (p == null && name != null && name.indexOf('.') > 0) {
            // "ref.field": a field of the referenced row
            int dot = name.indexOf('.');
            DynamicProperty ref = dynamicObjectType.getProperty(name.substring(0, dot));
            if (ref instanceof BasedataProp) {
                DynamicObject target = (DynamicObject) get(ref);
                return target == null ? null : target.get(name.substring(dot + 1));
            }
        }
        if (p == null) {
            DynamicProperty base = basedataOfIdName(name);
            return idOf(values[base.getOrdinal()]);
        }
        return get(p);
    }

    public Object get(int index) {
        return get(dynamicObjectType.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        Object v = values[p.getOrdinal()];
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = resolve((BasedataProp) p, v);
            if (ref != null) {
                values[p.getOrdinal()] = ref; // an id without a row stays an id (get gives null)
            }
            return ref;
        }
        return v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        } else if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        DynamicProperty p = dynamicObjectType.getProperty(name);
        if (p instanceof BasedataProp) {
            return toLong(idOf(values[p.getOrdinal()])); // the stored id, also when its row is missing
        }
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return OrmLocaleValue.of(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        throw new KDBizException("Property \"" + name + "\" of " + dynamicObjectType.getName() + " is not a reference.");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        throw new KDBizException("Property \"" + name + "\" of " + dynamicObjectType.getName() + " is not an entry.");
    }

    // ---- set ----

    public void set(String name, Object value) {
        DynamicProperty p = dynamicObjectType.getProperty(name);
        if (p == null) {
            DynamicProperty base = basedataOfIdName(name);
            values[base.getOrdinal()] = emptyId(value) ? null : toIdValue(value);
            markDirty(base);
            return;
        }
        set(p, value);
    }

    public void set(int index, Object value) {
        set(dynamicObjectType.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = (DynamicProperty) property;
        int i = p.getOrdinal();
        if (p instanceof EntryProp) {
            DynamicObjectCollection coll = (DynamicObjectCollection) values[i];
            if (value != coll) {
                java.util.List<Object> rows = new java.util.ArrayList<>(asList(value));
                coll.clear();
                for (Object r : rows) {
                    coll.add(asRow(coll.getDynamicObjectType(), r));
                }
            }
        } else if (p instanceof MulBasedataProp) {
            DynamicObjectCollection coll = (DynamicObjectCollection) values[i];
            if (value != coll) {
                java.util.List<Object> items = new java.util.ArrayList<>(asList(value));
                coll.clear();
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        coll.add(asRow(coll.getDynamicObjectType(), item));
                    } else if (!emptyId(item)) {
                        coll.addNew().set("fbasedataid", item);
                    }
                }
            }
        } else {
            values[i] = convert(p, value);
        }
        markDirty(p);
    }

    private void markDirty(DynamicProperty p) {
        if (!resettingDirty) {
            dataEntityState.setDirty(true);
            dataEntityState.getDirtyProperties().add(p.getName());
        }
    }

    // ---- conversions ----

    private DynamicProperty basedataOfIdName(String name) {
        if (name != null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty base = dynamicObjectType.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return base;
            }
        }
        throw new KDBizException("Entity \"" + dynamicObjectType.getName() + "\" has no property \"" + name + "\".");
    }

    private static Object defaultValue(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return new DynamicObjectCollection(((EntryProp) p).getItemType(), null);
        } else if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), null);
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            return 0L;
        } else if (p instanceof IntegerProp) {
            return 0;
        } else if (p instanceof DecimalProp) {
            return BigDecimal.ZERO;
        } else if (p instanceof BooleanProp) {
            return Boolean.FALSE;
        } else if (p instanceof MuliLangTextProp) {
            return new OrmLocaleValue();
        } else if (p instanceof BasedataProp || p instanceof DateProp || p instanceof DateTimeProp) {
            return null;
        }
        Class<?> c = ((DynamicProperty) p).getPropertyType();
        return c == String.class ? "" : null;
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return defaultValue(p);
        }
        if (p instanceof BasedataProp) {
            return emptyId(v) ? null : (v instanceof DynamicObject ? v : toIdValue(v));
        } else if (p instanceof LongProp || p instanceof BigIntProp) {
            return toLong(v);
        } else if (p instanceof IntegerProp) {
            return (int) toLong(v);
        } else if (p instanceof DecimalProp) {
            BigDecimal d = toDecimal(v);
            return d == null ? BigDecimal.ZERO : d;
        } else if (p instanceof BooleanProp) {
            return toBoolean(v);
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            return toDate(v);
        } else if (p instanceof MuliLangTextProp) {
            return OrmLocaleValue.of(v);
        }
        Class<?> c = p.getPropertyType();
        if (c == String.class) {
            if (v instanceof ILocaleString) {
                return ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            } else if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            return v.toString();
        }
        return v;
    }

    private DynamicObject resolve(BasedataProp p, Object id) {
        java.util.Map<Object, DynamicObject> found = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadFromCache(new Object[]{id}, p.getBaseEntityId());
        return found.isEmpty() ? null : found.values().iterator().next();
    }

    private static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : pk;
        }
        return v == null ? 0L : v;
    }

    private static boolean emptyId(Object v) {
        if (v == null) {
            return true;
        } else if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() || "0".equals(s);
        }
        return false;
    }

    private static Object toIdValue(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
        }
        return v;
    }

    private static Collection<?> asList(Object v) {
        if (v == null) {
            return java.util.Collections.emptyList();
        } else if (v instanceof Collection) {
            return (Collection<?>) v;
        } else if (v.getClass().isArray()) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        } else if (v instanceof String) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (String s : ((String) v).split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
            return list;
        }
        return java.util.Collections.singletonList(v);
    }

    /** A row of the given type: the object itself when it already has that type, else a copy of its same-named values. */
    private static DynamicObject asRow(DynamicObjectType type, Object r) {
        if (r instanceof DynamicObject && ((DynamicObject) r).dynamicObjectType == type) {
            return (DynamicObject) r;
        }
        DynamicObject row = new DynamicObject(type);
        if (r instanceof DynamicObject) {
            DynamicObject src = (DynamicObject) r;
            for (IDataEntityProperty p : type.getProperties()) {
                if (src.containsProperty(p.getName())) {
                    row.set(p, src.get(p.getName()));
                }
            }
        } else if (r instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) r).entrySet()) {
                if (row.containsProperty(String.valueOf(e.getKey()))) {
                    row.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
        return row;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        } else if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        } else if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        } else if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null) {
            return null;
        } else if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        } else if (v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        } else if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        } else if (v instanceof java.time.LocalDate) {
            return java.sql.Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss:SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new KDBizException("Cannot read \"" + s + "\" as a date.");
    }

    /** The stored value without loading a referenced row (a basedata value may be an id). */
    Object rawValue(IDataEntityProperty p) {
        return values[((DynamicProperty) p).getOrdinal()];
    }

    void putRawValue(IDataEntityProperty p, Object v) {
        values[((DynamicProperty) p).getOrdinal()] = v;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + "(" + getPkValue() + ")";
    }
}
