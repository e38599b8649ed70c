// Stand-in of the host platform API (kd.bos): a server-side GPT action, called by name through IGPTService.invokeGptAction.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
