// Host example for a prompt over a file repository (stand-in host, not the host's code): in one run, since the stores of
// the stand-ins live in this process, it builds a repository with files (as RepoExample does) and calls a stored prompt
// with that repository for each question, printing the answer and the citations of the chunks it used.
package example.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.llm.PromptCalls;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;

public final class RepoPromptExample {

    private RepoPromptExample() {
    }

    /**
     * create: the repository to create (RagHelper.createRepo); request: the prompt call (PromptCalls.sync fields, without
     * input); questions: the user inputs, one call each; waitSeconds: how long to wait for the repository to be done.
     */
    public static Map<String, Object> ask(GaiRepoCreateParams create, JSONObject request, List<String> questions, int waitSeconds)
            throws InterruptedException {
        long repoId = RagHelper.createRepo(RepoServiceCallType.MSERVICE, create).getRepoId();
        String status = "";
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        while (!"C".equals(status) && !"D".equals(status) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            status = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId).getStatus();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("repoStatus", status);
        List<Object> answers = new ArrayList<>();
        for (String question : questions) {
            JSONObject req = request.clone();
            req.put("input", question);
            req.put("repoIds", Collections.singletonList(repoId));
            Map<String, Object> called = PromptCalls.sync(req);
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) called.get("data");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("question", question);
            answer.put("answer", data == null ? called.get("message") : data.get("llmValue"));
            answer.put("citations", data == null ? null : JSON.parse(data.get("citationInfos")));
            answers.add(answer);
        }
        out.put("answers", answers);
        return out;
    }
}
