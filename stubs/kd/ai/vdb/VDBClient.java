// Stand-in of the product's vector database library kd.ai.vdb (outside this code): a client whose collections live in memory
// (create/drop, insert as upsert by id, delete by ids or filter, paged queries, vector search by the collection's similarity).
package kd.ai.vdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

public class VDBClient implements AutoCloseable {
    /** name of the score column of search results */
    public static final String SCORE_FIELD = "_score";

    private final Map<String, Store> stores = new ConcurrentHashMap<>();

    /** One collection: its schema and its rows by id, in insertion order. */
    private static final class Store {
        final CollectionMeta meta;
        final LinkedHashMap<Object, Object[]> rows = new LinkedHashMap<>();

        Store(CollectionMeta meta) {
            this.meta = meta;
        }
    }

    /** The in-memory store has nothing to connect to. */
    public void init(VDBClientConfig config) {
    }

    public void createCollection(CollectionMeta meta) {
        if (meta == null || meta.getName() == null || meta.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("collection name is empty");
        }
        if (meta.getIdField() == null) {
            throw new IllegalArgumentException("collection " + meta.getName() + " has no id field");
        }
        CollectionMeta copy = new CollectionMeta();
        copy.setName(meta.getName());
        copy.setShards(meta.getShards());
        copy.setReplicas(meta.getReplicas());
        for (FieldMeta f : meta.getFields()) {
            copy.addField(f);
        }
        if (stores.putIfAbsent(meta.getName(), new Store(copy)) != null) {
            throw new IllegalStateException("collection already exists: " + meta.getName());
        }
    }

    public boolean existsCollection(String collectionName) {
        return collectionName != null && stores.containsKey(collectionName);
    }

    public void dropCollection(String collectionName) {
        stores.remove(store(collectionName).meta.getName());
    }

    public CollectionMeta queryMeta(String collectionName) {
        return store(collectionName).meta;
    }

    public long count(String collectionName) {
        Store s = store(collectionName);
        synchronized (s) {
            return s.rows.size();
        }
    }

    public void insert(CollectionData data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        List<FieldMeta> fs = data.getMeta().getFields();
        String[] names = new String[fs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fs.get(i).getName();
        }
        insert(data.getMeta().getName(), names, data.getData());
    }

