/*
 * Calls StringAction and ToolAction directly through DispatchServiceHelper with the account fixed
 * as "gai". The concat test shows that str parts are ordered by their number rather than their key
 * text, and that sep does not appear in the output. The config test saves two gai_n2a_param_config
 * rows and reads them back by name.
 */
package kd.ai.gai.core.engine.sys.action.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The text and query actions, called as the host's GPT layer calls them. */
class QueryActionsTest {

    /**
     * Uses the same argument shape as ActionCalls.invoke, but the account is fixed as "gai" rather
     * than read from the request context.
     */
    private static Object invokeGptAction(Class<?> action, String name, Map<String, String> params) {
        return DispatchServiceHelper.invokeBOSService("gai", "IGPTService", "invokeGptAction",
                new Object[]{action.getName(), "invokeAction", new Object[]{name, params}});
    }

    @Test
    void concatJoinsTheStrPartsInNumberOrder() {
        Map<String, String> params = new HashMap<>();
        // str10 comes after str2 by number (1, 2, 10), though text order would place it second,
        // which gives "Hello, world!".
        params.put("str10", "!");
        params.put("str2", "world");
        params.put("str1", "Hello, ");
        params.put("sep", "-");
        assertEquals(Collections.singletonMap("data", "Hello, world!"), invokeGptAction(StringAction.class, "concat", params));
    }

    @Test
    void getConfigDataReadsTheStoredRowAndPrefersItsLongValue() {
        DynamicObject shortRow = BusinessDataServiceHelper.newDynamicObject("gai_n2a_param_config");
        shortRow.set("name", "test.short");
        shortRow.set("value", "plain");
        DynamicObject longRow = BusinessDataServiceHelper.newDynamicObject("gai_n2a_param_config");
        longRow.set("name", "test.long");
        longRow.set("value", "cut");
        // value_tag holds the full text. When it is set, getConfigData answers with it instead of
        // value.
        longRow.set("value_tag", "the whole value");
        SaveServiceHelper.save(new DynamicObject[]{shortRow, longRow});

        assertEquals("plain", data(invokeGptAction(ToolAction.class, "getConfigData", Collections.singletonMap("key", "test.short"))));
        assertEquals("the whole value", data(invokeGptAction(ToolAction.class, "getConfigData", Collections.singletonMap("key", "test.long"))));
        // An unknown key answers with an empty string rather than null or an error.
        assertEquals("", data(invokeGptAction(ToolAction.class, "getConfigData", Collections.singletonMap("key", "test.none"))));
    }

    @SuppressWarnings("unchecked")
    private static String data(Object result) {
        // The dispatch returns Object; the actions answer with a string map, so the cast reads its
        // data entry.
        return ((Map<String, String>) result).get("data");
    }
}
