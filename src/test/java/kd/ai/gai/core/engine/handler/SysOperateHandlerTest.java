/*
 * Checks that SysOperateHandler.invokeAction finds a system action by a name relative to the
 * sys.action package, by its fully qualified name, or by a bare class name. It runs that action
 * in-process and returns its output map. Any other name throws KDBizException.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

/** System (preset) operations run the app's own system actions in-process, and nothing else. */
class SysOperateHandlerTest {

    /**
     * The tests share this one handler and call nothing on it but invokeAction.
     */
    private final SysOperateHandler handler = new SysOperateHandler();

    @Test
    void runsTheNamedSystemActionWithItsAction() {
        // The short name "query.StringAction.concat" and the fully qualified name must give the
        // same map, with str1 joined before str2.
        Map<String, String> params = new HashMap<>();
        params.put("str1", "Hello, ");
        params.put("str2", "world");
        assertEquals(Collections.singletonMap("data", "Hello, world"),
                handler.invokeAction("query.StringAction.concat", params));
        assertEquals(Collections.singletonMap("data", "Hello, world"),
                handler.invokeAction("kd.ai.gai.core.engine.sys.action.query.StringAction.concat", params));
    }

    @Test
    void aClassNameAloneRunsThatAction() {
        // With no method part, "DyRepo" still runs: "1,2,3" is split at the first comma into ids1
        // "1" and ids2 "2,3".
        Map<String, String> out = handler.invokeAction("DyRepo", Collections.singletonMap("ids", "1,2,3"));
        assertEquals("1", out.get("ids1"));
        assertEquals("2,3", out.get("ids2"));
    }

    @Test
    void unknownOrForeignNamesAreRefused() {
        // Four refusals: a class not found among the system actions, a JDK class, a class of the
        // handler's own package that is not an action, and a blank name.
        assertThrows(KDBizException.class, () -> handler.invokeAction("query.NoSuchAction.run", new HashMap<>()));
        assertThrows(KDBizException.class, () -> handler.invokeAction("java.lang.Runtime.exec", new HashMap<>()));
        assertThrows(KDBizException.class,
                () -> handler.invokeAction("kd.ai.gai.core.engine.handler.SysOperateHandler", new HashMap<>()));
        assertThrows(KDBizException.class, () -> handler.invokeAction(" ", new HashMap<>()));
    }
}
