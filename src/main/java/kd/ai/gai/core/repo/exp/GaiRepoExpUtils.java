/*
 * Exports one knowledge repository as a zip that is uploaded to the attachment file service, and
 * returns the upload path. writeRepoZipFile creates a fresh temporary folder and fills it in
 * order: a CSV of repository files, a chunk text file, a vector text file, then filelist.json
 * naming them. It then zips the folder, uploads the zip and deletes the local copies. The chunk
 * and vector files hold one Base64-encoded JSON string per line, fetched in pages of 500. Progress
 * is reported to the callback listener as percentages from 1 to 100, and execute runs such work on
 * a shared pool of two threads.
 */
package kd.ai.gai.core.repo.exp;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.ai.gai.core.repo.helper.GaiFileRepoDataServiceHelper;
import kd.ai.gai.core.trace.util.CommonUtil;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;

import org.apache.commons.io.FileUtils;

public class GaiRepoExpUtils {

    private static Log logger = LogFactory.getLog(GaiRepoExpUtils.class);

    /**
     * Shared by every export started through execute; the pool is fixed at two threads.
     */
    private static final ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("ai-gai-repo-export-threadPool", 2, "gai");

    /**
     * The four REPO_* prefixes start the generated file names and are also the keys in
     * filelist.json.
     */
    private static final String REPOATTACHMENT_FILE_PREFIX = "REPO_ATTACHMENT";

    private static final String REPOFILE_FILE_PREFIX = "REPO_FILE";

    private static final String REPOCHUNK_FILE_PREFIX = "REPO_CHUNK";

    private static final String REPOVECTOR_FILE_PREFIX = "REPO_VECTOR";

    private static final String REPO_FILE_LIST_PREFIX = "filelist";

    /**
     * Page size for the chunk and vector queries; start numbers move forward by this amount.
     */
    private static final Long DEFAULT_QUERY_PAGE_SIZE = 500L;

    /**
     * Runs the task on the shared pool with a request context made for pool threads, so the task
     * has a request context to work in.
     */
    public static void execute(Runnable runnable) {

        threadPool.execute(runnable, RequestContextCreator.createForThreadPool());

    }

