// Host example for file repositories (stand-in host, not the host's code): plays the user of the repository service
// through one run, since the stores of the stand-ins live in this process: create a repository with files, wait until
// chunking, embedding and full-text indexing are done, list the files, search (the licensed entry, then behind its
// check: vector, keyword, hybrid with rerank), add a file and delete it again (files, chunks, a search before and after
// each step), delete.
package example.repo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import example.exp.RepoExpHost;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.rag.service.RepoFulltextService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class RepoExample {

    private RepoExample() {
    }

    /**
     * create: the repository to create (RagHelper.createRepo); query: the text to search for; topK: hits per search;
     * waitSeconds: how long to wait for the repository to be done; addFile: a file added to the built repository and
     * then deleted; addQuery: a text to search for in the added file.
     */
    public static Map<String, Object> run(GaiRepoCreateParams create, String query, int topK, int waitSeconds,
            GaiRepoCreateParams.RepoFileParam addFile, String addQuery) throws InterruptedException, IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        RepoDataInfo info = RagHelper.createRepo(RepoServiceCallType.MSERVICE, create);
        long repoId = info.getRepoId();
        out.put("created", info);

        // the repository is B while its files are chunked and embedded, then C (done) or D (failed)
        List<String> seen = new ArrayList<>();
        GaiRepoData repo = null;
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        while (System.currentTimeMillis() < end) {
            repo = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
            String state = repo.getStatus() + " " + repo.getProcess();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state)) {
                seen.add(state);
            }
            if ("C".equals(repo.getStatus()) || "D".equals(repo.getStatus())) {
                break;
            }
            Thread.sleep(200);
        }
        out.put("statusAndProgress", seen);
        out.put("repo", repo);
        out.put("files", RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId));
        out.put("chunksStored", countChunks(repoId));

        GaiRagSearchParams params = new GaiRagSearchParams();
        params.setRepoIds(Arrays.asList(repoId));
        params.setInput(query);
        params.setTopK(topK);
        params.setSearchType("vector");
        try {
            out.put("licensedSearch", hits(RagService.search(RepoServiceCallType.MSERVICE, params)));
        } catch (RuntimeException e) {
            out.put("licensedSearch", "refused: " + e.getMessage());
        }
        // behind the licence check: the searches the licensed entry runs after it
        List<Long> repoIds = params.getRepoIds();
        out.put("vectorHits", hits(RagService.vectorSearch(repoIds, query, topK, 0f)));
        out.put("keywordHits", hits(RagService.keywordSearch(repoIds, query, topK, 0f)));
        out.put("hybridRerankHits", hits(RagService.hybridSearch(repoIds, query, topK, 0f)));

        LLM llm = LLM.parse(repo.getIndexMethod());
        VectorMetricType metric = VectorMetricType.parse(create.getMetricType());
        out.put("vectorStore", MilvusService.enableVDB() ? "bos-vdb" : "Milvus");
        out.put("vectorsFound", vectorIds(llm, metric, query, repoIds).size());

        out.put("beforeAdd", step(repoId, llm, metric, query, addQuery, topK));
        GaiRepoAddFileParams add = new GaiRepoAddFileParams();
        add.setRepoId(repoId);
        add.setFileInfos(Collections.singletonList(addFile));
        out.put("added", RagHelper.addRepoFiles(RepoServiceCallType.MSERVICE, add));
        RepoExpHost.waitDone(repoId, waitSeconds);
        out.put("afterAdd", step(repoId, llm, metric, query, addQuery, topK));
        GaiRepoDelFileParams del = new GaiRepoDelFileParams();
        del.setRepoId(repoId);
        for (GaiRepoFileData f : RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId)) {
            if (f.getName().equals(addFile.getFileName())) {
                del.setFileIds(new long[]{f.getFileId()});
            }
        }
        out.put("fileDeleted", RagHelper.deleteRepoFiles(RepoServiceCallType.MSERVICE, del));
        out.put("afterFileDelete", step(repoId, llm, metric, query, addQuery, topK));

        out.put("deleted", RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId));
        out.put("chunksAfterDelete", countChunks(repoId));
        out.put("vectorsFoundAfterDelete", vectorIds(llm, metric, query, repoIds).size());
        out.put("keywordHitsAfterDelete", RagService.keywordSearch(repoIds, query, topK, 0f).size());
        return out;
    }

    /** The repository's status, files (name and status), chunks, vectors, full-text entries with the added file's words
     *  and the hits of both queries. */
    private static Map<String, Object> step(long repoId, LLM llm, VectorMetricType metric, String query, String addQuery,
            int topK) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Long> repoIds = Collections.singletonList(repoId);
        out.put("repoStatus", RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId).getStatus());
        List<String> files = new ArrayList<>();
        for (GaiRepoFileData f : RagHelper.queryRepoFilesInfo(RepoServiceCallType.MSERVICE, repoId)) {
            files.add(f.getName() + " " + f.getStatus());
        }
        out.put("files", files);
        out.put("chunks", countChunks(repoId));
        out.put("vectors", vectorIds(llm, metric, addQuery, repoIds).size());
        out.put("indexEntries " + addQuery, RepoFulltextService.getInstance().qurey(new RepoQueryParam(repoIds, addQuery, 100)).size());
        out.put("keywordHits " + addQuery, hits(RagService.keywordSearch(repoIds, addQuery, topK, 0f)));
        out.put("vectorHits " + addQuery, hits(RagService.vectorSearch(repoIds, addQuery, topK, 0f)));
        out.put("keywordHits " + query, hits(RagService.keywordSearch(repoIds, query, topK, 0f)));
        return out;
    }

    /** The ids the vector store of the repository finds for the query (up to 100). */
    private static List<Long> vectorIds(LLM llm, VectorMetricType metric, String query, List<Long> repoIds) {
        List<Float> vector = EmbeddingServiceFactory.getExecutor(llm, metric).embedding(Arrays.asList(query)).getVectorList().get(0);
        return MilvusService.enableVDB() ? VDBServiceManager.getStore(llm, metric).searchIds(vector, repoIds, 100)
                : MilvusService.getExecutor(llm, metric).searchIds(vector, repoIds, 100);
    }

    private static int countChunks(long repoId) {
        return QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)}).size();
    }

    private static List<String> hits(List<GaiRepoSearchData> found) {
        List<String> lines = new ArrayList<>();
        for (GaiRepoSearchData d : found) {
            String text = d.getChunk().replace('\n', ' ');
            lines.add(String.format("%.3f %s p%d #%d: %s", d.getSimilarity(), d.getFileName(), d.getPageNum(), d.getOrder(),
                    text.length() > 60 ? text.substring(0, 60) + "..." : text));
        }
        return lines;
    }
}
