/*
 * Scheduled task that copies rows of a source business object into a table knowledge base, one
 * gai_table_repo record per source row. execute validates the parameters and loads the repo, then
 * reads rows from one of two sources: batches of primary keys listed in the task map, or
 * serialized filters with an optional time bound, paged 10000 rows at a time. Both paths build the
 * select list from the repo's field mapping and turn each row into a new record. They save in
 * chunks of 1000 and update records that this repo already holds for the same source id. Progress
 * and a result map go back to the scheduler as the work proceeds.
 */
package kd.ai.gai.core.repo.exp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 导入表格知识库的数据
 */
public class ImportTableRepoDataTask extends AbstractTask{
    private static final Log logger = LogFactory.getLog(ImportTableRepoDataTask.class);

    /**
     * Set by verifyParams before any import step; every built or updated record is tied to this
     * repo id.
     */
    private long structRepoId;
    /**
     * Loaded once from the id; its field list drives both the select list and the field copying.
     */
    private StructRepo structRepo;
    /**
     * True only when the task map says so; then each new record also stores the source modifytime
     * in autosrcmodifytime.
     */
    private boolean isAutoImportBySchedule;
    /**
     * Result sent through feedbackCustomdata: 'success' as the text true or false, 'error',
     * 'count' for the total and 'dealCount' for rows saved so far; the click handler reads these
     * same keys.
     */
    private Map<String, Object> result = new HashMap<>(2);
    /**
     * Filled on first use by getCreateOrg and reused for every record of this run.
     */
    private DynamicObject createOrg;

    private void fail(String message) {
        result.put("error", message);
        result.put("success", "false");
        feedbackCustomdata(result);
    }

