// Host example (stand-in host, not the host's code): plays the table-repository form for one stored repository
// (gai_struct_repo + its gai_table_repo rows): saves the repository's schema, hands its rows to the knowledge data
// service, waits until the status callback has marked every row, searches them (row search and the vector, keyword and
// hybrid target searches), then modifies one row and deletes another and searches again. Returns what each step saw.
package example.structured;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataResult;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class StructuredRepoHost {

    private static final long WAIT_MS = 20000;

    private StructuredRepoHost() {
    }

    /**
     * @param repoNumber the stored gai_struct_repo's number
     * @param vectorModel the embedding model of the schema
     * @param query what to search for
     * @param modify one row to change: "id" and datafieldNN values
     * @param deleteId the row to delete afterwards
     */
    public static Map<String, Object> run(String repoNumber, String vectorModel, String query, Map<String, String> modify,
            long deleteId) {
        Map<String, Object> out = new LinkedHashMap<>();
        String schemaNumber = saveSchema(repoNumber, vectorModel);
        RepoSchemaDTO schema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
        out.put("schema", schemaNumber + " (" + schema.getSearchType() + ", collection " + schema.getVectorCollectionName()
                + ", index " + schema.getFullSearchIndex() + ")");
        List<Long> ids = addRows(schema, null);
        out.put("rowsAdded", statuses(ids));
        out.put("searchAfterAdd", searchAll(schema, query));

        long modId = Long.parseLong(modify.get("id"));
        addRows(schema, modify);
        out.put("rowModified", statuses(java.util.Collections.singletonList(modId)));
        List<Object> del = new ArrayList<>();
        del.add(deleteId);
        KnowledgeRepoServiceHelper.getDataService().batchDelKnowledge(new DelKnoDataParam(schemaNumber, del));
        out.put("rowDeleted", deleteId);
        out.put("searchAfterModifyAndDelete", searchAll(schema, query));
        return out;
    }

    /** Saves the schema of the stored table repository: one schema field per repository field. */
    public static String saveSchema(String repoNumber, String vectorModel) {
        DynamicObject repoRow = BusinessDataServiceHelper.loadSingle("gai_struct_repo", "id",
                new QFilter[]{new QFilter("number", "=", repoNumber)});
        StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoRow.getLong("id"));
        List<SaveKnoSchemaParam.SchemaFieldInfo> fields = new ArrayList<>();
        for (StructRepoField f : repo.getFields()) {
            fields.add(new SaveKnoSchemaParam.SchemaFieldInfo(f.getId(), f.getFieldName(), f.getName(), "string",
                    Boolean.TRUE.equals(f.getEmbeddingIndex()), Boolean.TRUE.equals(f.getFullIndex())));
        }
        SaveKnoSchemaParam param = new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder().repoId(repo.getRepoId())
                .repoNumber(repo.getNumber()).repoName(repo.getName()).repoType(repo.getRepoType())
                .vectorModel(vectorModel).fields(fields).build();
        CreateRepoResDTO res = KnowledgeRepoServiceHelper.getRepoService().saveSchema(param);
        return res.getSchemaNumber();
    }

    /**
     * Hands the repository's rows (all of them, or the one row changed by modify) to the data service and waits until
     * the status callback has marked each one.
     */
    public static List<Long> addRows(RepoSchemaDTO schema, Map<String, String> modify) {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        for (RepoSchemaDTO.SchemaField f : schema.getFields()) {
            keys.add(f.getFieldKey());
        }
        QFilter filter = new QFilter("structrepo", "=", schema.getRepoId());
        if (modify != null) {
            filter = new QFilter("id", "=", Long.parseLong(modify.get("id")));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("gai_table_repo", "id,datastatus,"
                + String.join(",", tagged(keys)), new QFilter[]{filter}, "id");
        Object[][] data = new Object[rows.length][];
        List<Long> ids = new ArrayList<>();
        for (int r = 0; r < rows.length; r++) {
            if (modify != null) {
                for (Map.Entry<String, String> e : modify.entrySet()) {
                    if (!"id".equals(e.getKey())) {
                        rows[r].set(e.getKey(), e.getValue());
                        rows[r].set(e.getKey() + "_tag", e.getValue());
                    }
                }
            }
            rows[r].set("datastatus", "processing");
            data[r] = new Object[keys.size()];
            data[r][0] = rows[r].getLong("id");
            for (int k = 1; k < keys.size(); k++) {
                String v = rows[r].getString(keys.get(k) + "_tag");
                data[r][k] = v == null ? "" : v;
            }
            ids.add(rows[r].getLong("id"));
        }
        SaveServiceHelper.save(rows);
        SaveKnoDataParam param = SaveKnoDataParam.SaveKnoDataParamBuilder.aSaveKnoDataParam().schemaNumber(schema.getSchemaNumber())
                .fieldKeys(keys).data(data).build();
        if (modify == null) {
            KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(param);
        } else {
            KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(param);
        }
        waitForStatus(ids);
        return ids;
    }

    private static List<String> tagged(List<String> keys) {
        List<String> out = new ArrayList<>();
        for (String k : keys.subList(1, keys.size())) {
            out.add(k + "_tag");
        }
        return out;
    }

    /** Polls the rows' datastatus until none is "processing" (or the wait ends). */
    public static void waitForStatus(List<Long> ids) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (!statuses(ids).containsValue("processing")) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static Map<Long, String> statuses(List<Long> ids) {
        Map<Long, String> out = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("gai_table_repo", "id,datastatus",
                new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            out.put(row.getLong("id"), row.getString("datastatus"));
        }
        return out;
    }

    /** The row search of the schema's own mode, and each target search the schema allows. */
    public static Map<String, Object> searchAll(RepoSchemaDTO schema, String query) {
        Map<String, Object> out = new LinkedHashMap<>();
        SearchStructuredDataParam rowParam = new SearchStructuredDataParam();
        rowParam.setRepoSchemaId(schema.getSchemaId());
        rowParam.setQuery(query);
        rowParam.setTopK(3);
        rowParam.setSimilarity(0.1f);
        out.put("rows (" + schema.getSearchType() + ")", StructuredRepoServiceHelper.search(rowParam).getDataList());
        out.put("vector", hits(StructuredRepoServiceHelper.vectorSearch(target(schema, query, SearchType.VECTOR))));
        out.put("keyword", hits(StructuredRepoServiceHelper.keywordSearch(target(schema, query, SearchType.KEYWORD))));
        out.put("hybrid", hits(StructuredRepoServiceHelper.hybridSearch(target(schema, query, SearchType.HYBRID))));
        return out;
    }

    private static SearchTargetDataParam target(RepoSchemaDTO schema, String query, SearchType type) {
        SearchTargetDataParam p = new SearchTargetDataParam();
        p.setRepoSchemaNumber(schema.getSchemaNumber());
        p.setQuery(query);
        p.setTopK(3);
        p.setSimilarity(0.1f);
        p.setSearchType(type);
        return p;
    }

    /** One line per hit: row id, field, score. */
    public static List<String> hits(List<SearchTargetDataResult> results) {
        List<String> out = new ArrayList<>();
        for (SearchTargetDataResult r : results) {
            out.add("row " + r.getRowData().get("id") + " " + r.getFieldName() + " " + String.format("%.3f", r.getScore())
                    + " " + r.getRowData());
        }
        return out;
    }
}