    /**
     * 导出知识库文件
     */
    public static String writeRepoZipFile(Long repoId, String repoNumber, RepoExpCallbackListener callbackListener) {
        // Declared outside the try so that finally can delete the folder and the upload path can
        // be returned after it.
        String zipFilePath = null;
        String zipDirectory = null;
        try {
            // 导出目录
            zipDirectory = getZipTmpFileDirectory(repoNumber);
            // 导出知识库配置
            logger.info("【知识库导出- RepoId:{},Number:{}】。开始导出知识库配置文件", repoId, repoNumber);
            // The configuration step only reports start and finish progress; it writes no file.
            callbackListener.updateStatus(ExpStatusEnum.START_EXPORT_REPO_CONFIG, 1);
            callbackListener.updateStatus(ExpStatusEnum.FINISH_EXPORT_REPO_CONFIG, 10);
            logger.info("【知识库导出- RepoId:{},Number:{}】。完成导出知识库配置文件", repoId, repoNumber);
            // 导出知识库数据文件（repoFileName:数据文件名，repoAttachmentFileName：数据文件类型为附件）
            logger.info("【知识库导出- RepoId:{},Number:{}】。开始导出知识库数据文件", repoId, repoNumber);
            callbackListener.updateStatus(ExpStatusEnum.START_EXPORT_REPO_FILE, 10);
            long start = System.currentTimeMillis();
            // The result carries both the CSV path and a separate attachment file path, and both
            // are recorded in the file list.
            ExportFileRepoTask.ExportResult exportResult = writeRepoFile(zipDirectory, repoId, repoNumber);
            String repoFileName = exportResult.getRepoFilePath();
            String repoAttachmentFileName = exportResult.getAttachmentFilePath();
            long finishRepoDataTime = System.currentTimeMillis();
            logger.info("【知识库导出- RepoId:{},Number:{}】。完成导出知识库数据文件，共耗时 {} 毫秒"
                    , repoId, repoNumber, finishRepoDataTime - start);
            callbackListener.updateStatus(ExpStatusEnum.FINISH_EXPORT_REPO_FILE, 40);
            // 导出知识库文本块数据
            logger.info("【知识库导出- RepoId:{},Number:{}】。开始导出知识库文本块文件", repoId, repoNumber);
            callbackListener.updateStatus(ExpStatusEnum.START_EXPORT_REPO_CHUNK_FILE, 40);
            String repoChunkFileName = writeRepoChunkFile(zipDirectory, repoId, repoNumber);
            long finishRepoChunkTime = System.currentTimeMillis();
            logger.info("【知识库导出- RepoId:{},Number:{}】。完成导出知识库文本块文件，共耗时 {} 毫秒"
                    , repoId, repoNumber, finishRepoChunkTime - finishRepoDataTime);
            callbackListener.updateStatus(ExpStatusEnum.FINISH_EXPORT_REPO_CHUNK_FILE, 60);
            // 导出知识库向量数据
            logger.info("【知识库导出- RepoId:{},Number:{}】。开始导出知识库向量文件", repoId, repoNumber);
            callbackListener.updateStatus(ExpStatusEnum.START_EXPORT_REPO_VECTOR_FILE, 60);
            String repoVectorFileName = writeRepoVectorFile(zipDirectory, repoId, repoNumber);
            long finishRepoVectorTime = System.currentTimeMillis();
            logger.info("【知识库导出- RepoId:{},Number:{}】。完成导出知识库向量文件，共耗时 {} 毫秒"
                    , repoId, repoNumber, finishRepoVectorTime - finishRepoChunkTime);
            callbackListener.updateStatus(ExpStatusEnum.FINISH_EXPORT_REPO_VECTOR_FILE, 85);
            // 把导出的文件打包成一个zip文件
            logger.info("【知识库导出- RepoId:{},Number:{}】。开始打包知识库zip文件", repoId, repoNumber);
            // 写入文件列表
            writeFileList(zipDirectory, repoFileName, repoAttachmentFileName, repoChunkFileName, repoVectorFileName);

            // The file list is written before zipping so that it ends up inside the archive.
            callbackListener.updateStatus(ExpStatusEnum.START_EXPORT_REPO_FILE_PACKAGE, 89);
            zipFilePath = genZipFile(zipDirectory, repoNumber);
            callbackListener.updateStatus(ExpStatusEnum.FINISH_EXPORT_REPO_FILE_PACKAGE, 100);

            long finishPackageTime = System.currentTimeMillis();
            logger.info("【知识库导出- RepoId:{},Number:{}】。完成导打包知识库zip文件，共耗时 {} 毫秒"
                    , repoId, repoNumber, finishPackageTime - finishRepoVectorTime);
        } catch (Exception e) {
            // Any failure is logged with its full stack trace and rethrown as KDBizException
            // carrying only the message.
            logger.error("导出知识库异常,异常信息={}", CommonUtil.getStackTrace(e));
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs on success and on failure; the folder is null only if creating it threw. The
            // zip itself is already removed inside genZipFile.
            if (zipDirectory != null) {
                FileUtils.deleteQuietly(new File(zipDirectory));
            }
        }
        return zipFilePath;
    }

    /**
     * zip文件
     */
    private static String genZipFile(String zipDirectory, String repoNumber)
            throws ZipException, FileNotFoundException {

        // The zip is built in the system temp folder and named after the export folder's last
        // segment, e.g. "<millis>.zip".
        File zipFile = zipFromAppDir(new File(zipDirectory));
        InputStream is = null;
        String zipFilePath = null;
        try {
            is = new FileInputStream(zipFile);

            //上传文件到附件文件服务
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // Produces "<repoNumber>_<yyyyMMddHHmmss>.zip", so exports of one repository made in
            // different seconds get different names.
            String zipFileName = genFileName(repoNumber, ".zip");
            // 获取上传路径
            String zipFileUploadPath = genFilePath(repoNumber, zipFileName);
            // The method returns whatever path the file service gives back for the upload.
            zipFilePath = fs.upload(new FileItem(zipFileName, zipFileUploadPath, is));

        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        } finally {
            // 关闭流
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
            // The local zip is deleted whether or not the upload succeeded.
            FileUtils.deleteQuietly(zipFile);
        }
        // 返回上传附件路径
        return zipFilePath;
    }


