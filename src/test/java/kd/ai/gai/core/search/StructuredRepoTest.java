/*
 * Builds one table repository in @BeforeAll, with two fields and three rows saved as records. It
 * points the shared reranker setting at one reranker, saves a hybrid schema and batch-adds the
 * rows. It then polls the rows' status until the status callback has marked them. The tests all
 * share the static schemaNumber that the helpers data() and target() read. Several tests add
 * further rows to that same repository, so they compare counts before and after their own step
 * rather than as absolute numbers. @AfterAll writes the earlier reranker setting back.
 */
package kd.ai.gai.core.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataResult;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.ai.gai.core.search.param.schema.AddFieldParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A table repository's schema, its rows in the full-text index and the vector store, and the searches over them. */
class StructuredRepoTest {

    /**
     * Id of the repository record; row() links every row to it through structrepo, so all rows of
     * the shared tests belong to this one repository.
     */
    private static final long REPO = 8200001L;
    private static final String NUMBER = "TR_TEST_EXPENSE";
    private static final long HOTEL = 8200101L;
    private static final long MEAL = 8200102L;
    private static final long TAXI = 8200103L;
    /**
     * Set once in setup and read by data() and target(), so every add, modify and search helper
     * call goes to the one hybrid schema.
     */
    private static String schemaNumber;
    /**
     * Read right after saveSchema, before any data is added; only its search type and schema id
     * are checked later.
     */
    private static RepoSchemaDTO schema;
    private static String savedReranker;
    /**
     * Read after the three setup rows are marked and before any test runs, so its counts stay at 3
     * whatever order the tests run in and however many rows they add.
     */
    private static RepoSchemaDTO afterAdd;

    /**
     * The order matters: the records come first, then the schema, then the index data, then the
     * wait; searches before the wait could miss rows still being embedded.
     */
    @BeforeAll
    static void aTableRepositoryWithItsSchemaAndRows() {
        DynamicObject repo = BusinessDataServiceHelper.newDynamicObject("gai_struct_repo");
        repo.set("id", REPO);
        repo.set("number", NUMBER);
        repo.set("name", "费用报销制度(测试)");
        repo.set("repotype", "table");
        // The entries give the names positions 1 and 2, in the same order as datafield01 and
        // datafield02 in the schema saved below.
        String[] names = {"费用类型", "报销标准"};
        for (int i = 0; i < names.length; i++) {
            DynamicObject entry = repo.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldname", names[i]);
            entry.set("fieldindex", i + 1);
        }
        // The repository and its rows are saved together; each row starts as processing (see
        // row()), which is what waitUntilMarked polls on.
        SaveServiceHelper.save(new DynamicObject[]{repo,
                row(HOTEL, "差旅住宿", "出差住宿费按城市分级报销，一线城市每晚不超过600元"),
                row(MEAL, "业务招待", "招待客户的餐费需事前审批，人均不超过300元"),
                row(TAXI, "交通费", "市内交通优先乘坐地铁和公交，出租车需注明事由")});
        // The reranker is set before any search so that the reranked row search in
        // rowsAddedAreFoundByEachSearchMode uses it.
        savedReranker = reranker("BAIDU_RERANK");

        // type only full text, standard only both: a hybrid schema
        SaveKnoSchemaParam param = new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder().repoId(REPO).repoNumber(NUMBER)
                .repoName("费用报销制度(测试)").repoType("table").vectorModel("KINGDEE_EMBEDDING_NEW").tokenizerType("standard")
                .fields(new ArrayList<>(Arrays.asList(field(1L, "datafield01", "费用类型", false, true),
                        field(2L, "datafield02", "报销标准", true, true)))).build();
        // The returned schema number is the key for the data service, the status service and the
        // searches from here on.
        schemaNumber = KnowledgeRepoServiceHelper.getRepoService().saveSchema(param).getSchemaNumber();
        schema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
        // Each inner array follows data()'s key order id, datafield01, datafield02, and its id
        // must be one of the rows saved above so the callback can mark that record.
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(data(new Object[][]{
                {HOTEL, "差旅住宿", "出差住宿费按城市分级报销，一线城市每晚不超过600元"},
                {MEAL, "业务招待", "招待客户的餐费需事前审批，人均不超过300元"},
                {TAXI, "交通费", "市内交通优先乘坐地铁和公交，出租车需注明事由"}}));
        // Returns once no row is processing or after 15 seconds; on timeout it does not fail, and
        // the status assertions then report it.
        waitUntilMarked(HOTEL, MEAL, TAXI);
        afterAdd = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
    }

