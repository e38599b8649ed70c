/*
 * Calls the assistant facade GaiCosmicAppService through the business-service dispatcher. One test
 * saves an organisation and a user whose job entry points at it, then looks the user up by phone.
 * A stored phone returns the user's and the organisation's ids, and an unknown one returns an
 * empty map. The other test checks that a session asked for a missing assistant throws and leaves
 * the saved default assistant's name unchanged.
 */
package kd.ai.gai.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.NewSessionParams;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The assistant facade's user lookup by the Base64 of a phone, as newSession and the feedback call it. */
class GaiCosmicAppServiceTest {

    /**
     * The phone is sent as the Base64 of its UTF-8 bytes, and the answer is read as a map.
     */
    private static Map<?, ?> byPhone(String phone) {
        return (Map<?, ?>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiCosmicAppService", "getUserInfoByPhone",
                Base64.getEncoder().encodeToString(phone.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void aStoredPhoneGivesItsUserAndMainOrganisationAndAnUnknownOneNothing() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "phone-org");
        SaveServiceHelper.save(new DynamicObject[]{org});
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "phone-user");
        user.set("phone", "13712345678");
        DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
        // This entry's dpt is what the lookup returns as orgId.
        job.set("dpt", org);
        SaveServiceHelper.save(new DynamicObject[]{user});

        Map<?, ?> found = byPhone("13712345678");
        assertEquals(user.getPkValue(), found.get("userId"));
        assertEquals(org.getPkValue(), found.get("orgId"));
        assertTrue(byPhone("13700000000").isEmpty());
    }

    @Test
    void aSessionForADeletedAssistantLeavesTheDefaultAssistantAlone() {
        // The default assistant is saved with a known name so the check afterwards can show
        // newSession did not overwrite it.
        DynamicObject assistant = BusinessDataServiceHelper.newDynamicObject(AssistantService.TABLE);
        assistant.set("id", AssistantService.DEFAULT_ID);
        assistant.set("name", "Our assistant");
        assistant.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{assistant});
        NewSessionParams params = new NewSessionParams();
        params.setAssistantId(880399L); // no such assistant
        assertThrows(RuntimeException.class, () -> DispatchServiceHelper.invokeBizService("ai", "gai", "GaiCosmicAppService",
                "newSession", params));
        assertEquals("Our assistant",
                BusinessDataServiceHelper.loadSingle(AssistantService.DEFAULT_ID, AssistantService.TABLE).getString("name"));
    }
}