    private void success() {
        result.put("success", "true");
        feedbackCustomdata(result);
    }
    private void setAllCount(int count) {
        result.put("count", count);
    }
    /**
     * Records the running total of saved rows, which getDealCount reads at the start of each
     * batch; nothing is sent until success() or fail().
     */
    private void success(int dealCount) {
        result.put("dealCount", dealCount);
    }
    private int getDealCount() {
        // Gives 0 before any chunk is saved; the stored Integer is read back through its text.
        return Integer.parseInt(result.getOrDefault("dealCount", 0).toString());
    }
    /**
     *
     * @param requestContext
     * @param map 调度任务参数。
     *            map.isAutoImportBySchedule ：是否定时导入。
     *            导入来源有2种方式：
     *            【ID】主键列表
     *            【过滤条件】过滤参数。
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Runs before the try block, so an invalid parameter throws without writing an error into
        // the result map.
        verifyParams(map);
        this.isAutoImportBySchedule = (boolean) map.getOrDefault("isAutoImportBySchedule", false);
        try {
            String entityNumber = structRepo.getSourceBizObjectNumber();
            ILocaleString name = structRepo.getSourceBizObjectName();
            this.feedbackProgress(1, String.format("正在查询待导入的[%s]数据", name.getLocaleValue()), null);
            // The mode depends on whether the key exists, not on its value;
            // SyncDataToTableRepoTask always sets it, so scheduled syncs always take the filter
            // path.
            if (map.containsKey("bizObjectFilterString")) {
                importDataByFilter(entityNumber, map);
            } else {
                importDataByPKIDS(entityNumber, map);
            }
            // Reached only after every batch is done. Save failures inside a batch throw, so
            // they do not end here as success.
            success();
        } catch (KDException ex) {
            // Business errors keep their own code message in the result and are rethrown
            // unchanged.
            fail(ex.getErrorCode().getMessage());
            throw ex;
        } catch (Exception ex) {
            logger.error("导入数据发生异常。", ex);
            // Falls back to the exception's toString when it has no message, so the result never
            // carries an empty error.
            String sMessage = String.format("导入数据发生异常:%s", StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());
            fail(sMessage);
            throw new KDException(new ErrorCode("gai.TableRepo.importTableData", sMessage), ex);
        } finally {
            // Closes the query data sets whether the import finished or failed.
            Algo.closeAllDataSet();
        }
    }
    /**
     * 根据主键列表进行导入
     * @param map
     */
    private void importDataByPKIDS(String entityNumber, Map<String, Object> map) {
        // The map carries the total in selectedCount and, under batchKeys, a comma-separated list
        // of keys; each key maps to a comma-separated string of long ids for one batch.
        int count = Integer.parseInt(map.getOrDefault("selectedCount", "0").toString());
        String[] batchKeys = map.getOrDefault("batchKeys", "").toString().split(",");
        this.feedbackProgress(2, String.format("待导入[%s]条数据，分%s批处理。", count, batchKeys.length), null);
        // A zero or missing count returns before setAllCount, so the result map then holds no
        // count.
        if (count <= 0) {
            this.feedbackProgress(100, "待导入0条数据，无需处理。", null);
            return;
        }
        setAllCount(count);
        int dealCount = 0;
        int pageSize = 0;

        List<StructRepoField> repoFieldList = structRepo.getFields();
        // Select list: id first, then each mapped source field other than id, then modifytime if
        // absent so rows can be ordered by it; e.g. keys name and price give
        // id,name,price,modifytime.
        StringBuilder sbSelectFields = new StringBuilder();
        sbSelectFields.append(String.format("%s,", "id"));
        for (StructRepoField field : repoFieldList) {
            if (StringUtils.isNotEmpty(field.getSourceFieldKey()) && !field.getSourceFieldKey().equals("id")) {
                sbSelectFields.append(String.format("%s,", field.getSourceFieldKey()));
            }
        }
        if( sbSelectFields.indexOf("modifytime") < 0 )
            sbSelectFields.append(String.format("%s,", "modifytime"));
        // Drops the trailing comma left by the last append.
        sbSelectFields.deleteCharAt(sbSelectFields.length() - 1);
        DataSet dataSet;
        ORM queryOrm = ORM.create();
        for (int i = 1; i <= batchKeys.length; i++) {
            // Reads the total saved so far, so progress and the stored count carry on across
            // batches.
            dealCount = getDealCount();
            checkIsStop();
            this.feedbackProgress(i, count, dealCount);
            String pkIdsString = map.getOrDefault(batchKeys[i - 1], "").toString();
            String[] pkIds = pkIdsString.split(",");
            List<Long> pkIdList = new ArrayList<>(pkIds.length);
            for (String pkId : pkIds) {
                pkIdList.add(Long.parseLong(pkId));
            }
            // All ids of one batch go into a single in filter; the data set holds only the rows
            // found, ordered by modifytime.
            QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", pkIdList)};
            dataSet = queryOrm.queryDataSet(String.format("AlgoKey_%s_%s", this.getClass().getName(), "queryData"), entityNumber,
                    sbSelectFields.toString(), qFilters, String.format("%s asc", "modifytime"));
            // Used only to size the map in saveDataFromDataSet; it does not limit the rows read.
            pageSize = pkIds.length;
            saveDataFromDataSet(dataSet, i, count, dealCount, pageSize);
        }
    }