    @AfterAll
    static void restoreTheReranker() {
        reranker(savedReranker);
    }

    @Test
    void rowsAddedAreFoundByEachSearchMode() {
        assertEquals("hybrid", schema.getSearchType());
        // statuses() returns the values in argument order, so this expects HOTEL, MEAL and TAXI
        // each marked success.
        assertEquals(Arrays.asList("success", "success", "success"), statuses(HOTEL, MEAL, TAXI));
        // Absolute counts hold only because afterAdd was read before any test added rows.
        assertEquals(3L, afterAdd.getDataTotalCount());
        assertEquals(3L, afterAdd.getDataSuccessCount());

        String query = "出差住宿费报销标准";
        List<SearchTargetDataResult> vector = StructuredRepoServiceHelper.vectorSearch(target(query, SearchType.VECTOR));
        List<SearchTargetDataResult> keyword = StructuredRepoServiceHelper.keywordSearch(target(query, SearchType.KEYWORD));
        List<SearchTargetDataResult> hybrid = StructuredRepoServiceHelper.hybridSearch(target(query, SearchType.HYBRID));
        // All three modes must rank HOTEL first and report 报销标准 as the matched field, its text
        // reachable under the field name in getRowData().
        for (List<SearchTargetDataResult> hits : Arrays.asList(vector, keyword, hybrid)) {
            assertFalse(hits.isEmpty());
            // The id may come back as any Number subtype, so it is cast to Number and read with
            // longValue().
            assertEquals(HOTEL, ((Number) hits.get(0).getRowData().get("id")).longValue());
            assertEquals("报销标准", hits.get(0).getFieldName());
            assertEquals("出差住宿费按城市分级报销，一线城市每晚不超过600元", hits.get(0).getRowData().get("报销标准"));
        }
        // the vector hits are ranked by similarity
        assertTrue(vector.get(0).getScore() > vector.get(1).getScore());

        // the row search of the repository's own mode (hybrid, reranked): rows named by the fields' names
        SearchStructuredDataParam rows = new SearchStructuredDataParam();
        // The row search is addressed by schema id, unlike target(), which uses the schema number.
        rows.setRepoSchemaId(schema.getSchemaId());
        rows.setQuery(query);
        rows.setTopK(3);
        // With topK 3 and similarity 0.3, the hotel row must still lead after reranking by the
        // reranker set in setup.
        rows.setSimilarity(0.3f);
        rows.setEnableReranker(true);
        List<Map<String, Object>> found = StructuredRepoServiceHelper.search(rows).getDataList();
        assertEquals("差旅住宿", found.get(0).get("费用类型"));
        // A second search call only to check that the result is typed as a table.
        assertEquals("table", StructuredRepoServiceHelper.search(rows).getType());
    }

    @Test
    void modifyAndDeleteChangeWhatSearchFinds() {
        // Ids of their own, so these rows do not touch the setup rows whose counts and statuses
        // other tests check.
        long[] ids = {8200201L, 8200202L};
        SaveServiceHelper.save(new DynamicObject[]{row(ids[0], "办公用品", "办公用品统一由行政部门采购"),
                row(ids[1], "培训费", "外部培训需提前申请预算")});
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(data(new Object[][]{
                {ids[0], "办公用品", "办公用品统一由行政部门采购"}, {ids[1], "培训费", "外部培训需提前申请预算"}}));
        waitUntilMarked(ids);
        // firstKeywordHit gives -1 when nothing is found, so a missing row fails here as a plain
        // inequality rather than an index error.
        assertEquals(ids[0], firstKeywordHit("行政部门采购"));

        // modify: the row's new text is found, its old text is not
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(ids[0], "gai_table_repo");
        changed.set("datafield02_tag", "打印纸和墨盒按季度申领");
        // Resetting the status to processing is what lets waitUntilMarked wait for the modify's
        // callback; left as success, the wait would return at once and the searches below could
        // still see the old text.
        changed.set("datastatus", "processing");
        SaveServiceHelper.save(new DynamicObject[]{changed});
        KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(data(new Object[][]{
                {ids[0], "办公用品", "打印纸和墨盒按季度申领"}}));
        waitUntilMarked(ids[0]);
        assertEquals(ids[0], firstKeywordHit("墨盒按季度申领"));
        // The old text must no longer lead to the modified row, so the modify replaces the indexed
        // text instead of adding a second entry.
        assertFalse(keywordHits("行政部门采购").contains(ids[0]));
        assertEquals("打印纸和墨盒按季度申领",
                StructuredRepoServiceHelper.vectorSearch(target("打印纸和墨盒按季度申领", SearchType.VECTOR)).get(0).getRowData().get("报销标准"));

        // delete: neither index finds the row any more
        KnowledgeRepoServiceHelper.getDataService().batchDelKnowledge(
                new DelKnoDataParam(schemaNumber, Collections.singletonList((Object) ids[1])));
        // Checked straight after batchDelKnowledge with no wait, so the delete must be visible in
        // both stores by the time it returns.
        assertFalse(keywordHits("外部培训需提前申请预算").contains(ids[1]));
        assertTrue(StructuredRepoServiceHelper.vectorSearch(target("外部培训需提前申请预算", SearchType.VECTOR)).stream()
                .noneMatch(h -> ((Number) h.getRowData().get("id")).longValue() == ids[1]));
    }

