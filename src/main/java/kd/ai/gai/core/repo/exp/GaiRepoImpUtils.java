/*
 * Imports a knowledge-base export packaged as a zip taken from the temporary file cache.
 * importRepoFile downloads and unzips it into a fresh temp directory. readAndParserFile then reads
 * filelist.json to find the repo file, attachment zip, chunk file and vector file, and imports
 * them in that order. Progress and failures go to the RepoExpCallbackListener given to the
 * constructor, and the unzip directory is deleted once the import attempt ends. The static execute
 * method lets callers run such work on a shared pool created with two threads.
 */
package kd.ai.gai.core.repo.exp;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.helper.GaiFileRepoDataServiceHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class GaiRepoImpUtils {
    private static Log logger = LogFactory.getLog(GaiRepoImpUtils.class);

    /**
     * Receives every status update and failure report; it is set once by the constructor, so each
     * instance reports to a single listener.
     */
    private RepoExpCallbackListener listener;
    /**
     * Name of the index file at the root of the unzipped package; its keys REPO_CHUNK,
     * REPO_VECTOR, REPO_FILE and REPO_ATTACHMENT give the names of the other data files.
     */
    private final String FILE_LIST_NAME = "filelist.json";

    /**
     * 线程池提交任务，设置每个线程的从父线程集成的上下文
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-gai-repo-import-threadPool", 2, "gai");

    /**
     * Tasks submitted here share one static pool for all instances, so imports started from
     * different instances compete for the same two threads.
     */
    public static void execute(Runnable runnable) {
        threadPool.execute(runnable, RequestContextCreator.createForThreadPool());
    }

    public GaiRepoImpUtils(RepoExpCallbackListener listener) {
        this.listener = listener;
    }
    /**
     * Runs in two phases: download and unzip, then parse and import. A failure in the first phase
     * reports false through operationResult and returns before any data is imported. A failure in
     * the second phase is reported the same way after the steps already done.
     */
    public void importRepoFile(String fileUrl){
        logger.info("【知识库导入】。开始下载zip文件，文件URL：{}",fileUrl);
        listener.updateStatus(ExpStatusEnum.START_IMPORT_REPO_ZIP_PARSER, 1);
        // 文件下载
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inStream = null;
        String zipDirectory = null;
        try {
            // Splits the query string into name=value pairs; only configKey and id are used to
            // look up the cached content. A URL with no query, or a pair without '=', throws here,
            // and the catch below turns that into a failure report.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(0);
            for (String queryParam : queryParams) {
                String[] pair = queryParam.split("=");
                downloadFileParams.put(pair[0],pair[1]);
            }
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));

            inStream = content.getInputStream();
            // 解压到临时目录
            logger.info("【知识库导入】。开始解压zip文件");
            zipDirectory = unzipFile(inStream);
            logger.info("【知识库导入】。完成zip文件解压，解压临时目录：{}",zipDirectory);
            listener.updateStatus(ExpStatusEnum.FINISH_IMPORT_REPO_ZIP_PARSER, 10);
        } catch (Exception e) {
            listener.operationResult(Boolean.FALSE, String.format("解析上传文件时出现异常,异常信息=%s", e.getMessage()));
            // zipDirectory is still null when unzipping itself threw, so the guard skips deletion
            // in that case.
            if (zipDirectory != null) {
                FileUtils.deleteQuietly(new File(zipDirectory));
            }
            return;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
            }
        }
        // 解析并导入数据
        try {
            logger.info("【知识库导入】。开始解析数据文件并导入");
            // IOException covers an unreadable filelist.json and paths rejected by
            // resolveInDirectory; the chunk and vector imports wrap their own errors as
            // KDBizException.
            readAndParserFile(zipDirectory);
            logger.info("【知识库导入】。完成解析数据文件并导入");
        } catch (IOException e) {
            logger.error("解析文件列表异常，异常信息={}", e.getMessage());
            listener.operationResult(Boolean.FALSE,  String.format("导入知识库出现异常,异常信息=%s", e.getMessage()));
        } catch (KDBizException ex) {
            listener.operationResult(Boolean.FALSE,  String.format("导入知识库出现异常,异常信息=%s", ex.getMessage()));
        } finally {
            // Runs on success and failure alike, so the extracted files never outlive this call.
            FileUtils.deleteQuietly(new File(zipDirectory));
        }
    }

    /**
     * 解压zip文件
     *
     * @param inputStream
     * @return 解压目录
     * @throws IOException
     */
    public String unzipFile(InputStream inputStream) throws IOException {
        // The zip is copied into the new directory, extracted there and then deleted, so only the
        // extracted entries remain. The returned path ends with a separator, so entry names can be
        // appended to it directly.
        String zipDirectory = this.getZipTmpFileDirectory();

        // 先将文件流写出到一个文件中
        File zipFile = new File(zipDirectory + System.currentTimeMillis() + ".zip");
        FileUtils.copyInputStreamToFile(inputStream, zipFile);


        File zipDic = new File(zipDirectory);
        //解压zip文件
        ZipUtil.unzipFile(zipFile, zipDic);
        Files.delete(zipFile.toPath());
        return zipDirectory;
    }

    /**
     * 获取zip临时文件目录
     *
     * @return
     */
    private String getZipTmpFileDirectory() {
        File tmpdir = new File(AccessController.doPrivileged(new GetPropertyAction("java.io.tmpdir")));
        // Produces a path of the form <java.io.tmpdir>/repoimport/<current millis>/ with a
        // trailing separator, which readAndParserFile relies on when it concatenates
        // FILE_LIST_NAME.
        return tmpdir.getAbsolutePath() + File.separator + "repoimport" + File.separator
                + System.currentTimeMillis() + File.separator;
    }

    /**
     * 解析文件并导入
     *
     * @param zipDirectory
     * @throws IOException
     */
    public void readAndParserFile(String zipDirectory) throws IOException {
        // 文件列表。获取知识库文件记录等
        String fileInfo = FileUtils.readFileToString(new File(zipDirectory + FILE_LIST_NAME), "utf-8");
        JSONObject fileItem = JSONObject.parseObject(fileInfo);
        // If filelist.json parses to null, nothing is imported and no further status is sent.
        if (fileItem != null) {
            String repoChunkFile = fileItem.getString("REPO_CHUNK");
            String repoVectorFile = fileItem.getString("REPO_VECTOR");
            String repoFileName = fileItem.getString("REPO_FILE");
            String repoAttachmentName = fileItem.getString("REPO_ATTACHMENT");
            // Every name from the list passes through resolveInDirectory before use, so an entry
            // such as ../x fails with IOException instead of reading outside the directory.
            String chunkFilePath = resolveInDirectory(zipDirectory, repoChunkFile);
            String vectorFilePath = resolveInDirectory(zipDirectory, repoVectorFile);
            // Progress climbs 10, 12, 24, 70, 100; chunk import is given the widest span, from 24
            // to 70.
            listener.updateStatus(ExpStatusEnum.START_IMPORT_REPO_CONFIG, 10);
            listener.updateStatus(ExpStatusEnum.FINISH_IMPORT_REPO_CONFIG, 12);

            // 导入知识库文件表
            listener.updateStatus(ExpStatusEnum.START_IMPORT_REPO_FILE, 12);
            String repoFile = resolveInDirectory(zipDirectory, repoFileName);
            String attachmentZipFile = resolveInDirectory(zipDirectory, repoAttachmentName);
            // 先导入知识库文件和附件
            logger.info("【知识库导入】。开始导入知识库文件");
            long start = System.currentTimeMillis();
            // The order is fixed: repo records and attachments first, then chunks, then vectors. A
            // KDBizException from any step skips all later steps.
            importRepoDataFile(repoFile, attachmentZipFile);
            long finishRepoFileTime = System.currentTimeMillis();
            logger.info("【知识库导入】。完成导入知识库文件，共耗时 {} 毫秒", finishRepoFileTime-start);
            listener.updateStatus(ExpStatusEnum.FINISH_IMPORT_REPO_FILE, 24);
            logger.info("【知识库导入】。开始导入知识库文本块文件");
            // 导入知识库文本块表
            listener.updateStatus(ExpStatusEnum.START_IMPORT_REPO_CHUNK_FILE, 24);
            importChunkFile(chunkFilePath);
            long finishRepoChunk = System.currentTimeMillis();
            logger.info("【知识库导入】。完成导入知识库文本块文件，共耗时 {} 毫秒", finishRepoChunk-finishRepoFileTime);
            listener.updateStatus(ExpStatusEnum.FINISH_IMPORT_REPO_CHUNK_FILE, 70);
            logger.info("【知识库导入】。开始导入知识库向量文件");
            listener.updateStatus(ExpStatusEnum.START_IMPORT_REPO_VECTOR_FILE, 70);
            // 导入知识库向量表
            importVectorFile(vectorFilePath);
            long finishVectorTime = System.currentTimeMillis();
            logger.info("【知识库导入】。完成导入知识库向量文件，共耗时 {} 毫秒", finishVectorTime-finishRepoChunk);
            listener.updateStatus(ExpStatusEnum.FINISH_IMPORT_REPO_VECTOR_FILE, 100);
        }
    }
    /**
     * Appends name to directory, then compares canonical paths, so '..' segments and symbolic
     * links are resolved before the prefix check; the path returned is the plain concatenation.
     * Example: directory /tmp/repoimport/1/ with name ../../etc/x resolves to /tmp/etc/x, outside
     * /tmp/repoimport/1, so it throws. Path.startsWith compares whole components, so
     * /tmp/repoimport/10 does not count as inside /tmp/repoimport/1.
     */
    private String resolveInDirectory(String directory, String name) throws IOException {
        String path = String.format("%s%s", directory, name);
        File base = new File(directory).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("文件路径超出解压目录：" + name);
        }
        return path;
    }

    /**
     * Each line is one Base64-encoded JSON record, decoded and passed to importVectorData one at a
     * time; lines that decode to empty text are skipped. Any error, including malformed Base64, is
     * rethrown as KDBizException carrying the original message, and records before the bad line
     * have already been passed on.
     */
    private void importVectorFile(String filePath){
        BufferedReader br = null;
        try{
            // 读取数据
            br = new BufferedReader(new FileReader(filePath));
            String line = null;
            String data = null;
            FileRepoVectorExportData fileRepoVectorExportData = null;
            // 每行一条向量数据，逐条导入
            while ((line = br.readLine()) != null) {
                data = new String(Base64.getDecoder().decode(line));
                if (!StringUtils.isEmpty(data)) {
                    fileRepoVectorExportData = JSONObject.parseObject(data, FileRepoVectorExportData.class);
                    GaiFileRepoDataServiceHelper.importVectorData(fileRepoVectorExportData);
                }
            }
        } catch (Exception e) {
            throw new KDBizException("导入知识库文本块文件出现异常，异常信息=" + e.getMessage());
        } finally {
            if(br!=null ){
                try {
                    br.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

        }
    }

    /**
     * Unlike the vector import, every chunk record is first read into memory, and only then saved
     * in batches of 100 through importChunkData.
     */
    private void importChunkFile(String filePath) {
        // 文本块数据每100条一批保存
        BufferedReader br = null;
        try {
            // 读取数据
            br = new BufferedReader(new FileReader(filePath));
            String line = null;
            String data = null;
            List<FileRepoChunkExportData> chunkExportDataList = new ArrayList<>(0);
            while ((line = br.readLine()) != null) {
                data = new String(Base64.getDecoder().decode(line));
                if (!StringUtils.isEmpty(data)) {
                    FileRepoChunkExportData fileRepoChunkExportData = JSONObject.parseObject(data, FileRepoChunkExportData.class);
                    chunkExportDataList.add(fileRepoChunkExportData);
                }
            }
            br.close();
            int pageNum = 100;
            if (!chunkExportDataList.isEmpty()) {
                int total = chunkExportDataList.size();
                logger.info("【知识库导入】。按批次导入知识库文本块文件，共：{}条，每批次导入：{}条", total, pageNum);
                // 文本块分批次导入数据库
                if ( total <= pageNum) {
                    GaiFileRepoDataServiceHelper.importChunkData(chunkExportDataList);
                } else {
                    // 分批次保存
                    int pageCount = total / pageNum;
                    for (int page = 1; page <= pageCount; page++) {
                        int startIndex = (page - 1) * pageNum;
                        int endIndex = (page - 1) * pageNum + pageNum;
                        List<FileRepoChunkExportData> subList = chunkExportDataList.subList(startIndex, endIndex);
                        logger.info("【知识库导入】。按批次导入知识库文本块文件，批次号：{},开始行：{}，结束行：{}", page, startIndex, endIndex);
                        GaiFileRepoDataServiceHelper.importChunkData(subList);
                    }
                    // 保存剩余数据
                    int less = total % pageNum;
                    if (less != 0) {
                        int startIndex = pageCount * pageNum;
                        int endIndex = total;
                        List<FileRepoChunkExportData> subList = chunkExportDataList.subList(startIndex, endIndex);
                        logger.info("【知识库导入】。按批次导入知识库文本块文件，批次号：{},开始行：{}，结束行：{}", pageCount + 1, startIndex, endIndex);
                        GaiFileRepoDataServiceHelper.importChunkData(subList);
                    }
                }
            }
        } catch (Exception e) {
            // Wrapped the same way as the vector import, so importRepoFile reports it as a failure
            // rather than letting it propagate.
            throw new KDBizException("导入知识库文本块文件出现异常，异常信息=" + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    br = null;
                }
            }

        }
    }

    private void importRepoDataFile(String repoFilePath, String attachmentsZipPath) {
        // Called directly on the current thread, not submitted through execute.
        ImportFileRepoTask task = new ImportFileRepoTask(repoFilePath, attachmentsZipPath);
        task.importData();
    }

    private void importRepoConfigFile(String zipDirectory) {
    }
}
