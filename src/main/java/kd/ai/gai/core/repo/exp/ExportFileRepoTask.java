/*
 * Exports selected knowledge repos to a CSV-style text file and their document attachments to a
 * zip, both in a target directory. exportData writes repo rows joined with their doc_manage
 * entries and records each entry's stored path and name in two maps. exportAttachments then turns
 * those maps into one batch download request. The returned ExportResult holds only the names of
 * what was written, and a failed step is logged and leaves its name null.
 */
package kd.ai.gai.core.repo.exp;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.text.StringEscapeUtils;

public class ExportFileRepoTask {
    private static final Log logger = LogFactory.getLog(ExportFileRepoTask.class);

    private static final String REPOFILE_FILE_PREFIX = "REPO_FILE";

    private String targetFileName;

    // 目标文件导出目录
    private String targetDirectory;

    // 导出知识库id集合
    private List<Object> pkIds;

    // 导出信息
    private ExportResult result;

    /**
     * Both maps are keyed by doc_manage entry id and filled together in exportData, so they always
     * hold the same keys; a later row with the same entry id overwrites the earlier one.
     */
    private Map<Long, String> mapAttachmentsPath = new LinkedHashMap<>();

    private Map<Long, String> mapAttachmentsFileName = new HashMap<>();

    /**
     * targetDirectory is joined to file names by plain concatenation, so it must end with a path
     * separator; pkIds are the repo ids matched by an id-in filter.
     */
    public ExportFileRepoTask(String targetFileName,String targetDirectory, List<Object> pkIds) {
        this.targetFileName = targetFileName;
        this.targetDirectory = targetDirectory;
        this.pkIds = pkIds;
    }

    /**
     * exportData must run first, because exportAttachments only sees the entries that exportData
     * put into the maps.
     */
    public ExportResult export() {
        result = new ExportResult();
        exportData();
        exportAttachments();
        return result;
    }

    private void exportAttachments() {
        if(mapAttachmentsPath.isEmpty()){
            return;
        }

        try {
            // 知识库附件目录
            FileService fs = FileServiceFactory.getAttachmentFileService();

            // 附件下载至本地压缩文件
            BatchDownloadRequest.Dir attaDir = new BatchDownloadRequest.Dir("attachments");

            // Sized from the path map but filled while walking the name map, which works because
            // both maps share their keys; files appear in the name map's HashMap order.
            BatchDownloadRequest.File[] attaFiles = new BatchDownloadRequest.File[mapAttachmentsPath.size()];
            int i = 0;
            for (Map.Entry<Long,String> entry : mapAttachmentsFileName.entrySet()) {
                Long entryPkId = entry.getKey();
                String fileName = entry.getValue();
                // Prefixing the entry id keeps names unique inside the zip, so entry 42 named
                // report.pdf becomes 42_report.pdf.
                fileName = String.format("%s_%s", entryPkId, fileName);

                String filePath = mapAttachmentsPath.get(entryPkId);

                BatchDownloadRequest.File file = new BatchDownloadRequest.File(fileName, filePath);
                attaFiles[i] = file;
                i++;
            }
            attaDir.setFiles(attaFiles);

            // 创建附件压缩请求
            String attaZipKey = "repo_info_entry_attachments";
            BatchDownloadRequest downloadRequest = new BatchDownloadRequest(attaZipKey);
            downloadRequest.setDirs(new BatchDownloadRequest.Dir[]{attaDir});

            String attaZipFilePath = String.format("%s%s.zip", targetDirectory, attaZipKey);
            try (OutputStream out = Files.newOutputStream(Paths.get(attaZipFilePath))) {
                // 批量下载
                fs.batchDownload(downloadRequest, out, null);
                result.setAttachmentFilePath(attaZipKey + ".zip");
            } catch (Exception ex) {
                logger.error("导出文档知识库的附件失败。", ex);
            }
        } catch (Exception ex) {
            logger.error("导出文档知识库的附件失败。", ex);
        }

    }