    @Test
    void aModifyLeavesTheRepositoryDataCountAsItWas() {
        // A fresh id, so the count compared below moves only through this test's add and modify.
        long id = 8200501L;
        SaveServiceHelper.save(new DynamicObject[]{row(id, "通讯费", "手机话费每月不超过200元")});
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(data(new Object[][]{{id, "通讯费", "手机话费每月不超过200元"}}));
        waitUntilMarked(id);
        // Read after the add is marked, so the add is already counted and only the modify can
        // change the total.
        long before = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber).getDataTotalCount();

        DynamicObject changed = BusinessDataServiceHelper.loadSingle(id, "gai_table_repo");
        // Reset to processing for the same reason as in the modify test, so the wait below waits
        // for the modify's callback.
        changed.set("datastatus", "processing");
        SaveServiceHelper.save(new DynamicObject[]{changed});
        KnowledgeRepoServiceHelper.getDataService().batchModKnowledge(data(new Object[][]{{id, "通讯费", "手机话费每月不超过300元"}}));
        waitUntilMarked(id);
        // The modify replaces the row's entry; if it counted as a new row, the total would be
        // before + 1.
        assertEquals(before, KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber).getDataTotalCount());
    }

    @Test
    void aRowWithOnlyBlankFieldsIsCountedAsOneSuccess() {
        long blank = 8200601L;
        long filled = 8200602L;
        // The blank row has empty strings in both fields, not nulls.
        SaveServiceHelper.save(new DynamicObject[]{row(blank, "", ""), row(filled, "办公用品", "办公用品按部门预算采购")});
        // Read after the records are saved but before they are added, so the difference below
        // counts only these two adds.
        RepoSchemaDTO before = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(data(new Object[][]{{blank, "", ""}, {filled, "办公用品", "办公用品按部门预算采购"}}));
        // the blank row's callbacks come before the filled row's embedding
        waitUntilMarked(blank, filled);
        RepoSchemaDTO after = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
        // Both rows add to the success count, so a row with no text to embed still counts once as
        // a success.
        assertEquals(before.getDataSuccessCount() + 2, after.getDataSuccessCount());
    }

    @Test
    void theStatusCallbackMarksTheRowsAndCountsThem() {
        long id = 8200301L;
        // Saved as processing; the callback below marks it directly, with no add through the data
        // service.
        SaveServiceHelper.save(new DynamicObject[]{row(id, "其他", "其他费用")});
        // Read first so the check below is a difference, because other tests' rows may already
        // have failed.
        long failedBefore = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber).getDataFailedCount();
        StringBuilder detail = new StringBuilder();
        // 300 copies of an 8-character string give 2400 characters, well over the 999 the stored
        // detail is expected to keep.
        for (int i = 0; i < 300; i++) {
            detail.append("向量库写入失败;");
        }
        // The status value comes from the KnoDataStatus enum, not a literal, so this call uses a
        // status the service accepts.
        KnowledgeRepoServiceHelper.getStatusService().dataStatusCallBack(new KnoDataStatusParam(REPO, NUMBER,
                Collections.singletonList((Object) id), KnoDataStatus.FAILED.getValue(), "写入向量库异常", detail.toString()));

        DynamicObject row = QueryServiceHelper.queryOne("gai_table_repo", "datastatus,errormsg,errormsgdetail",
                new QFilter[]{new QFilter("id", "=", id)});
        // The callback writes the status, the short message and the detail onto the row record
        // that the query reads back.
        assertEquals("failed", row.getString("datastatus"));
        assertEquals("写入向量库异常", row.getString("errormsg"));
        // the detail is kept to 999 characters
        assertEquals(999, row.getString("errormsgdetail").length());
        // A single failed row raises the schema's failed count by exactly one.
        assertEquals(failedBefore + 1,
                KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber).getDataFailedCount());
        // an unknown status is refused
        assertThrows(KDBizException.class, () -> KnowledgeRepoServiceHelper.getStatusService().dataStatusCallBack(
                new KnoDataStatusParam(REPO, NUMBER, Collections.singletonList((Object) id), "done", null, null)));
    }

    @Test
    void onceTheRepositoryHoldsDataItsFieldsCanOnlyGrow() {
        // dropping a stored field is refused
        SaveKnoSchemaParam dropped = new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder().schemaNumber(schemaNumber)
                .repoId(REPO).repoNumber(NUMBER).repoName("费用报销制度(测试)").repoType("table")
                .vectorModel("KINGDEE_EMBEDDING_NEW").tokenizerType("standard")
                .fields(new ArrayList<>(Collections.singletonList(field(2L, "datafield02", "报销标准", true, true)))).build();
        // The parameter carries the existing schema number and lists only datafield02, so saving
        // it would drop datafield01 from a schema that already holds rows.
        assertThrows(KDBizException.class, () -> KnowledgeRepoServiceHelper.getRepoService().saveSchema(dropped));

        // adding one keeps the repository's own (non-default) tokenizer and every stored field
        KnowledgeRepoServiceHelper.getRepoService().addFieldToRepo(new AddFieldParam(schemaNumber,
                new ArrayList<>(Collections.singletonList(field(3L, "datafield03", "适用范围", false, true)))));
        // Adding a field is done through addFieldToRepo, not saveSchema; the schema re-read
        // afterwards must keep the standard tokenizer it was saved with.
        RepoSchemaDTO grown = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(schemaNumber);
        assertEquals("standard", grown.getTokenizerType());
        assertEquals(3, grown.getFields().size());
        // The same schema id shows the field was added in place rather than by a new schema.
        assertEquals(schema.getSchemaId(), grown.getSchemaId());
    }

    @Test
    void aVectorOnlyRepositoryEmbeddedByATeiModelIsSearchedByVector() {
        // the TEI service answers with a bare array of vectors, not an object
        long repo = 8200002L;
        DynamicObject repoRow = BusinessDataServiceHelper.newDynamicObject("gai_struct_repo");
        repoRow.set("id", repo);
        repoRow.set("number", "TR_TEST_TEI");
        repoRow.set("repotype", "table");
        DynamicObject entry = repoRow.getDynamicObjectCollection("entryentity").addNew();
        entry.set("fieldname", "问题");
        entry.set("fieldindex", 1);
        // Built by hand rather than by row(), which links every row to REPO and fills two fields.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
        row.set("id", 8200401L);
        row.set("structrepo", repo);
        row.set("datastatus", "processing");
        row.set("datafield01_tag", "发票丢失怎么报销");
        SaveServiceHelper.save(new DynamicObject[]{repoRow, row});
        // The single field is vector-only (vector true, full text false) and no tokenizer is set,
        // which should give the vector search type checked below.
        String number = KnowledgeRepoServiceHelper.getRepoService().saveSchema(new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder()
                .repoId(repo).repoNumber("TR_TEST_TEI").repoName("TEI").repoType("table").vectorModel("SHENGTENG_EMBEDDING")
                .fields(new ArrayList<>(Collections.singletonList(field(9L, "datafield01", "问题", true, false)))).build())
                .getSchemaNumber();
        // Built directly because data() is bound to the shared schema number and to two data
        // fields.
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(SaveKnoDataParam.SaveKnoDataParamBuilder
                .aSaveKnoDataParam().schemaNumber(number).fieldKeys(Arrays.asList("id", "datafield01"))
                .data(new Object[][]{{8200401L, "发票丢失怎么报销"}}).build());
        waitUntilMarked(8200401L);

        assertEquals(Collections.singletonList("success"), statuses(8200401L));
        RepoSchemaDTO tei = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(number);
        assertEquals("vector", tei.getSearchType());
        SearchStructuredDataParam rows = new SearchStructuredDataParam();
        rows.setRepoSchemaId(tei.getSchemaId());
        // The query is worded differently from the stored text, so the hit has to come from vector
        // similarity.
        rows.setQuery("发票丢失了还能报销吗");
        rows.setTopK(1);
        // With topK 1 and similarity 0.5, only the one stored question can be returned, and only
        // if it is close enough.
        rows.setSimilarity(0.5f);
        assertEquals("发票丢失怎么报销", StructuredRepoServiceHelper.search(rows).getDataList().get(0).get("问题"));
        // a vector-only repository has no full-text index to search
        SearchTargetDataParam keyword = target("发票", SearchType.KEYWORD);
        // target() fills in the shared schema number, so it is overridden to point the keyword
        // search at the vector-only schema.
        keyword.setRepoSchemaNumber(number);
        assertThrows(KDBizException.class, () -> StructuredRepoServiceHelper.keywordSearch(keyword));
    }

    // ---- helpers ----

    private static DynamicObject row(long id, String type, String rule) {
        // The record is created as processing, so waitUntilMarked waits until the status callback
        // has marked it.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
        row.set("id", id);
        row.set("structrepo", REPO);
        row.set("name", "知识数据");
        row.set("datastatus", "processing");
        // The type goes into datafield01_tag and the rule into datafield02_tag, matching the keys
        // the schema declares for the two fields.
        row.set("datafield01_tag", type);
        row.set("datafield02_tag", rule);
        return row;
    }

    private static SaveKnoSchemaParam.SchemaFieldInfo field(long id, String key, String name, boolean vector, boolean full) {
        // Every field is typed string; vector says whether the field is embedded and full whether
        // it is full-text indexed.
        return new SaveKnoSchemaParam.SchemaFieldInfo(id, key, name, "string", vector, full);
    }

    private static SaveKnoDataParam data(Object[][] rows) {
        // Every row array must follow this key order: the id first, then the two fields' values.
        return SaveKnoDataParam.SaveKnoDataParamBuilder.aSaveKnoDataParam().schemaNumber(schemaNumber)
                .fieldKeys(Arrays.asList("id", "datafield01", "datafield02")).data(rows).build();
    }

    private static SearchTargetDataParam target(String query, SearchType type) {
        SearchTargetDataParam p = new SearchTargetDataParam();
        p.setRepoSchemaNumber(schemaNumber);
        p.setQuery(query);
        p.setTopK(3);
        // A low threshold of 0.1, so weakly related rows still come back; the setup test needs a
        // second vector hit to compare scores.
        p.setSimilarity(0.1f);
        p.setSearchType(type);
        return p;
    }

    private static long firstKeywordHit(String query) {
        List<Long> hits = keywordHits(query);
        // -1 never matches a row id here, so an empty result makes the caller's equality check
        // fail.
        return hits.isEmpty() ? -1L : hits.get(0);
    }

    private static List<Long> keywordHits(String query) {
        List<Long> ids = new ArrayList<>();
        // The ids are kept in the order the keyword search ranked them, so firstKeywordHit gets
        // the top hit.
        for (SearchTargetDataResult hit : StructuredRepoServiceHelper.keywordSearch(target(query, SearchType.KEYWORD))) {
            ids.add(((Number) hit.getRowData().get("id")).longValue());
        }
        return ids;
    }

    private static List<String> statuses(long... ids) {
        // The query's result order is not relied on: statuses are keyed by id and read back in
        // argument order.
        Map<Long, String> byId = new LinkedHashMap<>();
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        for (DynamicObject row : QueryServiceHelper.query("gai_table_repo", "id,datastatus",
                new QFilter[]{new QFilter("id", "in", list)})) {
            byId.put(row.getLong("id"), row.getString("datastatus"));
        }
        List<String> out = new ArrayList<>();
        for (long id : ids) {
            // An id with no record gives null, and an id passed twice appears twice.
            out.add(byId.get(id));
        }
        return out;
    }

    /** The status callback marks each row success or failed once both stores have it. */
    private static void waitUntilMarked(long... ids) {
        // Deadline of 15000 ms, polled every 50 ms; a timeout returns quietly and leaves the later
        // assertions to fail.
        long end = System.currentTimeMillis() + 15000;
        while (statuses(ids).contains("processing") && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so an interrupted run does not
                // keep polling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String reranker(String number) {
        // Looks up the single config record numbered REPO_CONFIG and creates it when missing; in
        // that case old stays null.
        DynamicObject config = BusinessDataServiceHelper.loadSingle("gai_repo_config", "number,name,reranker",
                new QFilter[]{new QFilter("number", "=", "REPO_CONFIG")});
        String old = null;
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject("gai_repo_config");
            config.set("number", "REPO_CONFIG");
            config.set("name", "REPO_CONFIG");
        } else {
            old = config.getString("reranker");
        }
        // A null argument writes "unused". When setup found no config record, @AfterAll therefore
        // leaves a record holding "unused" rather than removing it.
        config.set("reranker", number == null ? "unused" : number);
        SaveServiceHelper.save(new DynamicObject[]{config});
        return old;
    }
}
