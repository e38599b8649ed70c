// Stand-in of the Milvus server (outside this code): one collection in memory (schema, vector index settings, load state,
// rows keyed by primary key) with insert, delete by expression, exact vector search (L2, IP, COSINE) and query.
package standin.milvus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import com.google.protobuf.ByteString;

import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.DataType;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.IDs;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.StringArray;
import io.milvus.grpc.VectorField;

/**
 * Holds one collection's rows in a map keyed by primary key. Search compares the query with every
 * matching row, so results here are always exact, unlike the Milvus server, which keeps rows in
 * segments and searches through the index it has built.
 */
final class MilvusCollection {
    final String name;
    final long id;
    final int shardsNum;
    final long createdMillis = System.currentTimeMillis();
    final CollectionSchema schema;
    private final Map<String, FieldSchema> fields = new LinkedHashMap<>();
    private final Map<String, DataType> scalarTypes = new LinkedHashMap<>();
    private final FieldSchema primary;
    /** vector field name to the metric type of its index */
    private final Map<String, String> indexMetric = new LinkedHashMap<>();
    private final Map<String, List<KeyValuePair>> indexParams = new LinkedHashMap<>();
    boolean loaded;
    /** primary key (Long or String) to the row (field name to Long, String or float[]) */
    private final TreeMap<Object, Map<String, Object>> rows = new TreeMap<>();

    MilvusCollection(String name, long id, int shardsNum, CollectionSchema given) {
        this.name = name;
        this.id = id;
        this.shardsNum = shardsNum <= 0 ? 1 : shardsNum;
        CollectionSchema.Builder b = given.toBuilder().setName(name).clearFields();
        FieldSchema pk = null;
        long fieldId = 100;
        for (FieldSchema f : given.getFieldsList()) {
            if (fields.containsKey(f.getName())) {
                throw MilvusError.invalid("duplicated field name " + f.getName());
            }
            DataType t = f.getDataType();
            // Only FloatVector, Int64 and VarChar fields are accepted here, where the Milvus
            // server also takes other scalar and vector types such as Bool, Double, JSON and
            // binary vectors.
            if (t == DataType.FloatVector) {
                if (dim(f) <= 0) {
                    throw MilvusError.invalid("dimension of the vector field " + f.getName() + " must be set and positive");
                }
            } else if (t != DataType.Int64 && t != DataType.VarChar) {
                throw MilvusError.invalid("data type " + t + " of field " + f.getName() + " is not served by this stand-in");
            } else {
                scalarTypes.put(f.getName(), t);
            }
            FieldSchema withId = f.toBuilder().setFieldID(fieldId++).build();
            if (f.getIsPrimaryKey()) {
                if (pk != null) {
                    throw MilvusError.invalid("there are more than one primary key");
                }
                if (t != DataType.Int64 && t != DataType.VarChar) {
                    throw MilvusError.invalid("the data type of the primary key should be Int64 or VarChar");
                }
                // An autoID primary key is refused here, while the Milvus server generates the key
                // values itself on insert.
                if (f.getAutoID()) {
                    throw MilvusError.invalid("autoID primary keys are not served by this stand-in");
                }
                pk = withId;
            }
            fields.put(f.getName(), withId);
            b.addFields(withId);
        }
        if (pk == null) {
            throw MilvusError.invalid("primary key is not specified");
        }
        primary = pk;
        schema = b.build();
    }

