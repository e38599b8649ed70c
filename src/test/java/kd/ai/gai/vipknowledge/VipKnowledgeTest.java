/*
 * Checks the VIP knowledge service against a local cloud knowledge server started once for the
 * whole class. Setup points two configurations at that server's URL: the customer-service settings
 * go in as a JVM system property, and the knowledge settings go in a stored parameter row. Setup
 * also saves the current user's cloud relation with an identity the server treats as expired. The
 * tests then check that suggested questions come back numbered in order and are cached, that a
 * changed signing key is answered with 401, and that feedback reaches the server under the related
 * cloud uid. The wrong-key test changes the shared parameter row and restores it in a finally
 * block, so test order does not matter.
 */
package kd.ai.gai.vipknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.cloudknowledge.CloudKnowledgeStandIn;

/** VIP knowledge suggested questions and feedback, answered by the cloud knowledge API stand-in. */
class VipKnowledgeTest {

    /**
     * Identity saved on the user's relation in setup; the first test compares the stored identity
     * with it to show that a refresh replaced it.
     */
    private static final String EXPIRED_IDENTITY = "idt-admin-2024-old";
    /**
     * JSON of the vip_knowledge_config row, kept so the wrong-key test can build a tampered copy
     * and then write the original back.
     */
    private static String config;

    @BeforeAll
    static void pointTheConfigurationAtTheStandIn() {
        // The value from start(0) becomes the port of the base URL, and both configurations use
        // that same URL.
        String url = "http://127.0.0.1:" + CloudKnowledgeStandIn.start(0);
        System.setProperty("param.default.cloud_customer_service_config",
                "{\"serviceUrl\":\"" + url + "\",\"app\":\"gai-cloud-service\",\"app_str\":\"cs-7f3a91d2c4b8e605\"}");
        config = "{\"knowledgeUrl\":\"" + url + "\",\"target\":\"vip-knowledge\",\"app\":\"gai-vip-knowledge\","
                + "\"app_str\":\"kn-2b6e0c58a1f94d37\",\"constellation\":\"prod-constellation\",\"galaxy\":\"prod-galaxy\"}";
        // The wrong-key test finds this row again by its name, so name must stay
        // vip_knowledge_config.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_n2a_param_config");
        row.set("number", "vip_knowledge_config");
        row.set("name", "vip_knowledge_config");
        row.set("value_tag", config);
        // Links the current user id to cloud uid cloud-u-100001; the feedback test expects the
        // server to record exactly this uid.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_cloud_user_relation");
        relation.set("user", RequestContext.get().getCurrUserId());
        relation.set("uid", "cloud-u-100001");
        // expired at the cloud: the first code exchange has to refresh it
        relation.set("identity", EXPIRED_IDENTITY);
        // Both rows are saved together before any test runs.
        SaveServiceHelper.save(new DynamicObject[]{row, relation});
    }

    @Test
    void suggestedQuestionsAreTheProductsQuestionsFromTheCloud() {
        List<SuggestedAskData> asks = KnowledgeOpenApiService.getSuggestedAskData();

        // the stand-in product is the constellation one (mode type 1): its questions, most shared topic terms first
        assertEquals(5, asks.size());
        assertEquals("如何配置费用报销的审批工作流？", asks.get(0).getName());
        List<String> names = new ArrayList<>();
        // Ids are the positions as strings, so the third question carries id "2".
        for (int i = 0; i < asks.size(); i++) {
            assertEquals(String.valueOf(i), asks.get(i).getId());
            names.add(asks.get(i).getName());
        }
        // These two questions must be absent from the five returned, so a correct count alone does
        // not pass.
        assertFalse(names.contains("如何修改登录密码？"));
        assertFalse(names.contains("生产工单的成本如何归集？"));
        // the expired identity was refreshed at the cloud and the new one stored on the user's relation
        String identity = CloudPlatFormAuth.getCloudUserRelation(RequestContext.get().getCurrUserId())[0].getString("identity");
        assertNotEquals(EXPIRED_IDENTITY, identity);
        // the answer was cached for this product, account and user
        assertEquals(names.toString(), names(KnowledgeOpenApiService.getSuggestedAskDataFromCache()).toString());
    }

    @Test
    void aRequestSignedWithAWrongKeyIsRefused() {
        // Loads only value_tag of the row matched by name, which is all the update below needs.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("gai_n2a_param_config", "value_tag",
                new QFilter[]{new QFilter("name", "=", "vip_knowledge_config")});
        // Only app_str is swapped, so a refusal can come only from the signature and not from
        // other settings.
        row.set("value_tag", config.replace("kn-2b6e0c58a1f94d37", "not-the-key"));
        SaveServiceHelper.update(row);
        try {
            // The service is expected to surface the refusal as a RuntimeException whose message
            // carries the HTTP status.
            RuntimeException e = assertThrows(RuntimeException.class, () -> KnowledgeOpenApiService.getRecommendQuestion("prod-constellation"));
            // String.valueOf turns a null message into "null", so a missing message fails the
            // assertion instead of throwing a NullPointerException.
            assertTrue(String.valueOf(e.getMessage()).contains("401"), e.getMessage());
        } finally {
            // Restores the original config even when the assertions fail, so later tests sign with
            // the right key.
            row.set("value_tag", config);
            SaveServiceHelper.update(row);
        }
    }

    @Test
    void feedbackIsStoredByTheCloudForTheUser() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("questionId", "kq-001");
        body.put("feedback", 0);
        body.put("value", true);
        body.put("feedbackType", "5");
        body.put("feedbackRemark", "步骤缺少审批节点的配置说明");
        // userFeedback answers with a JSON string; its data field is the id the server gave the
        // stored feedback.
        JSONObject answer = JSON.parseObject(KnowledgeOpenApiService.userFeedback(body));
        assertTrue(answer.getBooleanValue("success"), answer.toJSONString());

        JSONObject stored = null;
        // Picks the server record whose id equals the answer's data; if several match, the last
        // one wins.
        for (JSONObject f : CloudKnowledgeStandIn.feedback()) {
            if (answer.getString("data").equals(f.getString("id"))) {
                stored = f;
            }
        }
        // The uid is not in the request body, so it must come from the user's cloud relation saved
        // in setup.
        assertEquals("cloud-u-100001", stored.getString("uid"));
        assertEquals("kq-001", stored.getString("questionId"));
        assertEquals(0, stored.getIntValue("feedback"));
        assertEquals("5", stored.getString("feedbackType"));
        assertEquals("步骤缺少审批节点的配置说明", stored.getString("feedbackRemark"));

        body.remove("questionId");
        // Without questionId the call still returns a JSON answer, with success false instead of
        // an exception.
        assertFalse(JSON.parseObject(KnowledgeOpenApiService.userFeedback(body)).getBooleanValue("success"));
    }

    private static List<String> names(List<SuggestedAskData> asks) {
        List<String> names = new ArrayList<>();
        for (SuggestedAskData a : asks) {
            names.add(a.getName());
        }
        return names;
    }
}
