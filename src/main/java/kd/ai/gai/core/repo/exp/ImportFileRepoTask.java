/*
 * Restores records of the gai_repo_info knowledge base from a CSV export, then uploads entry
 * attachments from a zip archive and points the doc_manage entries at the new files. importData
 * runs the CSV phase first and saves bills in batches. It then runs the attachment phase, which
 * unpacks the archive and uploads files in groups of 20. The header records of the CSV fill
 * mapColType, which createDynamicObject and addEntryRowData use to map each value position to a
 * field and Java type. Each phase catches and logs its own exceptions, so one failure does not
 * stop the other phase.
 */
package kd.ai.gai.core.repo.exp;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.zip.ZipFile;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.text.StringEscapeUtils;

/*
  导入任务
 */
public class ImportFileRepoTask{
    private static final Log logger = LogFactory.getLog(ImportFileRepoTask.class);
    //知识库数据文件路径（CSV）
    private String repoFilePath;
    //附件压缩包的路径
    private String attachmentsZipPath;
    //csv文件列名与值类型（类名）映射
    Map<String,String> mapColType = new LinkedHashMap<>();

    /**
     * The paths are only stored here, and nothing is read until importData runs.
     */
    public ImportFileRepoTask(String repoFilePath,String attachmentsZipPath){
        this.attachmentsZipPath = attachmentsZipPath;
        this.repoFilePath = repoFilePath;
    }

    /**
     * Bills go first because batchImportAttachments finds its targets by querying doc_manage.id,
     * so only entries that are already saved can receive a file.
     */
    public void importData(){
        logger.info("文档知识库【gai_repo_info】开始引入。");
        //数据导入
        importBillData();
        logger.info("文档知识库【gai_repo_info】引入完成。");
        //附件导入
        logger.info("文档知识库【gai_repo_info】的分录附件 开始引入。");
        importAttachments();
        logger.info("文档知识库【gai_repo_info】的分录附件 引入完成。");
    }

    private void importAttachments(){
        try {
            File zipFile = new File(attachmentsZipPath);
            // The archive is extracted beside itself, and the files are then expected in an
            // attachments folder there.
            File parentFile = zipFile.getParentFile();
            //解压压缩包
            ZipFile attachZipFile = new ZipFile(attachmentsZipPath);
            attachZipFile.extractAll(parentFile.getPath());
            //attachments文件夹
            File attaDirectory = new File(parentFile, "attachments");
            File[] attachFiles = attaDirectory.listFiles();
            // listFiles returns null when that folder does not exist after extraction, so nothing
            // is uploaded.
            if(attachFiles == null) return;
            //一批20个文件
            Map<Long,Path> mapUploadFiles = new LinkedHashMap<>(20);
            logger.info("待引入总附件数"+attachFiles.length);
            for (int i = 0; i < attachFiles.length; i++) {
                File attachmentFile = attachFiles[i];
                // A file name must start with the entry PK and an underscore, e.g. "1234_x.pdf"
                // gives entry 1234. A name without an underscore makes substring throw, and the
                // outer catch then logs the error and skips every remaining file.
                int splitIndex = attachmentFile.getName().indexOf("_");
                long entryPkId = Long.parseLong(attachmentFile.getName().substring(0,splitIndex));
                // Two files with the same PK prefix in one batch share a map key, so the later
                // file replaces the earlier one.
                mapUploadFiles.put(entryPkId, attachmentFile.toPath());
                // A batch is flushed after the 20th, 40th and later files (i = 19, 39, ...), and
                // any remainder is flushed after the loop.
                if((i+1)%20==0){
                    batchImportAttachments(mapUploadFiles);
                    mapUploadFiles = new LinkedHashMap<>(20);
                }
            }
            if(!mapUploadFiles.isEmpty()){
                batchImportAttachments(mapUploadFiles);
            }
        }catch (Exception ex){
            logger.error("引入知识库的文档附件失败",ex);
        }
    }