    private static int dim(FieldSchema f) {
        String v = param(f.getTypeParamsList(), "dim");
        try {
            return v == null ? -1 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int maxLength(FieldSchema f) {
        String v = param(f.getTypeParamsList(), "max_length");
        // An unset max_length counts as 65535 here, where the Milvus server refuses a VarChar
        // field that does not set it.
        return v == null ? 65535 : Integer.parseInt(v.trim());
    }

    static String param(List<KeyValuePair> pairs, String key) {
        for (KeyValuePair p : pairs) {
            if (p.getKey().equals(key)) {
                return p.getValue();
            }
        }
        return null;
    }

    long rowCount() {
        return rows.size();
    }

    void createIndex(String fieldName, List<KeyValuePair> params) {
        FieldSchema f = fields.get(fieldName);
        if (f == null) {
            throw MilvusError.invalid("cannot create index on non-exist field: " + fieldName);
        }
        if (f.getDataType() != DataType.FloatVector) {
            // Only vector fields take an index here, while the Milvus server also builds indexes
            // on scalar fields.
            throw MilvusError.invalid("this stand-in indexes vector fields only, not " + fieldName);
        }
        // Only the metric type is checked and used. index_type and its build parameters are stored
        // but never checked or built, where the Milvus server refuses an unknown index type and
        // builds the index it names.
        String metric = param(params, "metric_type");
        metric = metric == null ? "" : metric.trim().toUpperCase();
        if (!metric.equals("L2") && !metric.equals("IP") && !metric.equals("COSINE")) {
            throw MilvusError.invalid("metric type " + metric + " not found or not supported, supported: [L2 IP COSINE]");
        }
        List<KeyValuePair> old = indexParams.get(fieldName);
        if (old != null && !new HashSet<>(old).equals(new HashSet<>(params))) {
            throw MilvusError.invalid("at most one distinct index is allowed per field");
        }
        indexMetric.put(fieldName, metric);
        indexParams.put(fieldName, new ArrayList<>(params));
    }

    void load() {
        for (FieldSchema f : fields.values()) {
            if (f.getDataType() == DataType.FloatVector && !indexMetric.containsKey(f.getName())) {
                throw MilvusError.indexNotFound("collection=" + name + ", there is no vector index on field " + f.getName()
                        + ", please create index firstly");
            }
        }
        // Loading takes effect at once, where the Milvus server loads in the background and
        // reports its progress.
        loaded = true;
    }

    /** Adds (or replaces, by primary key) the rows of the column-wise data; returns the primary keys in row order. */
    List<Object> insert(List<FieldData> data, int numRows) {
        Map<String, List<Object>> columns = new LinkedHashMap<>();
        for (FieldData fd : data) {
            FieldSchema f = fields.get(fd.getFieldName());
            if (f == null) {
                throw MilvusError.invalid("field " + fd.getFieldName() + " not exist in collection " + name);
            }
            columns.put(f.getName(), values(f, fd));
        }
        for (FieldSchema f : fields.values()) {
            List<Object> col = columns.get(f.getName());
            if (col == null) {
                throw MilvusError.invalid("field " + f.getName() + " is missing in the insert data");
            }
            if (col.size() != numRows) {
                throw MilvusError.invalid("the num_rows (" + numRows + ") of field data does not equal passed num_rows of field "
                        + f.getName() + " (" + col.size() + ")");
            }
        }
        List<Object> keys = new ArrayList<>(numRows);
        for (int i = 0; i < numRows; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, List<Object>> c : columns.entrySet()) {
                row.put(c.getKey(), c.getValue().get(i));
            }
            Object key = row.get(primary.getName());
            // A row whose primary key is already present replaces the old one, unlike a Milvus
            // insert, which keeps both rows with the same key.
            rows.put(key, row);
            keys.add(key);
        }
        return keys;
    }

    private List<Object> values(FieldSchema f, FieldData fd) {
        List<Object> out = new ArrayList<>();
        switch (f.getDataType()) {
            case Int64:
                out.addAll(fd.getScalars().getLongData().getDataList());
                break;
            case VarChar:
                int max = maxLength(f);
                for (String s : fd.getScalars().getStringData().getDataList()) {
                    if (s.length() > max) {
                        throw MilvusError.invalid("the length (" + s.length() + ") of varchar field " + f.getName()
                                + " exceeds max length (" + max + ")");
                    }
                    out.add(s);
                }
                break;
            case FloatVector:
                int dim = dim(f);
                if (fd.getVectors().getDim() != dim) {
                    throw MilvusError.invalid("the dim (" + fd.getVectors().getDim() + ") of field data(" + f.getName()
                            + ") is not equal to schema dim (" + dim + ")");
                }
                List<Float> flat = fd.getVectors().getFloatVector().getDataList();
                for (int start = 0; start + dim <= flat.size(); start += dim) {
                    float[] v = new float[dim];
                    for (int j = 0; j < dim; j++) {
                        v[j] = flat.get(start + j);
                    }
                    out.add(v);
                }
                break;
            default:
                throw MilvusError.invalid("data type " + f.getDataType() + " is not served by this stand-in");
        }
        return out;
    }

    /** Removes the rows the expression matches; returns their primary keys. */
    List<Object> delete(String expr) {
        Predicate<Map<String, Object>> p = MilvusExpr.parse(expr, scalarTypes);
        List<Object> gone = new ArrayList<>();
        for (Map.Entry<Object, Map<String, Object>> e : rows.entrySet()) {
            if (p.test(e.getValue())) {
                gone.add(e.getKey());
            }
        }
        for (Object k : gone) {
            rows.remove(k);
        }
        return gone;
    }

    /** Exact nearest-neighbour search of each query vector among the rows the expression matches. */
    SearchResultData search(String annsField, List<ByteString> queries, String expr, String metric, int topK, int offset,
            int roundDecimal, List<String> outputFields) {
        requireLoaded();
        FieldSchema vf = fields.get(annsField);
        if (vf == null || vf.getDataType() != DataType.FloatVector) {
            throw MilvusError.invalid("failed to get field schema by name: fieldName(" + annsField + ") not found");
        }
        String indexed = indexMetric.get(annsField);
        metric = metric == null || metric.trim().isEmpty() || metric.equalsIgnoreCase("None") ? indexed : metric.trim().toUpperCase();
        if (!indexed.equals(metric)) {
            throw MilvusError.invalid("metric type not match: invalid parameter[expected=" + indexed + "][actual=" + metric + "]");
        }
        if (topK <= 0 || topK > 16384) {
            throw MilvusError.invalid("topk [" + topK + "] is invalid, it should be in range [1, 16384]");
        }
        List<FieldSchema> outs = outputSchemas(outputFields, false);
        Predicate<Map<String, Object>> filter = MilvusExpr.parse(expr, scalarTypes);
        List<Map<String, Object>> candidates = new ArrayList<>();
        // Every inserted row is searchable at once, whatever consistency level the client asked
        // for.
        for (Map<String, Object> row : rows.values()) {
            if (filter.test(row)) {
                candidates.add(row);
            }
        }
        int dim = dim(vf);
        boolean smallerIsCloser = metric.equals("L2");
        SearchResultData.Builder res = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        List<Object> hitKeys = new ArrayList<>();
        List<Map<String, Object>> hitRows = new ArrayList<>();
        for (ByteString q : queries) {
            float[] query = decode(q, dim);
            List<Object[]> scored = new ArrayList<>(candidates.size());
            for (Map<String, Object> row : candidates) {
                scored.add(new Object[]{row, score(metric, query, (float[]) row.get(annsField))});
            }
            scored.sort((a, b) -> smallerIsCloser ? Float.compare((Float) a[1], (Float) b[1]) : Float.compare((Float) b[1], (Float) a[1]));
            // Only topK is range-checked. The Milvus server also refuses an offset whose sum with
            // topK exceeds 16384, while here a large offset just yields no hits.
            int from = Math.min(offset, scored.size());
            int to = Math.min(from + topK, scored.size());
            for (Object[] hit : scored.subList(from, to)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> row = (Map<String, Object>) hit[0];
                float s = (Float) hit[1];
                if (roundDecimal >= 0) {
                    double f = Math.pow(10, roundDecimal);
                    s = (float) (Math.round(s * f) / f);
                }
                res.addScores(s);
                hitKeys.add(row.get(primary.getName()));
                hitRows.add(row);
            }
            res.addTopks(to - from);
        }
        res.setIds(ids(hitKeys));
        for (FieldSchema f : outs) {
            res.addFieldsData(column(f, hitRows));
            res.addOutputFields(f.getName());
        }
        return res.build();
    }

    /** The rows the expression matches, in primary-key order, after offset and up to limit (negative = all). */
    List<FieldData> query(String expr, List<String> outputFields, long offset, long limit) {
        requireLoaded();
        if ((expr == null || expr.trim().isEmpty()) && limit < 0) {
            throw MilvusError.invalid("empty expression should be used with limit");
        }
        List<FieldSchema> outs = outputSchemas(outputFields, true);
        Predicate<Map<String, Object>> filter = MilvusExpr.parse(expr, scalarTypes);
        List<Map<String, Object>> hits = new ArrayList<>();
        long skipped = 0;
        for (Map<String, Object> row : rows.values()) {
            // No upper bound is placed on offset plus limit here, where the Milvus server caps
            // their sum at 16384.
            if (limit >= 0 && hits.size() >= limit) {
                break;
            }
            if (filter.test(row)) {
                if (skipped < offset) {
                    skipped++;
                } else {
                    hits.add(row);
                }
            }
        }
        List<FieldData> out = new ArrayList<>();
        for (FieldSchema f : outs) {
            out.add(column(f, hits));
        }
        return out;
    }

    private void requireLoaded() {
        if (!loaded) {
            throw MilvusError.notLoaded(name);
        }
    }

    /** The named fields ("*" = all); a query always returns the primary key too. */
    private List<FieldSchema> outputSchemas(List<String> names, boolean withPrimary) {
        List<FieldSchema> out = new ArrayList<>();
        for (String n : names) {
            if (n.equals("*")) {
                for (FieldSchema f : fields.values()) {
                    if (!out.contains(f)) {
                        out.add(f);
                    }
                }
                continue;
            }
            FieldSchema f = fields.get(n);
            if (f == null) {
                throw MilvusError.invalid("field " + n + " not exist");
            }
            if (!out.contains(f)) {
                out.add(f);
            }
        }
        if (withPrimary && !out.contains(primary)) {
            out.add(0, primary);
        }
        return out;
    }

    private static float[] decode(ByteString bytes, int dim) {
        if (bytes.size() != dim * 4) {
            throw MilvusError.invalid("the dimension of the query vector (" + bytes.size() / 4 + ") does not equal the field's (" + dim + ")");
        }
        ByteBuffer buf = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        float[] v = new float[dim];
        for (int i = 0; i < dim; i++) {
            v[i] = buf.getFloat();
        }
        return v;
    }

    /** L2: squared Euclidean distance (as Milvus reports it); IP: inner product; COSINE: cosine similarity. */
    private static float score(String metric, float[] a, float[] b) {
        double dot = 0, na = 0, nb = 0, l2 = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
            double d = a[i] - b[i];
            l2 += d * d;
        }
        switch (metric) {
            case "L2": return (float) l2;
            case "IP": return (float) dot;
            default: return na == 0 || nb == 0 ? 0f : (float) (dot / (Math.sqrt(na) * Math.sqrt(nb)));
        }
    }

