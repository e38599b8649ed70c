// Stand-in of the host platform API (kd.bos): entity types built from the entity definitions (resources gai-entities.json and host-entities.json); also creates their tables.
package kd.bos.entity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * Entity definition format (one JSON object keyed by entity number):
 *   "gai_repo_info": {"name": "...", "kind": "basedata"|"bill", "table": "t_gai_repo_info", "app": "gai",
 *       "fields": {"number": "text", "creator": "basedata:bos_user", "x": {"type": "text", "column": "fxcol"}, ...},
 *       "entries": {"doc_manage": {"table": "t_gai_repo_doc_manage", "fields": {...}, "entries": {...}}},
 *       "data": [{"id": 1, "number": "..."}]}          (optional rows inserted when missing)
 * A field may name a default for new rows: {"type": "datetime", "default": "now"} ("now" = the time the row is made).
 * "pk": "text" makes the id a string (VARCHAR). Field types: text, longtext, multilang, int, long, decimal, boolean, date, datetime, combo (optional "items":
 * {value: caption}), basedata:<entity>, group:<entity>, multibasedata:<entity> (optional "table").
 * Defaults: table t_<number>; column "f" + key without underscores (a "_tag" suffix is kept, basedata columns
 * end in "id"); main rows keyed by fid, entry rows by fentryid (+ fid, fseq), sub-entry rows by fdetailid
 * (+ fentryid, fseq), multi-basedata rows by fpkid (+ the owner's key column, fbasedataid).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> DEFS = new LinkedHashMap<>();
    private static final Map<String, List<Map<String, Object>>> OPERATES = new HashMap<>();
    private static final Map<DynamicProperty, Boolean> LONG_TEXT = new java.util.IdentityHashMap<>();
    private static final Map<IDataEntityProperty, String> DEFAULTS = new java.util.IdentityHashMap<>();

    static {
        // Entity types here come only from the JSON classpath resources loaded in this block,
        // unlike the host, whose types come from its published form metadata. Definitions are
        // keyed by lower-cased number, and a definition in gai-entities.json replaces one in
        // host-entities.json with the same number, because it is loaded second.
        load("host-entities.json");
        load("gai-entities.json");
        for (Map.Entry<String, JSONObject> e : DEFS.entrySet()) {
            TYPES.put(e.getKey(), build(e.getKey(), e.getValue()));
        }
        for (MainEntityType t : TYPES.values()) {
            checkReferences(t);
        }
        for (MainEntityType t : TYPES.values()) {
            // Unlike the host, this stub creates tables and columns when the class is first
            // initialised. The statements only add what is missing (IF NOT EXISTS), so a table or
            // column that already exists keeps its current type and default.
            createTables(t, null, null);
        }
        for (Map.Entry<String, JSONObject> e : DEFS.entrySet()) {
            // Seed rows are saved at initialisation only if they have no id or their id is not
            // already stored, so rows that were edited earlier are not overwritten. The host has
            // no such data section.
            seed(e.getKey(), e.getValue().getJSONArray("data"));
        }
    }

    /** The type of a main entity; an unknown number fails with an exception naming it. */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType t = number == null ? null : TYPES.get(number.toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new KDBizException("Entity \"" + number + "\" has no definition (gai-entities.json / host-entities.json).");
        }
        return t;
    }

    /** The operations of an entity: maps with "key", "name" (language -> text) and "type"; taken from the definition's
     *  "operations" or, by default, save/delete plus submit/unsubmit/audit/unaudit (with billstatus) and enable/disable. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        MainEntityType t = getDataEntityType(number);
        synchronized (OPERATES) {
            return OPERATES.computeIfAbsent(t.getName(), k -> buildOperates(t, DEFS.get(k)));
        }
    }

    /** Puts the defaults of the definition's fields into a new row, as the host does for a new object or entry row. */
    public static DynamicObject applyDefaults(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            String d = DEFAULTS.get(p);
            if (d != null) {
                row.set(p.getName(), "now".equals(d) ? new java.util.Date() : d);
            }
        }
        return row;
    }

    // ---- loading ----

    private static void load(String resource) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(resource)) {
            if (in == null) {
                kd.bos.logging.LogFactory.getLog(EntityMetadataCache.class).warn("entity definitions " + resource + " not found on the classpath");
                return;
            }
            byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(in);
            JSONObject all = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            for (String number : all.keySet()) {
                DEFS.put(number.toLowerCase(Locale.ROOT), all.getJSONObject(number));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static MainEntityType build(String number, JSONObject def) {
        String kind = def.getString("kind");
        MainEntityType t = "basedata".equalsIgnoreCase(kind) ? new BasedataEntityType(number) : new BillEntityType(number);
        t.setAlias(def.getString("table") != null ? def.getString("table") : "t_" + number);
        t.setDisplayName(new LocaleString(def.getString("name") != null ? def.getString("name") : number));
        int us = number.indexOf('_');
        t.setAppId(def.getString("app") != null ? def.getString("app") : (us > 0 ? number.substring(0, us) : number));
        fill(t, def, "fid", "text".equalsIgnoreCase(def.getString("pk")));
        return t;
    }

    private static void fill(EntityType t, JSONObject def, String pkColumn, boolean textPk) {
        t.registerProperty(prop(textPk ? new VarcharProp() : new LongProp(), "id", pkColumn));
        if (t instanceof EntryType) {
            t.registerProperty(prop(new IntegerProp(), "seq", "fseq"));
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if ("id".equalsIgnoreCase(key) || ("seq".equalsIgnoreCase(key) && t instanceof EntryType)) {
                    continue;
                }
                t.registerProperty(field(t, key, fields.get(key)));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject edef = entries.getJSONObject(key);
                boolean sub = t instanceof EntryType;
                EntryType et = sub ? new SubEntryType(key) : new EntryType(key);
                et.setAlias(edef.getString("table") != null ? edef.getString("table") : t.getAlias() + "_" + key);
                et.setDisplayName(new LocaleString(edef.getString("name") != null ? edef.getString("name") : key));
                et.setParent(t);
                fill(et, edef, sub ? "fdetailid" : "fentryid", false);
                EntryProp ep = new EntryProp();
                ep.setName(key);
                ep.setItemType(et);
                ep.setDisplayName(et.getDisplayName());
                t.registerProperty(ep);
            }
        }
    }

    private static DynamicProperty field(EntityType owner, String key, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : o.getString("type");
        if (type == null) {
            throw new IllegalStateException("field " + owner.getName() + "." + key + " has no type");
        }
        String ref = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            ref = type.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            type = type.substring(0, colon);
        }
        type = type.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("-", "");
        String column = o.getString("column");
        DynamicProperty p;
        switch (type) {
            case "text": case "longtext": case "varchar": p = new VarcharProp(); break;
            case "multilang": case "multilanguagetext": p = new MuliLangTextProp(); break;
            case "int": case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "combo": {
                ComboProp c = new ComboProp();
                JSONObject items = o.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        c.getComboItems().add(new kd.bos.entity.ValueMapItem("", v, new LocaleString(items.getString(v))));
                    }
                }
                p = c;
                break;
            }
            case "basedata": case "group": {
                BasedataProp b = "group".equals(type) ? new GroupProp() : new BasedataProp();
                b.setBaseEntityId(ref);
                p = b;
                if (column == null) {
                    column = defaultColumn(key) + "id";
                }
                break;
            }
            case "multibasedata": {
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(ref);
                DynamicObjectType item = new DynamicObjectType(key);
                item.setAlias(o.getString("table") != null ? o.getString("table") : owner.getAlias() + "_" + key);
                item.setParent(owner);
                item.registerProperty(prop(new LongProp(), "id", "fpkid"));
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(ref);
                item.registerProperty(prop(b, "fbasedataid", "fbasedataid"));
                m.setItemType(item);
                m.setName(key);
                m.setDisplayName(new LocaleString(o.getString("name") != null ? o.getString("name") : key));
                return m;
            }
            default:
                throw new IllegalStateException("field " + owner.getName() + "." + key + " has an unknown type " + type);
        }
        prop(p, key, column != null ? column : defaultColumn(key));
        p.setDisplayName(new LocaleString(o.getString("name") != null ? o.getString("name") : key));
        if ("longtext".equals(type)) {
            LONG_TEXT.put(p, Boolean.TRUE);
        }
        if (o.getString("default") != null) {
            DEFAULTS.put(p, o.getString("default"));
        }
        return p;
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String column) {
        p.setName(name);
        p.setAlias(column);
        return p;
    }

    /** "f" + key without underscores; a "_tag" suffix is kept (content_tag -> fcontent_tag). */
    private static String defaultColumn(String key) {
        String k = key.toLowerCase(Locale.ROOT);
        if (k.endsWith("_tag") && k.length() > 4) {
            return "f" + k.substring(0, k.length() - 4).replace("_", "") + "_tag";
        }
        return "f" + k.replace("_", "");
    }

    private static void checkReferences(EntityType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
            if ((p instanceof BasedataProp || p instanceof MulBasedataProp) && (ref == null || !TYPES.containsKey(ref))) {
                throw new IllegalStateException("field " + t.getName() + "." + p.getName() + " refers to entity \"" + ref
                        + "\", which has no definition");
            }
            if (p instanceof EntryProp) {
                checkReferences((EntityType) ((EntryProp) p).getItemType());
            }
        }
    }

    // ---- tables ----

    private static void createTables(DynamicObjectType t, String parentKeyColumn, String parentKeyType) {
        DBRoute route = DBRoute.of("aidb");
        String table = t.getAlias();
        String pk = t.getPrimaryKey().getAlias();
        String pkType = t.getPrimaryKey() instanceof VarcharProp ? "VARCHAR" : "BIGINT";
        DB.execute(route, "CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " " + pkType + " NOT NULL PRIMARY KEY)");
        if (parentKeyColumn != null) {
            addColumn(route, table, parentKeyColumn, parentKeyType);
            DB.execute(route, "CREATE INDEX IF NOT EXISTS idx_" + table + "_" + parentKeyColumn + " ON " + table + "(" + parentKeyColumn + ")");
        }
        String ownKeyType = pkType + (pkType.equals("VARCHAR") ? " DEFAULT ''" : " DEFAULT 0");
        List<String> localeColumns = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p == t.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp) {
                createTables(((EntryProp) p).getItemType(), pk, ownKeyType);
            } else if (p instanceof MulBasedataProp) {
                createTables(((MulBasedataProp) p).getItemType(), pk, ownKeyType);
            } else {
                addColumn(route, table, p.getAlias(), sqlType((DynamicProperty) p));
                if (p instanceof MuliLangTextProp) {
                    localeColumns.add(p.getAlias());
                }
            }
        }
        if (!localeColumns.isEmpty()) {
            // the multi-language table <table>_l (fpkid, <key column>, flocaleid, one column per multi-language field)
            String lt = table + "_l";
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + lt + " (fpkid VARCHAR NOT NULL PRIMARY KEY)");
            addColumn(route, lt, pk, ownKeyType);
            addColumn(route, lt, "flocaleid", "VARCHAR DEFAULT ''");
            for (String c : localeColumns) {
                addColumn(route, lt, c, "VARCHAR DEFAULT ''");
            }
        }
    }

    private static void addColumn(DBRoute route, String table, String column, String type) {
        DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp && ((BasedataProp) p).getDynamicComplexPropertyType().getPrimaryKey() instanceof VarcharProp) {
            return "VARCHAR DEFAULT ''";
        } else if (p instanceof BasedataProp || p instanceof LongProp || p instanceof kd.bos.entity.property.BigIntProp) {
            return "BIGINT DEFAULT 0";
        } else if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        } else if (p instanceof DecimalProp) {
            return "DECIMAL(23,10) DEFAULT 0";
        } else if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        } else if (p instanceof DateProp || p instanceof DateTimeProp) {
            return "TIMESTAMP";
        } else if (LONG_TEXT.containsKey(p)) {
            return "CLOB DEFAULT ''";
        }
        return "VARCHAR DEFAULT ''";
    }

    private static void seed(String number, JSONArray rows) {
        if (rows == null) {
            return;
        }
        List<DynamicObject> missing = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.get("id") != null && QueryServiceHelper.exists(number, row.get("id"))) {
                continue;
            }
            DynamicObject o = new DynamicObject(TYPES.get(number));
            for (String k : row.keySet()) {
                o.set(k, row.get(k));
            }
            missing.add(o);
        }
        if (!missing.isEmpty()) {
            SaveServiceHelper.save(missing.toArray(new DynamicObject[0]));
        }
    }

    private static List<Map<String, Object>> buildOperates(MainEntityType t, JSONObject def) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONArray given = def == null ? null : def.getJSONArray("operations");
        if (given != null) {
            for (int i = 0; i < given.size(); i++) {
                ops.add(new LinkedHashMap<>(given.getJSONObject(i)));
            }
            return ops;
        }
        addOp(ops, "save", "保存", "Save");
        addOp(ops, "delete", "删除", "Delete");
        if (t.getProperties().containsKey("billstatus")) {
            addOp(ops, "submit", "提交", "Submit");
            addOp(ops, "unsubmit", "撤销", "Unsubmit");
            addOp(ops, "audit", "审核", "Audit");
            addOp(ops, "unaudit", "反审核", "Unaudit");
        }
        if (t.getProperties().containsKey("enable")) {
            addOp(ops, "enable", "启用", "Enable");
            addOp(ops, "disable", "禁用", "Disable");
        }
        return ops;
    }

    private static void addOp(List<Map<String, Object>> ops, String key, String zh, String en) {
        Map<String, Object> op = new LinkedHashMap<>();
        Map<String, String> name = new LinkedHashMap<>();
        name.put("zh_CN", zh);
        name.put("en_US", en);
        op.put("key", key);
        op.put("type", key);
        op.put("name", name);
        ops.add(op);
    }
}
