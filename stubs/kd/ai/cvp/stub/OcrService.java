// Stand-in of the recognition service (ai/cvp OcrService, another application of the product, outside this code): template
// recognition, complex document extraction and image-text understanding tasks, answered from the file it is given (see
// OcrFile) in the shapes the project's callers read. OCR itself can't be rebuilt: no pictures are read.
package kd.ai.cvp.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import standin.webapi.DocText;

/**
 * Calls as the code makes them:
 * <ul>
 * <li>distinguishOcrByUrl(businessObject, templateNumber, fileUrl): a preset template (of the catalogue, Templates) answers
 * {requestId, errorCode, description, data}: data holds the fields, and each table column as [{row, word}];
 * any other (custom) template answers a one-element array holding that JSON as a string, with data
 * {recognitionArea: fields, table: {name: [[headers], [cells]...]}}.</li>
 * <li>complexDocExtract(params, callbackInfo) -> {errorCode, data: taskId}; queryComplexDocExtractInfo(taskId) ->
 * {errorCode, data: {taskId, status, progress, endDataTimestamps, layoutData, docContent}}.</li>
 * <li>createTieTask(fileUrl, pageList, templateNumber, businessObject, billId) -> {errorCode, data: {taskId}};
 * queryTieTaskResult(taskId) -> {errorCode, data: {status, progress, extractData: {tieInfo, tieTableInfo, ...}}}.</li>
 * </ul>
 * Failures answer a non-zero errorCode with a description (10001 file missing or unreadable, 10002 unknown task).
 */
public class OcrService {
    static final int FILE_ERROR = 10001;
    static final int TASK_ERROR = 10002;

    private static final AtomicLong TASK_IDS = new AtomicLong(System.currentTimeMillis());
    /**
     * Tasks are kept only in this object's maps, so a task id made through one OcrService instance
     * is unknown (10002) to any other instance and is lost with the object, unlike the recognition
     * service, which keeps its tasks on its own side for any caller to query.
     */
    private final Map<String, JSONObject> docTasks = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tieTasks = new ConcurrentHashMap<>();

    public String distinguishOcrByUrl(String businessObject, String templateNumber, String fileUrl) {
        boolean preset = Templates.isPreset(templateNumber);
        String answer;
        try {
            OcrFile file = OcrFile.read(fileUrl);
            JSONObject data = new JSONObject(true);
            if (preset) {
                data.putAll(file.fields);
                for (List<List<String>> rows : file.tables.values()) {
                    for (int c = 0; c < rows.get(0).size(); c++) {
                        JSONArray column = new JSONArray();
                        for (int r = 1; r < rows.size(); r++) {
                            JSONObject cell = new JSONObject(true);
                            cell.put("row", String.valueOf(r));
                            cell.put("word", c < rows.get(r).size() ? rows.get(r).get(c) : "");
                            column.add(cell);
                        }
                        data.put(rows.get(0).get(c), column);
                    }
                }
            } else {
                data.put("recognitionArea", file.fields);
                data.put("table", file.tables);
            }
            answer = result(0, "success", data);
        } catch (IllegalArgumentException e) {
            answer = result(FILE_ERROR, e.getMessage(), null);
        }
        return preset ? answer : JSON.toJSONString(Collections.singletonList(answer));
    }