    /**
     * Drains one data set into new records keyed by source id and saves them every 1000 rows plus
     * a final remainder; dealCount enters as the total from earlier batches and grows with each
     * save. For a page of 2500 rows, saves happen at 1000 and 2000, then 500 more after the loop,
     * leaving dealCount 2500 higher.
     */
    private void saveDataFromDataSet( DataSet dataSet, int batchIndex, int allCount, int dealCount, int pageSize) {
        List<StructRepoField> repoFieldList = structRepo.getFields();
        Map<Object, DynamicObject> mapRepoDatas = new HashMap<>(pageSize);
        int curSaveCount = 0;
        while (dataSet.hasNext()) {
            checkIsStop();
            Row row = dataSet.next();
            Object rowId = row.get("id");
            // Keyed by the source id so batchSaveData can find existing records by srcid; a
            // repeated id replaces the earlier row but is still counted.
            mapRepoDatas.put(rowId, buildNewTableRepoData(row, repoFieldList));
            curSaveCount++;
            // Progress here counts rows built but not yet saved.
            this.feedbackProgress(batchIndex, allCount, dealCount + curSaveCount);

            if (curSaveCount % 1000 == 0) {//每累计1000条保存一次
                batchSaveData(mapRepoDatas, repoFieldList);//先保存1000条。
                dealCount += curSaveCount;
                this.feedbackProgress(batchIndex, allCount, dealCount);
                success(dealCount);
                curSaveCount = 0;
                mapRepoDatas.clear();
            }
        }
        // Saves the rows left after the last full chunk; skipped when the row count was an exact
        // multiple of 1000 or the set was empty.
        if (!mapRepoDatas.isEmpty()) {
            batchSaveData(mapRepoDatas, repoFieldList);//保存剩余的数据。
            dealCount += curSaveCount;
            this.feedbackProgress(batchIndex, allCount, dealCount);
            success(dealCount);
        }
    }