    /**
     * 写入文件列表
     */
    private static String writeFileList(String zipDirectory, String repoFileName, String repoAttachmentFileName, String repoChunkFileName, String repoVectorFileName)
            throws IOException {
        String fileName = String.format("%s.json", REPO_FILE_LIST_PREFIX);
        JSONObject data = new JSONObject();
        // Each value is the name or path returned by the step that wrote that file, keyed by its
        // prefix.
        data.put(REPOCHUNK_FILE_PREFIX, repoChunkFileName);
        data.put(REPOVECTOR_FILE_PREFIX, repoVectorFileName);
        data.put(REPOFILE_FILE_PREFIX, repoFileName);
        data.put(REPOATTACHMENT_FILE_PREFIX, repoAttachmentFileName);

        InputStream is = new ByteArrayInputStream(JSONObject.toJSONString(data).getBytes(StandardCharsets.UTF_8));
        // The folder path already ends with a separator, so the file name is simply appended.
        File destFile = FileUtils.getFile(String.format("%s%s", zipDirectory, fileName));
        if (!destFile.exists()) {
            FileUtils.touch(destFile);
        }
        // Replaces the content of the touched file with the UTF-8 JSON.
        FileUtils.copyInputStreamToFile(is, destFile);

        return destFile.getAbsolutePath();
    }

    /**
     * 文件导出知识库数据文件，csv
     */
    private static ExportFileRepoTask.ExportResult writeRepoFile(String zipDirectory, Long repoId, String repoNumber) {
        // Produces "REPO_FILE_<yyyyMMddHHmmss>.csv"; the task writes it into the export folder.
        String fileName = genFileName(REPOFILE_FILE_PREFIX, ".csv");
        // The repository id is passed as the only primary key to export.
        List<Object> pkIds = new ArrayList<>();
        pkIds.add(repoId);
        ExportFileRepoTask task = new ExportFileRepoTask(fileName, zipDirectory, pkIds);
        return task.export();
    }