    private void exportData() {
        final StringBuilder sbFields = new StringBuilder();
        // The first append ends with a comma so the two parts join into one list of 34 names: 20
        // repo columns, then 14 doc_manage entry columns. The same string serves as the query
        // selector and as the CSV header.
        sbFields.append("id,number,name,status,enable,desc,metric_type,index_method,string_total_num,file_total,type,repo_source,chunk_strategy,isfulltext,chunk_maxlength,identifiertype,combo_presetidentifier,text_customidentifier,checkbox_replacesymbol,checkbox_deleteurl,");
        sbFields.append("doc_manage.id,doc_manage.file_name,doc_manage.file_status,doc_manage.hit_num,doc_manage.file_path,doc_manage.file_size,doc_manage.file_type,doc_manage.create_date,doc_manage.string_num,doc_manage.url,doc_manage.file_source,doc_manage.title,doc_manage.progress,doc_manage.log");


        String filePath = String.format("%s%s", targetDirectory, targetFileName);



        // 写入单据数据部分
        DynamicObjectCollection allDatas = QueryServiceHelper.query("gai_repo_info", sbFields.toString(), new QFilter[]{new QFilter("id", "in", pkIds)});
        // With no matching repos no file is written and the maps stay empty, so export returns a
        // result with both names null.
        if (allDatas.isEmpty()) {
            return;
        }

        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(filePath))) {
            String[] fields = sbFields.toString().split(",");

            // 写入字段信息
            long prePkId = 0;
            bufferedWriter.write(sbFields.toString());
            bufferedWriter.newLine();
            for (int i = 0; i < allDatas.size(); i++) {
                DynamicObject row = (DynamicObject) allDatas.get(i);
                long id = row.getLong("id");

                // A second line records the Java class name of each value in the first row, with
                // an empty cell for null, so the types come from that one row only.
                if (i == 0) {
                    // 类型
                    for (String field : fields) {
                        Object value = row.get(field);
                        bufferedWriter.write(value == null ? "" : value.getClass().getName());
                        bufferedWriter.write(",");
                    }
                    bufferedWriter.newLine();
                }

                for (String field : fields) {
                    // 主表数据在同一个id只记录一次
                    if (id != prePkId || field.startsWith("doc_manage")) {
                        // Non-date values go through escapeCsv, which wraps a value holding a
                        // comma, quote or line break in quotes, so a,b becomes "a,b".
                        Object value = row.get(field);
                        // 日期写为毫秒数，导入时与时区无关
                        bufferedWriter.write(value == null ? "" : value instanceof Date
                                ? String.valueOf(((Date) value).getTime())
                                : StringEscapeUtils.escapeCsv(value.toString()));
                    }

                    bufferedWriter.write(",");
                }

                // 单据体附件信息
                long entryId = row.getLong("doc_manage.id");
                String attrFilePath = row.getString("doc_manage.file_path");
                String attrFileName = row.getString("doc_manage.file_name");
                mapAttachmentsPath.put(entryId, attrFilePath);
                mapAttachmentsFileName.put(entryId, attrFileName);

                prePkId = id;
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            // Set only once every row has been written without error.
            result.setRepoFilePath(targetFileName);

        }
        catch (Exception ex) {
            // Any error while writing is logged and swallowed, leaving repoFilePath null while the
            // maps may already hold entries from rows handled before the failure.
            logger.error("写入文件时发生异常", ex);
        }
    }


    /**
     * Holds file names relative to targetDirectory, not full paths; a null field means that part
     * was not produced.
     */
    public static class ExportResult {
        private String repoFilePath;
        private String attachmentFilePath;

        public String getRepoFilePath() {
            return repoFilePath;
        }

        public void setRepoFilePath(String repoFilePath) {
            this.repoFilePath = repoFilePath;
        }

        public String getAttachmentFilePath() {
            return attachmentFilePath;
        }

        public void setAttachmentFilePath(String attachmentFilePath) {
            this.attachmentFilePath = attachmentFilePath;
        }
    }

}