    /**
     * Imports every row matching the serialized filters, optionally only rows modified since
     * lastUpdateTime, in pages of 10000 ordered by modifytime then id.
     */
    private void importDataByFilter(String entityNumber, Map<String, Object> map) throws Exception{
        String filterString = map.getOrDefault("bizObjectFilterString", "").toString();
        // The text is a JSON array of serialized QFilter strings, each restored below with
        // fromSerializedString.
        List<String> filterStringList = JSON.parseObject(filterString,
                new TypeReference<List<String>>(){}
        );
        if (filterStringList == null) {//未设置过滤条件时导入全部数据。
            filterStringList = new ArrayList<>();
        }

        List<QFilter> qFilterList = new ArrayList<>(filterStringList.size());
        filterStringList.forEach(strFilter -> {
            qFilterList.add(QFilter.fromSerializedString(strFilter));
        });
        //增量导入：只取上次同步之后修改的数据。
        if (map.containsKey("lastUpdateTime")) {
            Date lastUpdateTime = (Date)map.get("lastUpdateTime");
            // Using >= reads rows at the last synced time again; batchSaveData then updates their
            // existing records by srcid instead of adding new ones.
            qFilterList.add(new QFilter("modifytime", ">=", lastUpdateTime));
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        ORM queryOrm = ORM.create();

        // The total is counted once up front and fixes the number of pages.
        int count = queryOrm.count(String.format("AlgoKey_%s_%s", this.getClass().getName(), "count"), entityNumber, qFilters);
        if (count <= 0) {
            this.feedbackProgress(100, "查询到0条数据，无需处理。", null);
            return;
        }
        setAllCount(count);
        int pageSize = 10000;
        // Ceiling division: 25000 rows give 2 full pages plus 1 for the remaining 5000, so 3
        // batches.
        int batchCount = (count / pageSize) + ( count % pageSize > 0 ? 1:0 );

        this.feedbackProgress(2, String.format("查询到[%s]条数据，分%s批处理。", count, batchCount), null);
        DataSet dataSet;
        int dealCount = 0;
        int fromIndex = 0;
        List<StructRepoField> repoFieldList = structRepo.getFields();
        StringBuilder sbSelectFields = new StringBuilder();
        sbSelectFields.append(String.format("%s,", "id"));
        for (StructRepoField field : repoFieldList) {
            if (StringUtils.isNotEmpty(field.getSourceFieldKey()) && !field.getSourceFieldKey().equals("id")) {
                sbSelectFields.append(String.format("%s,", field.getSourceFieldKey()));
            }
        }
        if( sbSelectFields.indexOf("modifytime") < 0 )
            sbSelectFields.append(String.format("%s,", "modifytime"));
        sbSelectFields.deleteCharAt(sbSelectFields.length() - 1);
        for (int i = 1; i <= batchCount; i++) {
            checkIsStop();
            dealCount = getDealCount();
            this.feedbackProgress(i, count, dealCount);
            // Paging by offset depends on the fixed modifytime and id order so that pages do not overlap.
            dataSet = queryOrm.queryDataSet(String.format("AlgoKey_%s_%s", this.getClass().getName(), "queryData"), entityNumber,
                    sbSelectFields.toString(), qFilters, String.format("%s asc,%s asc", "modifytime", "id"),
                    fromIndex, pageSize);
            saveDataFromDataSet(dataSet, i, count, dealCount, pageSize);
            // The offset moves by a full page each time, however many rows the page returned.
            fromIndex += pageSize;
        }
    }

    /**
     * 输出进度。
     */
    private void feedbackProgress(int batchNum, int allCount, int dealcount ) {
        String curBatchDesc = String.format("正在导入第%s批数据。%s/%s", batchNum, dealcount, allCount);
        // Percentage is saved rows times 100 over the total in integer math, e.g. 2500 of 25000
        // gives 10; both import paths return early on a non-positive count, so allCount is never
        // zero here.
        this.feedbackProgress(dealcount*100/allCount, curBatchDesc, null);
    }

    /**
     * Requires a positive StructRepoID, read through its text so a number or a string both work, a
     * repo of table type and a source business object number; the checks throw KDBizException.
     */
    private void verifyParams(Map<String, Object> map) {
        this.feedbackProgress(0, "正在校验导入任务的参数", null);
        long structRepoPkId = 0;
        Object structRepoPkValue = map.getOrDefault("StructRepoID", null);
        if (structRepoPkValue != null) {
            structRepoPkId = Long.parseLong(structRepoPkValue.toString());
        }
        if (structRepoPkId <= 0L) {
            throw new KDBizException("知识库ID参数不能为空。");
        }
        this.structRepoId = structRepoPkId;
        this.structRepo = GaiStructRepoHelper.queryStructRepo(structRepoPkId);
        if (!this.structRepo.getRepoType().equals(RepoConstant.RepoType.TABLE.getType())) {
            throw new KDBizException("该知识库不是表格知识库，不支持导入。");
        }
        if (StringUtils.isEmpty(this.structRepo.getSourceBizObjectNumber())) {
            throw new KDBizException("该知识库未设置来源业务对象，不支持导入。");
        }
    }

    private void batchSaveData(Map<Object, DynamicObject> mapNewDatas, List<StructRepoField> repoFieldList) {
        // Loads the records this repo already has for the chunk's source ids; the structrepo
        // filter leaves another repo's copies of the same source row untouched.
        Map<Object, DynamicObject> mapOldDatas = BusinessDataServiceHelper.loadFromCache("gai_table_repo",
                new QFilter[] { new QFilter("srcid", "in", mapNewDatas.keySet().toArray()),
                        new QFilter("structrepo", "=", this.structRepoId) });
        for (Map.Entry<Object, DynamicObject> entry : mapOldDatas.entrySet()) {
            DynamicObject oldData = entry.getValue();
            // Matches the stored record to its new one through srcid read as a Long, against the
            // key taken from the row id.
            Object srcId = oldData.getLong("srcid");
            DynamicObject newData = mapNewDatas.get(srcId);
            // Keeps the stored sync time when the new record has none, for example outside
            // scheduled imports.
            if (newData.get("autosrcmodifytime") != null) {
                oldData.set("autosrcmodifytime", newData.get("autosrcmodifytime"));
            }
            String fieldName, fieldName_tag;
            for (StructRepoField field : repoFieldList) {
                if (StringUtils.isEmpty(field.getSourceFieldKey())) {//不保存空字段。
                    continue;
                }
                fieldName = field.getFieldName();
                fieldName_tag = field.getFieldName() + "_tag";
                // Copies each mapped field and its _tag twin from the new record, including fields
                // the new record left unset.
                oldData.set(fieldName, newData.get(fieldName));
                oldData.set(fieldName_tag, newData.get(fieldName_tag));
            }
            // Swaps the new record for the updated stored one, so the save updates it rather than
            // adding a duplicate.
            mapNewDatas.put(srcId, oldData);
        }

        // One save call for the whole chunk: new records are inserted and the swapped-in ones
        // updated.
        OperationResult result = SaveServiceHelper.saveOperate("gai_table_repo", mapNewDatas.values().toArray(new DynamicObject[0]), OperateOption.create());
        int successCount = result.getSuccessPkIds().size();
        // Failures are logged and then stop the task, which reports the error in the result map.
        if( result.isSuccess() ) {
            logger.info(String.format("成功导入%s条数据", successCount));
        } else {
            logger.info(String.format("成功导入%s条数据,失败%s条数据。", successCount, mapNewDatas.size()-successCount));
            logger.info(String.format("导入失败原因：%s", getOperationResultMessage(result)));
            throw new KDBizException(String.format("导入失败%s条数据：%s", mapNewDatas.size()-successCount, getOperationResultMessage(result)));
        }
    }

    /**
     * Builds an unsaved gai_table_repo record from one row: fixed defaults for status, owner and
     * org, then each mapped field with a non-null value stored as text in both the field and its
     * _tag twin.
     */
    private DynamicObject buildNewTableRepoData(Row row, List<StructRepoField> repoFieldList) {
        DynamicObject repoData = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
        repoData.set("srcid", row.getLong("id")); //来源id。
        if (this.isAutoImportBySchedule) {//定时任务导入。
            // SyncDataToTableRepoTask reads this time back as the lower bound of the next
            // incremental run.
            repoData.set("autosrcmodifytime", row.getDate("modifytime"));//同步时间。
        }
        repoData.set("name", "知识数据");//知识名称。
        repoData.set("structrepo", this.structRepoId);//知识库ID。
        repoData.set("datastatus", RepoConstant.RepoDataStatus.NONE.getStatus());//分段状态。
        repoData.set("enable", "1");//启用状态。
        repoData.set("creator", RequestContext.get().getCurrUserId());//创建人
        repoData.set("modifier", RequestContext.get().getCurrUserId());//修改人
        repoData.set("createorg", getCreateOrg());//责任公司
        repoData.set("ctrlstrategy", 5);//数据控制策略
        repoData.set("operation", "add");//操作状态。

        String fieldName, fieldName_tag;
        for (StructRepoField field : repoFieldList) {
            if (StringUtils.isEmpty(field.getSourceFieldKey())) {//不保存空字段。
                continue;
            }
            String srcFieldKey = field.getSourceFieldKey();
            Object objValue = row.get(srcFieldKey);
            if (objValue == null) { //不保存没值的字段。
                continue;
            }
            fieldName = field.getFieldName();
            fieldName_tag = field.getFieldName() + "_tag";
            // Every value is stored through toString, so numbers and dates land as text.
            repoData.set(fieldName, objValue.toString());
            repoData.set(fieldName_tag, objValue.toString());
        }
        return repoData;
    }

    private DynamicObject getCreateOrg() {
        if (createOrg == null ) {
            // Loaded on first use from the current request's org, with only id, name and number.
            createOrg = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org", String.format("%s,%s,%s", "id", "name", "number"));
        }
        return createOrg;
    }

    /**
     * Joins the operation's summary message with each error or validation message, one per line.
     */
    public String getOperationResultMessage(OperationResult opResult) {
        StringBuilder sbMessage = new StringBuilder();
        sbMessage.append(opResult.getMessage());

        List<IOperateInfo> operateInfos = opResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : operateInfos) {
            sbMessage.append('\n');
            sbMessage.append(info.getMessage());
        }
        return sbMessage.toString();
    }
}