    /**
     * 文件导出知识库文本块数据文件，按行追加base64编码的json串
     */
    private static String writeRepoChunkFile(String zipDirectory, Long repoId, String repoNumber) throws IOException {
        String fileName = genFileName(REPOCHUNK_FILE_PREFIX, ".txt");
        FileWriter fileWriter = null;
        try {
            File file = FileUtils.getFile(String.format("%s%s", zipDirectory, fileName));
            if (!file.exists()) {
                FileUtils.touch(file);
            }
            // Opened in append mode on the newly touched file, so every page is added after the
            // previous one.
            fileWriter = new FileWriter(file, true);
            // 分页查询，每页固定查询条数
            Long pageSize = DEFAULT_QUERY_PAGE_SIZE;
            // Start numbers are 1-based.
            Long startNumber = 1L;
            Long page = 1L;
            logger.info("【知识库导出】。查询知识库文本块文件，开始：{}，查询条数：{}", startNumber, pageSize);
            // The first page also returns the total count, which decides how many more pages are
            // fetched.
            QueryDataResult<List<FileRepoChunkExportData>> result = queryRepoChunkData(repoId, pageSize, 1L);
            Long totalNum = result.getTotalNum();
            logger.info("【知识库导出】。开查询知识库文本块文件，共查询条数：{}", totalNum);
            List<FileRepoChunkExportData> listData = result.getData();
            writeFileRepoChunkExportDataList(fileWriter, listData);
            // Example with 1200 rows: the first query reads 1–500, then the loop queries at 501
            // and 1001, and readTotal goes 1000 then 1500 and stops. With 500 rows or fewer, only
            // the first query runs.
            if (totalNum > pageSize) {
                Long readTotal = pageSize;
                while (readTotal < totalNum) {
                    page++;
                    // Page 2 starts at 501 and page 3 at 1001.
                    startNumber = pageSize * (page - 1) + 1L;
                    logger.info("【知识库导出】。写入知识库文本块文件，第：{}页，开始：{}，条数：{}", page, startNumber, pageSize);
                    QueryDataResult<List<FileRepoChunkExportData>> streamResult = queryRepoChunkData(repoId, pageSize, startNumber);
                    readTotal += pageSize;
                    List<FileRepoChunkExportData> streamData = streamResult.getData();
                    writeFileRepoChunkExportDataList(fileWriter, streamData);
                }
            }
            // Closing here surfaces write errors inside the try; the second close in finally does
            // nothing on a closed writer.
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            // Any failure, including I/O errors, is wrapped with a prefixed message.
            throw new KDBizException("导出知识库文本块文件出现异常,异常信息=" + e.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
        return fileName;
    }


    /**
     * 获取对应文本块数据列表写入文件,对象base64再writer
     */
    private static void writeFileRepoChunkExportDataList(FileWriter fileWriter, List<FileRepoChunkExportData> listData) throws IOException {
        // One record per line: JSON, then UTF-8 bytes, then standard Base64. The encoded text has
        // no line breaks, so "\n" safely separates records. An empty list writes nothing.
        for (FileRepoChunkExportData data : listData) {
            fileWriter.write(Base64.getEncoder().encodeToString(JSONObject.toJSONString(data).getBytes(StandardCharsets.UTF_8)) + "\n");
        }
    }

    /**
     * 文件导出知识库向量数据文件，按行追加base64编码的json串
     */
    private static String writeRepoVectorFile(String zipDirectory, Long repoId, String repoNumber) throws IOException {
        String fileName = genFileName(REPOVECTOR_FILE_PREFIX, ".txt");
        FileWriter fileWriter = null;
        try {
            File file = FileUtils.getFile(String.format("%s%s", zipDirectory, fileName));
            if (!file.exists()) {
                FileUtils.touch(file);
            }
            // Opens by path string the same file that was just touched.
            fileWriter = new FileWriter(String.format("%s%s", zipDirectory, fileName), true);
            // 分页查询，每页固定查询条数
            long pageSize = DEFAULT_QUERY_PAGE_SIZE;
            // 查询起始条数
            long startNumber = 1;
            logger.info("【知识库导出】,查询向量数据,开始：{}，查询条数：{}", startNumber, pageSize);
            // Paging goes on until a page returns no chunk ids; the total the page carries is not read.
            QueryDataResult<FileRepoVectorExportData> result = queryRepoVectorData(repoId, pageSize, startNumber);
            FileRepoVectorExportData fileRepoVectorExportData = result.getData();
            // With no data or no chunk id list, the empty file's name is still returned and
            // listed. finally still closes the writer.
            if (fileRepoVectorExportData == null) {
                return fileName;
            }
            List<Long> chunks = fileRepoVectorExportData.getChunkIds();
            if (chunks == null) {
                return fileName;
            }
            int firstCount = chunks.size();
            logger.info("【知识库导出】,第一次查询向量数据条数：{}条", firstCount);

            // A page is written only when it has chunk ids. Each page becomes a single line
            // holding the whole page object, not one line per chunk.
            if (firstCount != 0) {
                writeFileRepoVectorExportData(fileWriter, fileRepoVectorExportData);
            }

            // 存在数据再次分页查询
            if (!(fileRepoVectorExportData.getChunkIds().size() == 0)) {
                // Start numbers go 1, 501, 1001 and so on. Example: pages with 500, 500, 200 and 0
                // ids cause queries at 1, 501, 1001 and 1501. A short page does not end the loop;
                // only an empty one does.
                int count = 0;
                do {
                    startNumber += pageSize;
                    logger.info("【知识库导出】,查询向量数据,开始：{}，查询条数：{}", startNumber, pageSize);
                    QueryDataResult<FileRepoVectorExportData> streamResult = queryRepoVectorData(repoId, pageSize, startNumber);
                    logger.info("【知识库导出】,查询向量数据,共查询条数：{}", count);
                    count = 0;
                    if (streamResult.getData().getChunkIds() != null && !streamResult.getData().getChunkIds().isEmpty()) {
                        count = streamResult.getData().getChunkIds().size();
                        FileRepoVectorExportData streamData = streamResult.getData();
                        writeFileRepoVectorExportData(fileWriter, streamData);
                    }
                } while (count != 0);
            }
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            // Logged with the full stack trace before it is rethrown, unlike the chunk export.
            logger.error("导出知识库向量出现异常,异常信息={}", CommonUtil.getStackTrace(e));
            throw new KDBizException("导出知识库向量出现异常,异常信息=" + e.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
        return fileName;
    }


    /**
     * 写入知识库向量json文件
     */
    private static void writeFileRepoVectorExportData(FileWriter fileWriter, FileRepoVectorExportData fileRepoVectorExportData) throws IOException {
        // Same line encoding as the chunk file: JSON, then UTF-8, then Base64, ending with a
        // newline.
        String base = Base64.getEncoder().encodeToString(JSONObject.toJSONString(fileRepoVectorExportData).getBytes(StandardCharsets.UTF_8));
        fileWriter.write(base + "\n");
    }


    /**
     * 根据文件类型生成文件名称
     */
    private static String genFileName(String prefix, String fileType) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and two
        // exports can run at once. The resolution is one second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = prefix + "_" + sdf.format(new Date()) + fileType;
        return fileName;
    }


    /**
     * 生成文件上传路径
     */
    private static String genFilePath(String repoNumber, String fileName) {
        // For example, repository "KB01" gives "/repo/KB01/KB01_<timestamp>.zip".
        String pathName = "/repo/" + repoNumber + "/" + fileName;
        return pathName;
    }

    private static File zipFromAppDir(File originDir) throws ZipException {
        // Reads java.io.tmpdir through a privileged action.
        File tmpdir = new File(AccessController.doPrivileged(new GetPropertyAction("java.io.tmpdir")));
        String dirName = originDir.getName();
        String tmpZipPath = tmpdir.getAbsolutePath() + File.separator + dirName + ".zip";
        ZipFile zFile = new ZipFile(tmpZipPath);
        // Entry names inside the archive are encoded as GBK.
        zFile.setCharset(Charset.forName("GBK"));
        ZipParameters zipParameters = new ZipParameters();
        // Files are placed at the archive root rather than under the timestamp folder.
        zipParameters.setIncludeRootFolder(false);
        zFile.addFolder(originDir, zipParameters);
        // Returns the finished zip file on disk; genZipFile deletes it after upload.
        return zFile.getFile();
    }

    /**
     * 获取文件临时目录
     */
    private static String getZipTmpFileDirectory(String repoNumber) throws IOException {
        File tmpdir = new File(AccessController.doPrivileged(new GetPropertyAction("java.io.tmpdir")));
        // The path is "<tmpdir>/<repoNumber>/<millis>/" and ends with a separator, which callers
        // rely on when appending file names. The millisecond value keeps separate exports of one
        // repository apart.
        String directory = tmpdir.getAbsolutePath() + File.separator + repoNumber + File.separator + System.currentTimeMillis() + File.separator;
        File dic = FileUtils.getFile(directory);
        if (!dic.exists()) {
            // Also creates the repoNumber parent folder. Only the timestamp folder is deleted
            // afterwards.
            Files.createDirectories(dic.toPath());
        }
        return directory;
    }


    /**
     * 查询知识库文本块数据
     */

    private static QueryDataResult<List<FileRepoChunkExportData>> queryRepoChunkData(Long repoId, Long pageSize, Long startNum) {
        // The constructor takes start number before page size, the reverse of this method's
        // parameter order.
        FileRepoExportChunkDataParam exportDataParam = new FileRepoExportChunkDataParam(repoId, startNum, pageSize);
        // 查询知识库数据
        return GaiFileRepoDataServiceHelper.queryExportChunkData(exportDataParam);
    }

    /**
     * 查询知识库向量数据
     *
     * @param repoId    知识库id
     * @param pageSize  页大小
     * @param startNum  起始条数
     */
    private static QueryDataResult<FileRepoVectorExportData> queryRepoVectorData(Long repoId, Long pageSize, Long startNum) {
        // Same argument order as the chunk query: repository id, start number, then page size.
        FileRepoExportVectorDataParam exportDataParam = new FileRepoExportVectorDataParam(repoId, startNum, pageSize);
        // 查询知识库数据
        return GaiFileRepoDataServiceHelper.queryExportVectorData(exportDataParam);
    }

}