    /**
     * The query returns one row per matching entry, together with its parent bill ID. A file whose
     * entry PK matches no row gets no FileItem and is not uploaded.
     */
    private void batchImportAttachments(Map<Long,Path> mapEntryFiles) throws IOException {
        List<Long> allEntryPkIds = new ArrayList<>(mapEntryFiles.keySet());
        // 查询需要更新的文档知识库
        DynamicObjectCollection dRepoPkObjs = QueryServiceHelper.query("gai_repo_info",
                "id,doc_manage.id,doc_manage.file_name,doc_manage.file_path,doc_manage.log",
                new QFilter[]{new QFilter("doc_manage.id","in",allEntryPkIds)},
                "id desc"
        );
        // 缓存需要更新的文档知识库ID与文档知识库分录ID的关联关系
        Map<Long,Long> mapEntryPkId = new HashMap<>();
        // 需要更新的文档知识库ID
        List<Object> repoPkIds = new ArrayList<>();
        // 以前的附件信息如果已被导入成功则需要删除掉
        Map<Long,String> mapDeleteFiles = new HashMap<>();
        // 要上传的附件信息
        Map<Long,FileItem> mapUploadFileItem = new LinkedHashMap<>();
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        try{
            for (DynamicObject dObjRepo : dRepoPkObjs) {
                // 知识库分录PKID
                long entryPkId = dObjRepo.getLong("doc_manage.id");
                //知识库PKID
                long repoPkId = dObjRepo.getLong("id");
                // 旧的附件路径及文件名
                String fileName = dObjRepo.getString("doc_manage.file_name");
                String filePath = dObjRepo.getString("doc_manage.file_path");
                // 生成随机的存储路径
                String uuid = UUID.randomUUID().toString().replace("-", "");
                // 旧的附件已通过的需要删除
                if(dObjRepo.getString("doc_manage.log").equals("import success")){
                    mapDeleteFiles.put(entryPkId,filePath);
                }
                repoPkIds.add(repoPkId);
                mapEntryPkId.put(entryPkId,repoPkId);
                // A fresh UUID folder per upload keeps the new path distinct from the old path
                // that is deleted later.
                String path = FileNameUtils.getAttachmentFileName(tenantId,
                        accountId,
                        "gai",
                        "gai_repo_info",
                        entryPkId,
                        uuid+"/"+fileName);
                // The stream opened here stays open until the finally block closes every collected
                // FileItem, including when upload or save throws.
                FileItem fileItem = new FileItem(fileName, path, Files.newInputStream(mapEntryFiles.get(entryPkId)));
                mapUploadFileItem.put(entryPkId,fileItem);
            }
            if(mapUploadFileItem.isEmpty()){
                logger.info("文档知识库【gai_repo_info】附件批次上传：没有附件需要导入。");
                return;
            }
            //要引入文件的分录ID
            List<Long> entryPkIds = new ArrayList<>(mapUploadFileItem.keySet());
            //要引入的附件列表
            List<FileItem> uploadFileItems = new ArrayList<>(mapUploadFileItem.values());
            logger.info(String.format("文档知识库【gai_repo_info】附件批次上传：共%s个附件。\n文件列表信息：\n%s",
                    uploadFileItems.size(),
                    JSON.toJSONString(uploadFileItems)));
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The returned paths are paired with entryPkIds by position below, so this relies on
            // upload returning paths in the order of the items passed in.
            List<String> uploadPathList = fileService.upload(uploadFileItems.toArray(new FileItem[0]));
            logger.info("附件上传成功");
            // 加载所有知识库信息
            Map<Object, DynamicObject> repoDatas = BusinessDataServiceHelper.loadFromCache(repoPkIds.toArray(),"gai_repo_info");
            for (int i = 0; i < entryPkIds.size(); i++) {
                // 当前分录PKID
                long entryPkId = entryPkIds.get(i);
                // 新的附件存储路径
                String path = uploadPathList.get(i);
                // 获取当前待更新的知识库
                DynamicObject repo = repoDatas.get(mapEntryPkId.get(entryPkId));
                //获取分录数据集合
                DynamicObjectCollection entryRows = repo.getDynamicObjectCollection("doc_manage");
                // Only the row whose PK equals the entry PK is changed, and the other rows stay as
                // loaded.
                for (DynamicObject row : entryRows) {
                    if(row.getPkValue().equals(entryPkId)){
                        // 更新附件存储路径
                        row.set("file_path",path);
                        // 标记为已成功导入
                        row.set("log","import success");
                        break;
                    }
                }
            }
            logger.info(String.format("共需%s个知识库的分录附件信息",repoDatas.size()));
            logger.info(String.format("需更新的知识库ID列表：%s",JSON.toJSONString(repoDatas.keySet())));
            // 保存更新知识库
            SaveServiceHelper.save(repoDatas.values().toArray(new DynamicObject[0]));
            logger.info("更新知识库分录的附件信息成功。");
            // 删除已成功导入过的旧附件
            try {
                // Deletion runs only after the save. Its own catch keeps a failed delete from
                // propagating, so the paths already saved stay in place.
                logger.info(String.format("文档知识库【gai_repo_info】附件批次上传：共%s个附件，已被导入成功过，删除附件。", mapDeleteFiles.size()));
                logger.info(String.format("已被导入成功过的分录ID：%s", JSON.toJSONString(mapDeleteFiles)));
                for (String oldPath : mapDeleteFiles.values()) {
                    fileService.delete(oldPath);
                }
            } catch (Exception ex) {
                logger.error("删除旧的附件时发生异常。", ex);
            }

        }finally {
            //关闭文件流
            if(!mapUploadFileItem.isEmpty()){
                for (Map.Entry<Long,FileItem> entry : mapUploadFileItem.entrySet()) {
                    entry.getValue().close();
                }
            }
        }


    }

