// Host example (stand-in host, not the host's code): plays the file-repository page that exports a repository as a zip
// and imports a zip: uploads the files and creates the repository (RagHelper.createRepo), waits until it is done,
// exports it (GaiRepoExpUtils.writeRepoZipFile) with the page's progress listener, deletes the repository, puts the zip
// into the temporary file cache as the upload control does and imports it (GaiRepoImpUtils.importRepoFile). Returns the
// chunks before and after, the progress seen and a vector search over the imported repository.
package example.exp;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams.RepoFileParam;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.helper.RagHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.exp.ExpStatusEnum;
import kd.ai.gai.core.repo.exp.GaiRepoExpUtils;
import kd.ai.gai.core.repo.exp.GaiRepoImpUtils;
import kd.ai.gai.core.repo.exp.RepoExpCallbackListener;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class RepoExpHost {

    private RepoExpHost() {
    }

    /** The page's listener: keeps the progress steps and the final result it is told. */
    public static final class PageListener implements RepoExpCallbackListener {
        private final List<String> steps = new ArrayList<>();
        private String result;

        @Override
        public void updateStatus(ExpStatusEnum status, int line) {
            steps.add(line + "% " + status.getName());
        }

        @Override
        public void operationResult(boolean success, String message) {
            result = (success ? "success: " : "failed: ") + message;
        }

        public List<String> getSteps() {
            return steps;
        }

        public String getResult() {
            return result;
        }
    }

    public static Map<String, Object> exportAndImport(GaiRepoCreateParams create, String fileDir, String query,
            int waitSeconds) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        for (RepoFileParam file : create.getFileInfos()) {
            try (InputStream in = Files.newInputStream(Paths.get(fileDir, file.getFileName()))) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getFileName(), file.getFilePath(), in));
            }
        }
        long repoId = RagHelper.createRepo(RepoServiceCallType.MSERVICE, create).getRepoId();
        GaiRepoData repo = waitDone(repoId, waitSeconds);
        out.put("repo", repoId + " " + repo.getNumber() + " status " + repo.getStatus());
        List<String> before = chunks(repoId);
        out.put("chunksBefore", before);

        PageListener exportListener = new PageListener();
        String zipPath = GaiRepoExpUtils.writeRepoZipFile(repoId, repo.getNumber(), exportListener);
        out.put("exportSteps", exportListener.getSteps());
        out.put("zip", zipPath);

        out.put("deleted", RagHelper.deleteRepoById(RepoServiceCallType.MSERVICE, repoId));
        out.put("chunksAfterDelete", chunks(repoId).size());

        String url;
        try (InputStream zip = FileServiceFactory.getAttachmentFileService().getInputStream(zipPath)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(Paths.get(zipPath).getFileName().toString(), zip, 600);
        }
        // the upload control hands the page the file's full address
        url = kd.bos.url.UrlService.getDomainContextUrl() + "/" + url;
        PageListener importListener = new PageListener();
        new GaiRepoImpUtils(importListener).importRepoFile(url);
        out.put("importSteps", importListener.getSteps());
        out.put("importResult", importListener.getResult());
        GaiRepoData imported = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
        out.put("importedRepo", repoId + " " + imported.getNumber() + " status " + imported.getStatus());
        List<String> files = new ArrayList<>();
        for (DynamicObject f : QueryServiceHelper.query("gai_repo_info", "doc_manage.file_name,doc_manage.file_path,doc_manage.log",
                new QFilter[]{new QFilter("id", "=", repoId)})) {
            files.add(f.getString("doc_manage.file_name") + " -> " + f.getString("doc_manage.file_path") + " ("
                    + f.getString("doc_manage.log") + ")");
        }
        out.put("importedFiles", files);
        List<String> after = chunks(repoId);
        out.put("chunksAfterImport", after);
        out.put("sameChunks", before.equals(after));
        List<String> hits = new ArrayList<>();
        for (GaiRepoSearchData hit : RagService.vectorSearch(java.util.Collections.singletonList(repoId), query, 2, 0f)) {
            hits.add(String.format("%.3f chunk %s: %s", hit.getSimilarity(), hit.getChunkId(), hit.getChunk()));
        }
        out.put("vectorSearchAfterImport", hits);
        return out;
    }

    public static GaiRepoData waitDone(long repoId, int waitSeconds) throws InterruptedException {
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        GaiRepoData repo = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
        while (!"C".equals(repo.getStatus()) && !"D".equals(repo.getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            repo = RagHelper.queryRepoInfo(RepoServiceCallType.MSERVICE, repoId);
        }
        return repo;
    }

    /** The repository's chunks: id, file, page, order and text. */
    public static List<String> chunks(long repoId) {
        List<String> out = new ArrayList<>();
        for (DynamicObject c : QueryServiceHelper.query("gai_text_chunk", "id,fileid,pageid,order,content_tag",
                new QFilter[]{new QFilter("repoid", "=", repoId)}, "id")) {
            out.add(c.getLong("id") + " f" + c.getLong("fileid") + " p" + c.getInt("pageid") + " #" + c.getInt("order")
                    + ": " + c.getString("content_tag"));
        }
        return out;
    }
}