    IDs ids(List<Object> keys) {
        if (primary.getDataType() == DataType.Int64) {
            LongArray.Builder b = LongArray.newBuilder();
            for (Object k : keys) {
                b.addData((Long) k);
            }
            return IDs.newBuilder().setIntId(b).build();
        }
        StringArray.Builder b = StringArray.newBuilder();
        for (Object k : keys) {
            b.addData((String) k);
        }
        return IDs.newBuilder().setStrId(b).build();
    }

    private static FieldData column(FieldSchema f, List<Map<String, Object>> rows) {
        FieldData.Builder fd = FieldData.newBuilder().setType(f.getDataType()).setFieldName(f.getName()).setFieldId(f.getFieldID());
        switch (f.getDataType()) {
            case Int64: {
                LongArray.Builder b = LongArray.newBuilder();
                for (Map<String, Object> r : rows) {
                    b.addData((Long) r.get(f.getName()));
                }
                return fd.setScalars(ScalarField.newBuilder().setLongData(b)).build();
            }
            case VarChar: {
                StringArray.Builder b = StringArray.newBuilder();
                for (Map<String, Object> r : rows) {
                    b.addData((String) r.get(f.getName()));
                }
                return fd.setScalars(ScalarField.newBuilder().setStringData(b)).build();
            }
            default: {
                FloatArray.Builder b = FloatArray.newBuilder();
                for (Map<String, Object> r : rows) {
                    for (float x : (float[]) r.get(f.getName())) {
                        b.addData(x);
                    }
                }
                return fd.setVectors(VectorField.newBuilder().setDim(dim(f)).setFloatVector(b)).build();
            }
        }
    }
}
