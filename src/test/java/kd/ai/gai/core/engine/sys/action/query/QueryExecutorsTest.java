/*
 * Drives the query actions of this package by class name through ActionCalls.invoke, as the host
 * calls them, on bills stored once by storeRows. Plain OQL and ORM executors see every stored row,
 * while the WithPerm variants, run through asZhangsan as user 110101, add that user's
 * organisations to the filter and tell empty results apart as noPerm or noData; filters that close
 * the wrapping parenthesis early are refused. Other tests cover keyed MultiOQLExecutor results,
 * the markdown table renderer, ToolAction's filter merge and result printing, DyRepo id splitting
 * and chat history built from stored flow runs. Results come back as string maps, often holding
 * JSON text that values() and fastjson parse.
 */
package kd.ai.gai.core.engine.sys.action.query;

import static kd.ai.gai.core.engine.sys.action.ActionCalls.invoke;
import static kd.ai.gai.core.engine.sys.action.ActionCalls.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import example.agent.AgentExample;

import kd.ai.gai.core.engine.sys.action.ActionCalls;
import kd.ai.gai.core.engine.sys.action.ChatHistoryMessageAction;
import kd.ai.gai.core.engine.sys.action.DyRepo;
import kd.ai.gai.core.engine.sys.action.DyRepoOne;
import kd.bos.context.RequestContext;

/**
 * The OQL/ORM query actions (with and without the list permission of the current user), the markdown table,
 * ToolAction's store-reading actions and the repository id splitters, called as the host's GPT layer calls them.
 */
class QueryExecutorsTest {
    /**
     * Prefix put before the short executor names passed to invoke.
     */
    private static final String PKG = "kd.ai.gai.core.engine.sys.action.query.";

    @BeforeAll
    static void storeBills() {
        ActionCalls.storeRows("bill-rows.json");
    }

    /** Runs as user 张三 (110101), whose only department is in org 华东公司 (110001). */
    private static Map<String, String> asZhangsan(String action, Map<String, String> params) {
        // The user id lives on the shared RequestContext, so it is swapped only for this call and
        // restored in finally, even when the action throws; otherwise later tests would run as
        // this user.
        RequestContext rc = RequestContext.get();
        String user = rc.getUserId();
        rc.setUserId("110101");
        try {
            return invoke(PKG + action, "query", params);
        } finally {
            rc.setUserId(user);
        }
    }

    private static JSONArray values(String data) {
        // Pulls the rows array named values out of a data JSON string.
        return JSON.parseObject(data).getJSONArray("values");
    }

    @Test
    void oqlRunsOnTheStoreAndTheWithPermVariantKeepsTheUsersOrgs() {
        // Run in the default context, OQLExecutor adds no permission filter, so count 3 covers
        // every stored bill the query matches.
        Map<String, String> all = invoke(PKG + "OQLExecutor", "query", params("oql-query.json"));
        JSONObject data = JSON.parseObject(all.get("data")).getJSONObject("demo_purapply");
        assertEquals(Arrays.asList("billno", "amount", "org.name"), data.getJSONArray("fieldNames"));
        JSONArray rows = data.getJSONArray("values");
        assertEquals("PA-0003", rows.getJSONArray(0).getString(0)); // order by amount desc
        assertEquals("3", all.get("count"));

        Map<String, String> mine = asZhangsan("OQLWithPermExecutor", params("oql-query.json"));
        // The same query as user 110101 drops the count from 3 to 2, and the returned oql shows
        // how: the original where clause is wrapped in parentheses and joined by and with (org in
        // (110001)), with order by kept at the end.
        assertEquals("2", mine.get("count"));
        assertEquals("select billno, amount, org.name from demo_purapply where (amount > 300 and billno like 'PA-0%') and (org in (110001)) "
                + "order by amount desc", mine.get("oql"));
    }

    @Test
    void rowsHiddenByThePermissionAreToldApartFromMissingRows() {
        // The stored rows oql-south.json matches are hidden by the permission filter, so count 0
        // comes with dataStatus noPerm; a billno with no row at all gives noData, keeping the two
        // empty cases apart.
        Map<String, String> hidden = asZhangsan("OQLWithPermExecutor", params("oql-south.json"));
        assertEquals("0", hidden.get("count"));
        assertEquals("noPerm", hidden.get("dataStatus"));

        Map<String, String> p = params("oql-south.json");
        p.put("oql", "select billno from demo_purapply where billno = 'PA-9999'");
        assertEquals("noData", asZhangsan("OQLWithPermExecutor", p).get("dataStatus"));
    }