    public String complexDocExtract(Map<String, Object> params, Map<String, String> callbackInfo) {
        Object url = params == null ? null : params.get("fileUrl");
        String taskId = String.valueOf(TASK_IDS.incrementAndGet());
        JSONObject task = new JSONObject(true);
        task.put("taskId", taskId);
        try {
            // The stub finishes the whole extraction before it returns the task id and never uses
            // callbackInfo, so the first query already sees success or error, unlike the
            // recognition service, which runs the task in the background and can report it as
            // still in progress.
            List<String> pages = DocText.pages(OcrFile.bytes(url == null ? null : url.toString()));
            boolean tables = !Boolean.FALSE.equals(params.get("extractTable"));
            boolean siteAndPage = Boolean.TRUE.equals(params.get("docWithSiteAndPage"));
            boolean html = "html".equalsIgnoreCase(String.valueOf(params.get("tableOutType")));
            JSONArray layout = new JSONArray();
            StringBuilder doc = new StringBuilder();
            for (int p = 0; p < pages.size(); p++) {
                int index = 0;
                for (DocText.Block b : DocText.blocks(pages.get(p))) {
                    String type = "table".equals(b.type) && !tables ? "paragraph" : b.type;
                    String content = "table".equals(type) ? (html ? b.html() : b.markdown())
                            : "title".equals(type) ? b.markdown() : b.text;
                    JSONObject block = new JSONObject(true);
                    block.put("type", type);
                    block.put("content", content);
                    if (siteAndPage) {
                        block.put("pageNum", p + 1);
                        block.put("site", index);
                    }
                    index++;
                    layout.add(block);
                    doc.append(doc.length() > 0 ? "\n\n" : "").append(content);
                }
            }
            task.put("status", "success");
            task.put("progress", "100");
            task.put("layoutData", layout);
            task.put("docContent", doc.toString());
        } catch (IllegalArgumentException e) {
            task.put("status", "error");
            task.put("progress", e.getMessage());
        }
        task.put("endDataTimestamps", System.currentTimeMillis());
        docTasks.put(taskId, task);
        return result(0, "success", taskId);
    }

    public String queryComplexDocExtractInfo(String taskId) {
        JSONObject task = docTasks.get(taskId);
        return task == null ? result(TASK_ERROR, "no task " + taskId, null) : result(0, "success", task);
    }

    public String createTieTask(String fileUrl, String pageList, String templateNumber, String businessObject, String billId) {
        String taskId = String.valueOf(TASK_IDS.incrementAndGet());
        JSONObject task = new JSONObject(true);
        task.put("taskId", taskId);
        task.put("templateNumber", templateNumber);
        task.put("billId", billId);
        try {
            // As in complexDocExtract, the task is complete before createTieTask returns, so
            // queryTieTaskResult never finds it in progress, unlike the service's background
            // tasks.
            OcrFile file = OcrFile.read(fileUrl);
            JSONObject tieInfo = new JSONObject(true);
            List<String> seq = new ArrayList<>();
            for (Map.Entry<String, String> f : file.fields.entrySet()) {
                tieInfo.put(f.getKey(), Collections.singletonList(text(f.getValue())));
                seq.add(f.getKey());
            }
            JSONObject tieTableInfo = new JSONObject(true);
            for (Map.Entry<String, List<List<String>>> t : file.tables.entrySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, String> row : OcrFile.rowMaps(t.getValue())) {
                    Map<String, Object> cells = new LinkedHashMap<>();
                    row.forEach((k, v) -> cells.put(k, text(v)));
                    rows.add(cells);
                }
                tieTableInfo.put(t.getKey(), rows);
                seq.add(t.getKey());
            }
            JSONObject extract = new JSONObject(true);
            extract.put("tieInfo", tieInfo);
            extract.put("tieTableInfo", tieTableInfo);
            extract.put("extractSeq", seq);
            // no model pass in the stand-in: the model-extracted parts stay empty
            extract.put("llmInfo", new JSONObject());
            extract.put("llmTableInfo", new JSONObject());
            extract.put("llmSeq", new JSONArray());
            task.put("status", "success");
            task.put("progress", "100");
            task.put("extractData", extract);
        } catch (IllegalArgumentException e) {
            task.put("status", "error");
            task.put("progress", e.getMessage());
        }
        tieTasks.put(taskId, task);
        JSONObject data = new JSONObject(true);
        data.put("taskId", Long.parseLong(taskId));
        return result(0, "success", data);
    }

    public String queryTieTaskResult(String taskId) {
        JSONObject task = tieTasks.get(taskId);
        return task == null ? result(TASK_ERROR, "no task " + taskId, null) : result(0, "success", task);
    }

    private static JSONObject text(String value) {
        JSONObject t = new JSONObject(true);
        t.put("text", value);
        return t;
    }

    private static String result(int errorCode, String description, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("requestId", UUID.randomUUID().toString());
        r.put("errorCode", errorCode);
        r.put("description", description);
        r.put("data", data);
        return JSON.toJSONString(r, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }
}
