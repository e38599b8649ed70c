/*
 * Scheduled variant of the import that syncs a table knowledge base incrementally. It resolves the
 * repo id from StructRepoID or, failing that, from StructRepoNumber. It finds the newest
 * autosrcmodifytime stored for the repo and fills the task map so the parent runs its filter path
 * with that time as lower bound and scheduled mode on.
 */
package kd.ai.gai.core.repo.exp;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 定时同步表格知识库任务。
 */
public class SyncDataToTableRepoTask extends ImportTableRepoDataTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // StructRepoID may come as any number or text, as the parent reads it. Without it, the repo
        // is looked up by its number instead.
        long structRepoId;
        try {
            structRepoId = Long.parseLong(map.getOrDefault("StructRepoID", 0L).toString().trim());
        } catch (NumberFormatException e) {
            structRepoId = 0L;
        }
        if ( structRepoId <= 0 ) {
            String structRepoNumber = map.getOrDefault("StructRepoNumber", "").toString();
            if (StringUtils.isEmpty(structRepoNumber)) {
                throw new KDBizException("参数【表格知识库内码】和【表格知识库编码】，两者必填其一。");
            }
            DynamicObject structRepo = QueryServiceHelper.queryOne("gai_struct_repo", "id",
                    new QFilter[] {new QFilter("number", "=", structRepoNumber)});
            if (structRepo == null) {
                throw new KDBizException("参数【表格知识库编码】无效，无法找到相应的知识库。");
            }
            structRepoId = structRepo.getLong("id");
        }
        // Stored back as a number; the parent parses it again through its text.
        map.put("StructRepoID", structRepoId);
        // Makes sure the key exists, so the parent always imports by filter; an absent filter
        // becomes an empty string.
        map.put("bizObjectFilterString", map.getOrDefault("bizObjectFilterString", ""));
        //查询最新的同步时间。每次同步支持增量同步。
        DynamicObjectCollection dTableRepoDatas = QueryServiceHelper.query("gai_table_repo", "autosrcmodifytime",
                new QFilter[] { new QFilter("structrepo", "=", structRepoId), QFilter.isNotNull("autosrcmodifytime")},
                "autosrcmodifytime desc", 1);
        // With no stored sync time, as on a first run, lastUpdateTime stays unset and all matching
        // rows are imported.
        if (!dTableRepoDatas.isEmpty()) {
            map.put("lastUpdateTime", dTableRepoDatas.get(0).getDate("autosrcmodifytime"));
        }

        // Makes the parent write autosrcmodifytime on each new record, which the query above reads
        // on the next run.
        map.put("isAutoImportBySchedule", true);
        //支持过滤数据。
        super.execute(requestContext, map);
    }
}