    @Test
    void aFilterThatClosesItsParenthesisCannotLeaveThePermissionClause() {
        Map<String, String> p = params("oql-south.json");
        // The filter closes the wrapping parenthesis and opens a new one, so once wrapped the or
        // (1 = 1) part would stand outside the permission clause; OQLWithPermExecutor answers
        // status false instead of running it.
        p.put("oql", "select billno from demo_purapply where billno like 'PA-%') or (1 = 1");
        Map<String, String> oql = asZhangsan("OQLWithPermExecutor", p);
        assertEquals("false", oql.get("status"));

        Map<String, String> orm = params("orm-query.json");
        orm.put("filter", "billno like 'PA-%') or (1 = 1");
        // The ORM variant refuses the same filter by throwing IllegalArgumentException rather than
        // returning a status.
        assertThrows(IllegalArgumentException.class, () -> asZhangsan("ORMWithPermExecutor", orm));
        // the refused user's permission does not stay behind for the next query (admin: no permission filter)
        assertEquals(2, values(invoke(PKG + "ORMWithPermExecutor", "query", params("orm-query.json")).get("data")).size());

        // a quote of the other kind inside a string is text
        p.put("oql", "select billno from demo_purapply where billno <> \"it's (\"");
        // A double-quoted string holding an apostrophe and an open parenthesis is not counted as
        // unbalanced, so the query runs and finds both bills of the user's org.
        assertEquals("2", asZhangsan("OQLWithPermExecutor", p).get("count"));
    }

    @Test
    void ormGroupsAndSortsByAnAliasInMemoryWithAndWithoutPermission() {
        // orm-query.json groups by org; row 0 holds the org name, the total 6050.5 and the count
        // 2, sorted by an alias after grouping.
        JSONArray all = values(invoke(PKG + "ORMExecutor", "query", params("orm-query.json")).get("data"));
        assertEquals("华东公司", all.getJSONArray(0).getString(0));
        assertEquals(0, new BigDecimal("6050.5").compareTo(all.getJSONArray(0).getBigDecimal(1)));
        assertEquals(2, all.getJSONArray(0).getIntValue(2));

        Map<String, String> mine = asZhangsan("ORMWithPermExecutor", params("orm-query.json"));
        // The sort direction comes back under its own key; with permission only the user's org
        // group remains, as one row.
        assertEquals("desc", mine.get("sort"));
        assertEquals(1, values(mine.get("data")).size());
        assertEquals("华东公司", values(mine.get("data")).getJSONArray(0).getString(0));
    }

    @Test
    void multiOqlAnswersEachQueryUnderItsKey() {
        // multi-oql.json holds several named queries; each answer sits under its name in data,
        // while counts and statuses come back as flat keys name_count and name_dataStatus.
        Map<String, String> result = invoke(PKG + "MultiOQLExecutor", "query", params("multi-oql.json"));
        JSONObject data = JSON.parseObject(result.get("data"));
        assertEquals("PA-0003", data.getJSONObject("draft").getJSONArray("values").getJSONArray(0).getString(0));
        JSONArray audited = data.getJSONObject("audited").getJSONArray("values").getJSONArray(0);
        // The audited query aggregates: 2 bills totalling 1570.5.
        assertEquals(2, audited.getIntValue(0));
        assertEquals(0, new BigDecimal("1570.5").compareTo(audited.getBigDecimal(1)));
        assertEquals("1", result.get("draft_count"));
        assertEquals("ok", result.get("audited_dataStatus"));
    }

    @Test
    void markdownTableShowsLabelsDaysAndRoundedAmounts() {
        String md = invoke(PKG + "ParseStringToMarkdown", "parse", params("markdown-table.json")).get("result");
        String[] lines = md.split("\n");
        assertEquals("|单据编号|状态|申请日期|金额|组织|", lines[1]);
        assertEquals("|  PA-0001 |已审核 |2026-03-02 |1250.51 |华东公司 |", lines[3]);
        assertEquals("|  PA-0003 |暂存 |2026-03-09 |4800.00 |华东公司 |", lines[4]);
    }

    @Test
    void markdownTableWithAnIdFieldAndAMissingDateKeepsCellsUnderTheirHeaders() {
        Map<String, String> p = params("markdown-table.json");
        // The id field listed in the metadata is left out of the table and a null date prints as
        // null, so the remaining cells stay under their headers.
        p.put("content", "[{\"id\":220002,\"billno\":\"PA-0002\",\"applydate\":null}]");
        p.put("metaData", "{\"fieldInfoList\":[{\"entityNumber\":\"demo_purapply\",\"plainFieldList\":["
                + "{\"fieldId\":\"id\",\"fieldName\":\"ID\",\"fieldType\":\"text\"},"
                + "{\"fieldId\":\"billno\",\"fieldName\":\"单据编号\",\"fieldType\":\"text\"},"
                + "{\"fieldId\":\"applydate\",\"fieldName\":\"申请日期\",\"fieldType\":\"date\"}]}]}");
        String[] lines = invoke(PKG + "ParseStringToMarkdown", "parse", p).get("result").split("\n");
        assertEquals("|单据编号|申请日期|", lines[1]);
        assertEquals("|  PA-0002 |null |", lines[3]);
    }

