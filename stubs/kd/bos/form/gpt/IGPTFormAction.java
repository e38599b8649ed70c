// Stand-in of the host platform API (kd.bos): a GPT action run on a form page (pageId), called through IGPTService.invokeGptAction.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