    //导入知识库信息
    private void importBillData(){
        // The CSV layout is: the first record holds the column names, the second the Java class
        // name of each column, and later records the data. A data record with a non-empty first
        // column starts or reloads a bill. A record with an empty first column adds another entry
        // to the previous bill.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(repoFilePath))) {
            String line;
            String nextLine;
            int rowIndex = 0;
            String colNames = "";
            //定义分录数据
            List<DynamicObject> importDataRows = new ArrayList<>();
            DynamicObject preBill = null;

            while ((line = bufferedReader.readLine()) != null) {
                //引号未闭合说明值中含换行，记录接续下一行
                while (line.chars().filter(c -> c == '"').count() % 2 != 0 && (nextLine = bufferedReader.readLine()) != null) {
                    line += "\n" + nextLine;
                }
                if(rowIndex==0){
                    //第1行是列名
                    colNames = line;
                }else if(rowIndex==1){
                    //第2行是类型名 解析文件列缓存
                    String[] arrColNames = colNames.split(",");
                    String[] arrColTypes = splitCsvLine(line);
                    //建立映射关系
                    for (int i = 0; i < arrColNames.length; i++) {
                        mapColType.put(arrColNames[i],arrColTypes[i]);
                    }
                }else{
                    //从第三行读取数据
                    String[] colValues = splitCsvLine(line);
                    if(StringUtils.isNotEmpty(colValues[0])){
                        // 如果第1列为PKID则重新赋值，否则为分录
                        DynamicObject rowData = createDynamicObject("gai_repo_info",colValues);
                        addEntryRowData(rowData,colValues);
                        importDataRows.add(rowData);
                        preBill = rowData;
                    }else if(preBill!=null){
                        addEntryRowData(preBill,colValues);
                        // After a flush, preBill is missing from the new list, so a continuation
                        // record adds it again and the bill is saved again with its extra entry.
                        // The contains check stops it from being listed twice within one batch.
                        if(!importDataRows.contains(preBill)){
                            importDataRows.add(preBill);
                        }
                    }
                }
                rowIndex++;
                // rowIndex counts both header records. The first save happens when rowIndex
                // reaches 99, after 97 data records, and later saves come every 100 records. The
                // logged count is bills, not records.
                if((rowIndex+1)%100==0){
                    SaveServiceHelper.save(importDataRows.toArray(new DynamicObject[0]));
                    logger.info(String.format("文档知识库【gai_repo_info】成功引入%s数据",importDataRows.size()));
                    //开始新的批次
                    importDataRows = new ArrayList<>();
                }
            }
            if (!importDataRows.isEmpty()){
                //导入剩余数据
                SaveServiceHelper.save(importDataRows.toArray(new DynamicObject[0]));
                logger.info(String.format("文档知识库【gai_repo_info】成功引入%s数据",importDataRows.size()));
            }
        }catch (Exception ex){
            logger.error("写入文件时发生异常",ex);
        }
    }

    //按引号外的逗号拆分一行CSV，并还原引号内的值
    private static String[] splitCsvLine(String line){
        // For example, `5,"x,y",""""` splits into 5, x,y and a single quote after unescapeCsv.
        // Doubled quotes inside a quoted value toggle the flag twice, so its state is kept.
        // Treating i == length as a separator emits the last field, so an empty line yields one
        // empty value.
        List<String> values = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= line.length(); i++) {
            if(i == line.length() || (line.charAt(i) == ',' && !quoted)){
                values.add(StringEscapeUtils.unescapeCsv(line.substring(start, i)));
                start = i + 1;
            }else if(line.charAt(i) == '"'){
                quoted = !quoted;
            }
        }
        return values.toArray(new String[0]);
    }

    //添加分录数据
    private void addEntryRowData(DynamicObject preBill ,
                                 String[] colValues){
        // mapColType iterates in file column order, so colIndex matches the position in colValues.
        // Only dotted columns are used, named by the text after the first dot, e.g.
        // "doc_manage.file_name" gives file_name. A record with fewer values than columns throws,
        // which ends the CSV phase.
        Map<String,Object> mapEntryFiledValues = new HashMap<>();
        int colIndex = 0;
        for (Map.Entry<String,String> entry : mapColType.entrySet()) {
            String fielName = entry.getKey();
            if(fielName.contains(".")){
                //分录字段列
                String entryFieldName = fielName.split("\\.")[1];
                mapEntryFiledValues.put(entryFieldName, convertValue(colValues[colIndex], entry.getValue()));
            }
            colIndex++;
        }
        // The converted entry id is compared with existing row PKs using equals. A match updates
        // that row, and otherwise a new row is appended.
        Object entryPkId = mapEntryFiledValues.get("id");
        //在单据中找当前分录行
        DynamicObjectCollection entryRows = preBill.getDynamicObjectCollection("doc_manage");
        DynamicObject targetRow = null;
        for (DynamicObject row : entryRows) {
            if(row.getPkValue().equals(entryPkId)){
                targetRow = row;
                break;
            }
        }
        if(targetRow == null){
            // New rows continue the numbering, e.g. two existing rows give seq 3.
            int seq = entryRows.size() + 1;
            //添加新行
            targetRow = entryRows.addNew();
            targetRow.set("seq",seq);
        }
        // Every dotted column, including id, is written onto the row.
        for (Map.Entry<String,Object> fieldValue : mapEntryFiledValues.entrySet()) {
            targetRow.set(fieldValue.getKey(),fieldValue.getValue());
        }
    }

    //创建动态对象
    private DynamicObject createDynamicObject(String entityNumber ,
                                              String[] colValues){
        DynamicObject data;
        //判断是否已存在
        long pkId = Long.parseLong(colValues[0]);
        if(QueryServiceHelper.exists(entityNumber, pkId)){
            data = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
        }else{
            data = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            data.set("useorg", RequestContext.get().getOrgId());
        }
        int colIndex = 0;
        // Header fields are assigned only up to the first dotted column. Any undotted column after
        // it is never set here, so header columns must come before entry columns.
        for (Map.Entry<String,String> entry : mapColType.entrySet()) {
            String fielName = entry.getKey();
            if(fielName.contains(".")){
                break;
            }else{
                data.set(fielName, convertValue(colValues[colIndex], entry.getValue()));
            }
            colIndex++;
        }
        return data;
    }

    /*
      将值转换成应有的类型
     */
    private Object convertValue(String value ,
                                String targetClassName){
        // Timestamp types and java.util.Date go through convertToDate. Other class names are
        // loaded without initialising the class.
        if(targetClassName.contains("Timestamp") || targetClassName.equals(Date.class.getName())){
            return convertToDate(value);
        }
        Class<?> targetClass = null;
        try {
            targetClass = Class.forName(targetClassName, false, ImportFileRepoTask.class.getClassLoader());
            // A null lookup means ConvertUtils has no converter registered for the class, so the
            // value becomes null.
            if (ConvertUtils.lookup(targetClass) == null) {
                logger.error(String.format("值[%s]转换为类型[%s]失败", value, targetClassName));
                return null;
            }
            // The String constructor is tried first, e.g. java.math.BigDecimal with "3.50" gives
            // new BigDecimal("3.50"). If the constructor is missing or throws, for instance on ""
            // for java.lang.Long, ConvertUtils.convert is used instead. An unknown class name
            // leaves targetClass null, and the result is null.
            Constructor<?> stringConstructor = targetClass.getConstructor(String.class);
            return stringConstructor.newInstance(value);
        } catch (Exception ex) {
            logger.error(String.format("值[%s]转换为类型[%s]失败",value,targetClassName), ex);
            if(targetClass!=null) {
                return ConvertUtils.convert(value, targetClass);
            }
        }
        return null;
    }

    private Object convertToDate(String value) {
        Object newValue = null;
        // Text the check treats as numeric is parsed to a long and handed to ConvertUtils for
        // conversion to Date.
        if(StringUtils.isNumeric(value)) {
            //数字按时间戳转换
            long longTime = Long.parseLong(value);
            newValue = ConvertUtils.convert(longTime, java.util.Date.class);
        }else{
            // Other text must match this pattern, including the milliseconds. On a parse failure
            // the error is logged and null is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                newValue = sdf.parse(value);
            } catch (ParseException ex) {
                logger.error(String.format("值[%s]转换为类型[%s]失败",value,Date.class.getName()), ex);
            }
        }
        return newValue;
    }

    public String getRepoFilePath() {
        return repoFilePath;
    }

    /**
     * A new path takes effect only at the next importData call, since each phase reads its field
     * when it starts.
     */
    public void setRepoFilePath(String repoFilePath) {
        this.repoFilePath = repoFilePath;
    }

    public String getAttachmentsZipPath() {
        return attachmentsZipPath;
    }

    public void setAttachmentsZipPath(String attachmentsZipPath) {
        this.attachmentsZipPath = attachmentsZipPath;
    }
}