    @Test
    void toolActionMergesTheViewRuleIntoTheFilterAndLabelsDbResultsFromTheStore() {
        // mergeFilter puts the view rule's billstatus condition first, the given filter next and
        // the org condition last, joined by and; the fields come back comma-joined.
        Map<String, String> merged = invoke(PKG + "ToolAction", "mergeFilter", params("tool-mergefilter.json"));
        assertEquals("billstatus = 'C' and amount > 300 and org.number = 'east'", merged.get("filter"));
        assertEquals("billno,amount,org.name", merged.get("fields"));

        // printDBResult reads the rows stored here and prints each field as label(id):value on its
        // own line, with amounts as stored and not rounded as in the markdown table.
        ActionCalls.storeRows("tool-printdb-rows.json");
        assertEquals("单据编号(billno):PA-0003\n申请金额(amount):4800\n单据编号(billno):PA-0001\n申请金额(amount):1250.5\n",
                invoke(PKG + "ToolAction", "printDBResult", params("tool-printdb.json")).get("data"));
    }

    @Test
    void toolActionKeepsAnApostropheInAFilterValueQuoted() {
        Map<String, String> p = params("tool-mergefilter.json");
        // The doubled-apostrophe escape stays as written in the merged filter, neither split nor
        // escaped again.
        p.put("filter", "remark = 'O''Brien'");
        assertEquals("billstatus = 'C' and remark = 'O''Brien' and org.number = 'east'",
                invoke(PKG + "ToolAction", "mergeFilter", p).get("filter"));
    }

    @Test
    void repoIdsAreSplitAtTheFirstComma() {
        // DyRepo puts the part before the first comma in ids1 and the rest, commas included, in
        // ids2; DyRepoOne's first returns the leading id of its own input.
        Map<String, String> two = invoke(DyRepo.class.getName(), "split", params("dyrepo.json"));
        assertEquals("1901", two.get("ids1"));
        assertEquals("1902,1903", two.get("ids2"));
        assertEquals("1902", invoke(DyRepoOne.class.getName(), "first", params("dyrepo-one.json")).get("id"));

        Map<String, String> none = params("dyrepo.json");
        // Input of only a space has no id to split and must throw.
        none.put("ids", " ");
        assertThrows(RuntimeException.class, () -> invoke(DyRepo.class.getName(), "split", none));
    }

    @Test
    void chatHistoryOfASessionWithoutRunsIsEmptyAndTopMustBeGivenWhenEnabled() {
        Map<String, String> p = new java.util.HashMap<>();
        // A session id made unique by nanoTime has no stored runs, so history is the empty JSON
        // array.
        p.put("chatSessionId", "p11-no-runs-" + System.nanoTime());
        assertEquals("[]", invoke(ChatHistoryMessageAction.class.getName(), "history", p).get("history"));

        p.put("enableTop", "true");
        // With enableTop true but no top value the action throws instead of picking a default.
        assertThrows(RuntimeException.class, () -> invoke(ChatHistoryMessageAction.class.getName(), "history", p));
    }

    /** Two chat turns of a flow with a model node in one session: its history is both pairs in order; top 1 the last. */
    @Test
    @SuppressWarnings("unchecked")
    void chatHistoryIsBuiltFromTheSessionsFlowRuns() {
        // Flow run rows from the llm resources are stored first; AgentExample then runs two turns
        // in one session and returns an action map holding the history result and the session id,
        // where top 1 keeps only the last user and assistant pair.
        ActionCalls.storeRows("../llm/flow-rows.json");
        Map<String, String> top1 = new HashMap<>();
        top1.put("enableTop", "true");
        top1.put("top", "1");
        Map<String, String> last = (Map<String, String>) AgentExample.history(7100101L,
                Arrays.asList("Please translate the offer", "Send the invoice today"),
                JSON.parseObject("{\"lang\":\"Dutch\",\"dept\":\"marketing\"}", new TypeReference<Map<String, String>>() { }),
                top1, 20000).get("action");
        String second = "{\"user\":\"Send the invoice today\",\"assistant\":\"Echo: Send the invoice today\"}";
        assertEquals("[" + second + "]", last.get("history"));

        Map<String, String> all = new HashMap<>();
        all.put("chatSessionId", last.get("chatSessionId"));
        // Without enableTop, the same session's history lists both pairs in the order the turns
        // ran.
        assertEquals("[{\"user\":\"Please translate the offer\",\"assistant\":\"Echo: Please translate the offer\"}," + second + "]",
                invoke(ChatHistoryMessageAction.class.getName(), "history", all).get("history"));
    }
}
