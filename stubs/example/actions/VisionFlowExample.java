// Host example (stand-in host, not the host's code): a user attaches a file to a bill and runs the stored vision flow
// (stubs/example/actions/vision.flow.json, process 61193) on it; the flow's user input is the attachment id.
package example.actions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.flow.FlowHost;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

public final class VisionFlowExample {

    private VisionFlowExample() {
    }

    /** Uploads the file as an attachment of the bill (form, pk) and runs the flow with its attachment id. */
    public static Map<String, Object> run(String file, String formId, long billPk) throws Exception {
        String name = Paths.get(file).getFileName().toString();
        String path = "/vision/" + formId + "/" + billPk + "/" + name;
        try (InputStream in = new FileInputStream(file)) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        }
        Map<String, Object> att = new HashMap<>();
        att.put("name", name);
        att.put("url", path);
        AttachmentServiceHelper.upload(formId, billPk, "attachmentpanel", Collections.singletonList(att));
        List<Map<String, Object>> rows = AttachmentServiceHelper.getAttachments(formId, billPk, "attachmentpanel", false);
        Object attPk = rows.get(rows.size() - 1).get("attPkId");
        return FlowHost.run(61193L, String.valueOf(attPk), Collections.emptyMap(), Collections.emptyList());
    }
}
