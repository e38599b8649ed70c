/*
 * Test helpers that call system actions as the host does, through the IGPTService dispatch, and
 * load the example inputs and rows files under EXAMPLES. invoke wraps the class name, the action
 * and its parameters in the argument shape invokeGptAction takes. params reads a JSON file of
 * string parameters. storeRows passes a rows file to HostExample once per JVM.
 */
package kd.ai.gai.core.engine.sys.action;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import example.HostExample;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The host's side of the action tests: IGPTService.invokeGptAction, and the example inputs and rows beside the start. */
public final class ActionCalls {
    public static final String EXAMPLES = "stubs/example/actions/";
    /**
     * Names of the rows files already handed to the store. Only storeRows touches this set, and
     * storeRows is synchronized.
     */
    private static final java.util.Set<String> STORED = new java.util.HashSet<>();

    private ActionCalls() {
    }

    /** An IGPTAction call as the host's GPT layer makes it. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> invoke(String actionClass, String action, Map<String, String> params) {
        // The inner array is the call to the action's own invokeAction(action, params). The
        // account is taken from the current RequestContext.
        return (Map<String, String>) DispatchServiceHelper.invokeBOSService(RequestContext.get().getAccountId(),
                "IGPTService", "invokeGptAction", new Object[]{actionClass, "invokeAction", new Object[]{action, params}});
    }

    /** The parameters of an example input file. */
    public static Map<String, String> params(String exampleFile) {
        // EXAMPLES is a relative path, resolved against the working directory, so the tests must
        // run from the directory that holds stubs/.
        return JSON.parseObject(read(EXAMPLES + exampleFile), new TypeReference<Map<String, String>>() { });
    }

    /** Stores the rows of an example rows file (entity -> rows; an entry -> array of entry rows), as the start does. */
    public static synchronized void storeRows(String exampleFile) {
        // add returns false for a file already recorded, which makes a second call a no-op. The
        // name is recorded before storing, so a file whose store fails is not tried again.
        if (!STORED.add(exampleFile)) {
            return; // the tests share one store: each file's rows go in once
        }
        HostExample.storeRows(JSON.parseObject(read(EXAMPLES + exampleFile)));
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The IOException is wrapped unchecked so params and storeRows can be called from test
            // methods and initialisers without throws clauses.
            throw new IllegalStateException(e);
        }
    }
}