    /** Inserts rows given as values of the named fields; a row whose id is already stored replaces it. */
    public void insert(String collectionName, String[] fields, Object[][] data) {
        Store s = store(collectionName);
        CollectionMeta meta = s.meta;
        int[] cols = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            cols[i] = meta.indexOf(fields[i]);
            if (cols[i] < 0) {
                throw new IllegalArgumentException("no field " + fields[i] + " in collection " + collectionName);
            }
        }
        int idCol = meta.indexOf(meta.getIdField().getName());
        List<Object[]> converted = new ArrayList<>(data == null ? 0 : data.length);
        for (Object[] in : data == null ? new Object[0][] : data) {
            if (in == null || in.length != fields.length) {
                throw new IllegalArgumentException("a row must have " + fields.length + " values");
            }
            Object[] row = new Object[meta.getFields().size()];
            for (int i = 0; i < fields.length; i++) {
                row[cols[i]] = coerce(meta.getFields().get(cols[i]), in[i]);
            }
            if (row[idCol] == null) {
                throw new IllegalArgumentException("a row has no id");
            }
            for (FieldMeta f : meta.getFields()) {
                if (f instanceof VectorFieldMeta && row[meta.indexOf(f.getName())] == null) {
                    throw new IllegalArgumentException("a row has no vector " + f.getName());
                }
            }
            converted.add(row);
        }
        synchronized (s) {
            for (Object[] row : converted) {
                s.rows.put(row[idCol], row);
            }
        }
    }

    public void delete(String collectionName, Object[] ids) {
        Store s = store(collectionName);
        FieldMeta idField = s.meta.getIdField();
        synchronized (s) {
            for (Object id : ids == null ? new Object[0] : ids) {
                s.rows.remove(coerce(idField, id));
            }
        }
    }

    public long delete(String collectionName, Filter filter) {
        Store s = store(collectionName);
        long n = 0;
        synchronized (s) {
            for (Iterator<Object[]> it = s.rows.values().iterator(); it.hasNext(); ) {
                Object[] row = it.next();
                if (filter == null || filter.matches(s.meta, row)) {
                    it.remove();
                    n++;
                }
            }
        }
        return n;
    }

    public long deleteAll(String collectionName) {
        Store s = store(collectionName);
        synchronized (s) {
            long n = s.rows.size();
            s.rows.clear();
            return n;
        }
    }

    public CollectionData search(String collectionName, String vectorField, double[] vector, int topk, String[] selectFields) {
        return search(collectionName, vectorField, vector, topk, selectFields, null);
    }

    /**
     * The topk rows (meeting the filter) closest to the vector by the field's similarity, closest first, with
     * the id, the selected fields and the score ("_score": cosine or inner product, or the squared L2 distance).
     */
    public CollectionData search(String collectionName, String vectorField, double[] vector, int topk, String[] selectFields,
            Filter filter) {
        Store s = store(collectionName);
        FieldMeta f = s.meta.getField(vectorField);
        if (!(f instanceof VectorFieldMeta)) {
            throw new IllegalArgumentException("no vector field " + vectorField + " in collection " + collectionName);
        }
        VectorFieldMeta vf = (VectorFieldMeta) f;
        if (vector == null || vector.length != vf.getDimension()) {
            throw new IllegalArgumentException("search vector must have " + vf.getDimension() + " values");
        }
        if (topk <= 0) {
            throw new IllegalArgumentException("topk must be > 0");
        }
        int col = s.meta.indexOf(vectorField);
        final boolean ascending = vf.getSimilarity() == VectorSimilarity.L2;
        List<Object[]> scored = new ArrayList<>();
        synchronized (s) {
            for (Object[] row : s.rows.values()) {
                if (filter == null || filter.matches(s.meta, row)) {
                    scored.add(new Object[]{row, score(vf.getSimilarity(), vector, (float[]) row[col])});
                }
            }
        }
        scored.sort((a, b) -> ascending ? Double.compare((Double) a[1], (Double) b[1]) : Double.compare((Double) b[1], (Double) a[1]));
        CollectionMeta out = resultMeta(s.meta, selectFields);
        out.setScoreField(new FieldMeta(SCORE_FIELD, DataType.DOUBLE));
        CollectionData result = new CollectionData(out, Math.min(topk, scored.size()));
        for (int i = 0; i < scored.size() && i < topk; i++) {
            result.append(project(s.meta, out, (Object[]) scored.get(i)[0], (Double) scored.get(i)[1]));
        }
        return result;
    }

    public CollectionData query(String collectionName, int top, String[] selectFields) {
        return query(collectionName, top, 0, selectFields);
    }

    public CollectionData query(String collectionName, int limit, int offset, String[] selectFields) {
        QueryParameters p = new QueryParameters(collectionName, offset, limit, selectFields);
        return query(p);
    }

    /** The rows meeting the filter, in insertion order, from offset on, at most limit of them. */
    public CollectionData query(QueryParameters parameters) {
        Store s = store(parameters.getCollectionName());
        if (parameters.getOffset() < 0 || parameters.getLimit() < 0) {
            throw new IllegalArgumentException("offset and limit must be >= 0");
        }
        CollectionMeta out = resultMeta(s.meta, parameters.getSelectFields());
        CollectionData result = new CollectionData(out, Math.min(parameters.getLimit(), 1024));
        Filter filter = parameters.getFilter();
        int skipped = 0;
        synchronized (s) {
            for (Object[] row : s.rows.values()) {
                if (result.size() >= parameters.getLimit()) {
                    break;
                }
                if (filter != null && !filter.matches(s.meta, row)) {
                    continue;
                }
                if (skipped < parameters.getOffset()) {
                    skipped++;
                    continue;
                }
                result.append(project(s.meta, out, row, null));
            }
        }
        return result;
    }

    public CollectionData queryByIds(String collectionName, Object[] ids, String[] selectFields) {
        Store s = store(collectionName);
        CollectionMeta out = resultMeta(s.meta, selectFields);
        CollectionData result = new CollectionData(out, ids == null ? 0 : ids.length);
        synchronized (s) {
            for (Object id : ids == null ? new Object[0] : ids) {
                Object[] row = s.rows.get(coerce(s.meta.getIdField(), id));
                if (row != null) {
                    result.append(project(s.meta, out, row, null));
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        // the default client's collections stay for the life of the JVM
    }

    private Store store(String collectionName) {
        Store s = collectionName == null ? null : stores.get(collectionName);
        if (s == null) {
            throw new IllegalArgumentException("collection does not exist: " + collectionName);
        }
        return s;
    }

    /** id first, then the selected fields (all fields when none are named). */
    private static CollectionMeta resultMeta(CollectionMeta meta, String[] selectFields) {
        CollectionMeta out = new CollectionMeta();
        out.setName(meta.getName());
        out.addField(meta.getIdField());
        Collection<String> names = new ArrayList<>();
        if (selectFields == null || selectFields.length == 0) {
            for (FieldMeta f : meta.getFields()) {
                names.add(f.getName());
            }
        } else {
            names.addAll(Arrays.asList(selectFields));
        }
        for (String n : names) {
            FieldMeta f = meta.getField(n);
            if (f == null) {
                throw new IllegalArgumentException("no field " + n + " in collection " + meta.getName());
            }
            if (!out.contains(n)) {
                out.addField(f);
            }
        }
        return out;
    }

    private static Object[] project(CollectionMeta meta, CollectionMeta out, Object[] row, Double score) {
        Object[] r = new Object[out.getFields().size()];
        for (int i = 0; i < r.length; i++) {
            String n = out.getFields().get(i).getName();
            if (SCORE_FIELD.equals(n) && out.getScoreField() != null) {
                r[i] = score;
            } else {
                Object v = row[meta.indexOf(n)];
                r[i] = v instanceof float[] ? ((float[]) v).clone() : v;
            }
        }
        return r;
    }

    private static double score(VectorSimilarity sim, double[] q, float[] v) {
        double dot = 0;
        double nq = 0;
        double nv = 0;
        double l2 = 0;
        for (int i = 0; i < q.length; i++) {
            dot += q[i] * v[i];
            nq += q[i] * q[i];
            nv += (double) v[i] * v[i];
            double d = q[i] - v[i];
            l2 += d * d;
        }
        switch (sim) {
            case L2:
                return l2;
            case INNER_PRODUCT:
                return dot;
            default:
                return nq == 0 || nv == 0 ? 0 : dot / (Math.sqrt(nq) * Math.sqrt(nv));
        }
    }

    /** A value as the field keeps it: Long, Double, String, or float[] of the vector's dimension. */
    static Object coerce(FieldMeta f, Object v) {
        if (v == null) {
            return null;
        }
        if (f instanceof VectorFieldMeta) {
            int dim = ((VectorFieldMeta) f).getDimension();
            float[] out;
            if (v instanceof float[]) {
                out = ((float[]) v).clone();
            } else if (v instanceof double[]) {
                double[] d = (double[]) v;
                out = new float[d.length];
                for (int i = 0; i < d.length; i++) {
                    out[i] = (float) d[i];
                }
            } else if (v instanceof List) {
                List<?> l = (List<?>) v;
                out = new float[l.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = ((Number) l.get(i)).floatValue();
                }
            } else {
                throw new IllegalArgumentException("field " + f.getName() + " takes a vector, got " + v.getClass().getName());
            }
            if (out.length != dim) {
                throw new IllegalArgumentException("vector " + f.getName() + " must have " + dim + " values, has " + out.length);
            }
            return out;
        }
        DataType t = f.getDataType() == null ? DataType.VARCHAR : f.getDataType();
        switch (t) {
            case INT64:
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                return Long.parseLong(v.toString().trim());
            case DOUBLE:
                if (v instanceof Number) {
                    return ((Number) v).doubleValue();
                }
                return Double.parseDouble(v.toString().trim());
            default:
                return v.toString();
        }
    }
}
