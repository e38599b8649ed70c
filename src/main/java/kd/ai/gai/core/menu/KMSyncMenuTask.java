/*
 * Runs as a scheduled job that keeps a knowledge-base entity in step with the application menus.
 * execute reads the entity suffix and an optional app id list from the job parameters, deletes
 * audited records still in the initial upload state, then builds two lists: current menus from app
 * metadata and stored menus parsed from segment tags. It compares them by menu id. New menus are
 * saved, submitted and audited; vanished ones are unaudited and deleted; renamed or re-described
 * ones are unaudited, rewritten, resubmitted and re-audited. addKMMenu and modifyKMMenu write a
 * pipe-joined tag that getKMMenus parses back, so all three must keep the same field order.
 */
package kd.ai.gai.core.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * @description: 菜单同步给知识库scheduler任务
 */
public class KMSyncMenuTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(KMSyncMenuTask.class);
    /**
     * Job parameter key whose value, prefixed with aikm_, gives the knowledge-base entity number;
     * without it the task stops before touching any data.
     */
    private static final String CDZSK_NUMBER = "cdzsk_number";
    /**
     * Optional job parameter holding comma-separated app ids; when absent or empty, every app in
     * the metadata cache is synchronized.
     */
    private static final String APP_IDS = "app_ids";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // A missing key or an empty value ends the run with only an info log, so the scheduler
        // sees no error.
        if (!map.containsKey(CDZSK_NUMBER) || StringUtils.isEmpty(map.get(CDZSK_NUMBER).toString())) {
            logger.info(String.format("菜单知识库同步失败，请在调度作业里配置参数%s的值", CDZSK_NUMBER));
            return;
        }

        // Example: cdzsk_number=menu gives entity aikm_menu, and the default group entity below
        // becomes aikm_menu_group.
        String aikmNumber = "aikm_" + map.get(CDZSK_NUMBER).toString();
        String appIds = "";
        if (map.containsKey(APP_IDS)) {
            appIds = map.get(APP_IDS).toString();
        }

        // The logged value for the first key is the prefixed entity number, not the raw parameter.
        logger.info(String.format("调度作业参数%s=%s，参数%s=%s", CDZSK_NUMBER, aikmNumber, APP_IDS, appIds));

        /* 菜单智能库默认组号码为菜单智能库的号码+_group */
        String cdzskGroupNumber = aikmNumber + "_group";
        /* 将无效菜单移除 */
        int removeInvalidMenuCount = removeInvalidMenu(aikmNumber);
        /* 菜单列表 */
        List<MenuDTO> listBizMenus = getBizMenus(appIds);
        /* 菜单智能库已存在的菜单信息列表 */
        List<MenuDTO> listKMMenus = getKMMenus(aikmNumber);
        /* 筛选增量菜单 */
        List<MenuDTO> listAddedMenus = listBizMenus.stream().filter(o1 -> listKMMenus.stream().noneMatch(o2 -> o2.getMenuId().equals(o1.getMenuId()))).collect(Collectors.toList());
        // Menus count as added when no stored record has the same menu id. Invalid records were
        // deleted before getKMMenus ran, so any menu among them that still exists in metadata is
        // re-added here.
        addKMMenu(listAddedMenus, cdzskGroupNumber, aikmNumber);
        /* 被删除的菜单 */
        List<MenuDTO> listRemovedMenus = listKMMenus.stream().filter(o1 -> listBizMenus.stream().noneMatch(o2 -> o2.getMenuId().equals(o1.getMenuId()))).collect(Collectors.toList());
        // Stored records whose menu id is absent from the current metadata list are deleted.
        removeKMMenus(listRemovedMenus, aikmNumber);
        /* 被修改的菜单 */
        List<MenuDTO> listModifiedMenus = listBizMenus.stream().filter(o1 -> listKMMenus.stream().anyMatch(o2 -> o2.getMenuId().equals(o1.getMenuId()) && (!o2.getMenuName().equals(o1.getMenuName()) || !o2.getDescription().equals(o1.getDescription())))).collect(Collectors.toList());
        // A menu counts as modified when its id matches a stored record but its name or
        // description differs. Both sides default a missing description to the empty string, so a
        // menu without a description compares equal.
        modifyKMMenu(listModifiedMenus, aikmNumber);

        // The added, removed and modified counts are list sizes, not the number of operations that
        // succeeded.
        logger.info(String.format("菜单知识库同步完成：移除无效菜单%d项，共添加菜单%d项，删除菜单%d项，修改菜单%d项。", removeInvalidMenuCount, listAddedMenus.size(), listRemovedMenus.size(), listModifiedMenus.size()));
    }

    /**
     * 添加应用首页菜单
     *
     * @param appId 应用id
     * @param listMenu 菜单列表
     */
    private void addAppHomeMenu(String appId, List<MenuDTO> listMenu) {
        // An exception while reading the app info is only logged; that app then contributes no
        // home entry and the run continues.
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            String appName = appInfo.getName().toString();
            // Spaces are stripped from the app name, matching how addAppBizMenu builds names, so
            // stored tags compare equal on the next run.
            appName = appName.replaceAll(" ", "");
            String appHomeNumber = appInfo.getHomeNum();
            String appDescription = appInfo.getDescription()!=null ? appInfo.getDescription().getLocaleValue() : "";
            /* 应用首页编号为空时按应用id生成一个 */
            if (StringUtils.isEmpty(appHomeNumber)) {
                // Example: app id xyz with no home number yields the menu id xyz_apphome.
                appHomeNumber = String.format("%s_%s",appId, "apphome");
            }
            // The home entry uses the home number as its menu id and the app name plus the
            // home-page suffix as its menu name.
            MenuDTO menuDTO = new MenuDTO(appId, appName, appHomeNumber, appName + "首页", appDescription);
            listMenu.add(menuDTO);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 添加应用下BOS单据相关菜单
     *
     * @param appId 应用id
     * @param menus 应用的菜单，为空时按应用id查询
     * @param listMenu 菜单列表
     */
    private void addAppBizMenu(String appId, List<AppMenuInfo> menus, List<MenuDTO> listMenu) {
        // An exception partway through leaves the entries already added in listMenu and is only
        // logged.
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            // getBizMenus passes null for app ids taken from the parameter and the cached menu
            // list when iterating all apps.
            if (menus == null) {
                menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
            }

            // Only menus with a non-blank form id and non-null form name and name become entries;
            // the others are skipped without logging.
            menus.forEach(menu -> {
                //筛选出包含单据编号的菜单
                if (StringUtils.isNotBlank(menu.getFormId()) && menu.getFormName() != null && menu.getName() != null) {
                    String appName = appInfo.getName().toString().replaceAll(" ", "");
                    String menuName = menu.getName().toString().replaceAll(" ", "");
                    String description = menu.getDescription() != null ? menu.getDescription().getLocaleValue() : "";
                    // The metadata menu id becomes the menu id that later matches the stored
                    // record number.
                    MenuDTO menuDTO = new MenuDTO(appId, appName, menu.getId(), menuName, description);
                    listMenu.add(menuDTO);
                }
            });
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * 获取要查询的菜单列表
     *
     * @return 菜单列表
     */
    private List<MenuDTO> getBizMenus(String appIds) {
        //最终查询结果
        List<MenuDTO> listBizMenus = new ArrayList<>();
        //参数中配置了要查询的应用id
        if (!StringUtils.isEmpty(appIds)) {
            //参数中逗号分隔的多个应用id
            String[] arrAppId = appIds.split(",");
            //逐个查询并添加到结果集里
            for (String appId : arrAppId) {
                //每个应用的应用首页信息
                addAppHomeMenu(appId, listBizMenus);
                //每个应用的普通BOS单据信息
                addAppBizMenu(appId, null, listBizMenus);
            }
        } else {
            //默认查询全部应用的全部BOS单据
            Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
            // Each app contributes its home entry first, then its form menus.
            allAppMenus.forEach((appId, menus) -> {
                addAppHomeMenu(appId, listBizMenus);
                addAppBizMenu(appId, menus, listBizMenus);
            });
        }

        // App ids repeated in the parameter are not merged, so their menus appear more than once
        // in the result.
        return listBizMenus;
    }

    /**
     * 获取知识库已存在的菜单列表
     *
     * @return 菜单智能库的菜单列表
     */
    private List<MenuDTO> getKMMenus(String aikmNumber) {
        // Rows come ordered by creation time and then by segment sequence, so when a record has
        // several segments, each one is parsed as a separate entry.
        List<MenuDTO> listKMMenus = new ArrayList<>();
        /* 切块id和切块标签值,按创建时间、切块顺序排序 */
        try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_getList_Chunk", aikmNumber, "id,segmententity.segment_tag", null, "createtime,segmententity.seq")){
            for (Row row : ds) {
                String chunk = row.getString("segmententity.segment_tag");
                if (StringUtils.isNotBlank(chunk)) {
                    String[] chunks = chunk.split("\\|");
                    // Tags with fewer than four pipe-separated parts are skipped.
                    if (chunks.length >= 4) {
                        String appId = chunks[0];
                        String appName = chunks[1];
                        String menuId = chunks[2];
                        String menuName = chunks[3];
                        String description = "";
                        // Example: app1|Sales|m01|Order|Create orders yields the description
                        // Create orders; a tag with more than five parts keeps an empty
                        // description.
                        if (chunks.length==5) {
                            description = chunks[4];
                        }
                        // App and menu names are taken as stored, so they still have the spaces
                        // stripped when they were written.
                        listKMMenus.add(new MenuDTO(appId, appName, menuId, menuName, description));
                    }
                }
            }
        }
        return listKMMenus;
    }

    /**
     * 移除知识库中已审核但未上传的无效菜单
     *
     * @return 移除的菜单数量
     */
    private int removeInvalidMenu(String aikmNumber) {
        int successCount = 0;
        // Selects records whose status is C, treated elsewhere as audited, and whose upload status
        // is I, the initial value addKMMenu sets.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_deleteInvalidList_Chunk", aikmNumber, "id,status,uploadstatus", new QFilter[]{new QFilter("status", "=", "C").and(new QFilter("uploadstatus", "=", "I"))}, "")) {
            for (Row row : ds) {
                //反审核
                Long id = row.getLong("id");
                // Unaudit errors are only logged; the delete below is still attempted.
                OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new Object[]{id});
                List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                if (!validResult.isEmpty()) {
                    logger.error(opResult.getMessage());
                }
                IDataEntityType dt = EntityMetadataCache.getDataEntityType(aikmNumber);
                DeleteServiceHelper.delete(dt, new Object[]{id});
                // The count grows for every selected row, whatever the delete returns.
                successCount += 1;
            }
        }
        logger.info(String.format("本次共删除%d个无效菜单", successCount));
        return successCount;
    }

    /**
     * 修改知识库中的菜单
     *
     * @param menus         被修改的菜单列表
     * @param aikmNumber cdzsk的表单号码
     */
    private void modifyKMMenu(List<MenuDTO> menus, String aikmNumber) {
        //空数据处理
        if (menus.isEmpty()) {
            // An empty list returns before any query or log line.
            return;
        }

        int successCount = 0;
        //逐个处理
        for (MenuDTO menu : menus) {
            //按菜单id查询
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(aikmNumber, new QFilter[]{new QFilter("number", "=", menu.getMenuId())});
            // A menu with no record matching its number is skipped and not counted.
            if (!objectDynamicObjectMap.isEmpty()) {
                // Only the first record the cache returns is updated.
                DynamicObject data = objectDynamicObjectMap.values().iterator().next();
                //如果是已审核状态，就先反审核
                if (data.getString("status").equals("C")) {
                    OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new Object[]{data.getPkValue()});
                    List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                    if (!validResult.isEmpty()) {
                        logger.error(opResult.getMessage());
                    }
                    // The record is reloaded after unaudit so the save below works on its current
                    // state rather than the pre-unaudit copy.
                    data = BusinessDataServiceHelper.loadSingle(data.getPkValue(), aikmNumber);
                }
                data.set("name", menu.getMenuName());
                String description = menu.getDescription();
                String appId = menu.getAppId();
                String appName = menu.getAppName();
                String menuId = menu.getMenuId();
                String menuName = menu.getMenuName();
                String seg = "";
                // Same tag layout as addKMMenu; the description part is added only when it is
                // non-empty, and getKMMenus relies on this layout.
                if (!StringUtils.isEmpty(menu.getDescription())) {
                    seg = String.format("%s|%s|%s|%s|%s", appId, appName, menuId, menuName,description);
                } else {
                    seg = String.format("%s|%s|%s|%s", appId, appName, menuId, menuName);
                }
                data.set("inputcontent_tag", seg);

                DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
                // Only the first segment row is rewritten; a record without segment rows gets only
                // its input content tag updated.
                if (segmentEntities.size() > 0) {
                    segmentEntities.get(0).set("segment_tag", seg);
                }
                // The save comes before submit so that submit acts on the changed values.
                SaveServiceHelper.save(new DynamicObject[]{data});

                //提交
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                dynamicObjects.add(data);
                DynamicObject[] dynamicObjArrays = new DynamicObject[0];
                OperateOption option = OperateOption.create();
                option.setVariableValue("isNeedSplit", "true");
                OperationResult opResult = OperationServiceHelper.executeOperate("submit", aikmNumber, dynamicObjects.toArray(dynamicObjArrays), option);
                // Only ids that submitted successfully are audited; if submit fails, audit runs on
                // an empty id array.
                List<Object> fids = opResult.getSuccessPkIds();
                //审核
                Object[] fidArrays = new Object[0];
                OperationResult audit = OperationServiceHelper.executeOperate("audit", aikmNumber, fids.toArray(fidArrays));
                // A menu counts as modified only when the audit succeeds.
                if (audit.isSuccess()) {
                    successCount += 1;
                }
            }
        }

        logger.info(String.format("本次共修改%d个菜单，成功%d条", menus.size(), successCount));
    }

    /**
     * 从知识库中删除菜单
     *
     * @param menus         被删除的菜单列表
     * @param aikmNumber cdzsk的表单号码
     */
    private void removeKMMenus(List<MenuDTO> menus, String aikmNumber) {
        //空数据处理
        if (menus.isEmpty()) {
            // An empty list returns before any query or log line.
            return;
        }

        int successCount = 0;
        //逐个处理
        for (MenuDTO menu : menus) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_deleteList_Chunk", aikmNumber, "id,status", new QFilter[]{new QFilter("number", "=", menu.getMenuId())}, "")) {
                // Only the first record matching the menu id is deleted.
                if (ds.hasNext()) {
                    Row data = ds.iterator().next();
                    Long id = data.getLong("id");
                    //如果是已审核状态，就先反审核
                    if (data.getString("status").equals("C")) {
                        // Only records in status C are unaudited first; records in any other
                        // status go straight to delete.
                        OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new Object[]{id});
                        List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                        if (!validResult.isEmpty()) {
                            logger.error(opResult.getMessage());
                        }
                    }

                    IDataEntityType dt = EntityMetadataCache.getDataEntityType(aikmNumber);
                    DeleteServiceHelper.delete(dt, new Object[]{id});
                    // Counts each delete attempt; the return of delete is not checked.
                    successCount += 1;
                }
            }
        }

        logger.info(String.format("本次共删除%d个菜单，成功%d条", menus.size(), successCount));
    }

    /**
     * 向知识库新增菜单项
     *
     * @param menus                增量菜单列表
     * @param cdzskGroupNumber 菜单智能库组的表单号
     * @param cdzskNumber        菜单智能库的表单号
     */
    private void addKMMenu(List<MenuDTO> menus, String cdzskGroupNumber, String cdzskNumber) {
        //空数据处理
        if (menus.isEmpty()) {
            // An empty list returns before the group lookup or any save.
            return;
        }

        //新增
        List<DynamicObject> datas = new ArrayList<>();
        menus.forEach(menu -> {
            // 生成id,用于新增时指定pkId
            long pkId = ID.genLongId();
            // 获取groupId,默认只取第一条
            final Long groupId = getDefaultGroupId(cdzskGroupNumber);

            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(cdzskNumber);

            /* 主表字段相关赋值 */
            data.set("status", "A");
            data.set("id", pkId);
            data.set("masterid", pkId);
            data.set("number", menu.getMenuId());
            data.set("name", menu.getMenuName());
            data.set("type", "common");
            data.set("enable", 1);
            data.set("creator_id", RequestContext.get().getCurrUserId());
            data.set("org_id", OrgUnitServiceHelper.getRootOrgId());
            data.set("group_id", groupId);
            //知识库上传状态，初始状态
            data.set("uploadstatus", "I");
            String menuId = menu.getMenuId();
            String appId = menu.getAppId();
            String appName = menu.getAppName();
            String menuName = menu.getMenuName();
            String description = menu.getDescription();
            String seg = "";
            if (!StringUtils.isEmpty(menu.getDescription())) {
                seg = String.format("%s|%s|%s|%s|%s", appId, appName, menuId, menuName, description);
            } else {
                seg = String.format("%s|%s|%s|%s", appId, appName, menuId, menuName);
            }
            /* 切块 相关赋值 */
            DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
            DynamicObject segObj = segmentEntities.addNew();
            segObj.set("segment_tag", seg);
            // Each new record gets exactly one text segment carrying the same tag as
            // inputcontent_tag.
            segObj.set("seq", 1);
            segObj.set("creatway", "1");
            segObj.set("segmenttype", "TEXT");
            data.set("inputcontent_tag", seg);
            datas.add(data);
        });

        //批量保存
        DynamicObject[] dynamicObjArrays = datas.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        // All new records are saved in one batch with the split option, and the same option is
        // reused for submit.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", cdzskNumber, dynamicObjArrays, option);
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        // Only the ids the save reported as successful are submitted and audited. When none
        // succeeded, no count is logged.
        if (!successPkIds.isEmpty()) {
            //提交
            OperationResult opResult = OperationServiceHelper.executeOperate("submit", cdzskNumber, successPkIds.toArray(new Object[0]), option);
            List<Object> fids = opResult.getSuccessPkIds();
            //审核
            Object[] fidArrays = new Object[0];
            // The audit result is not checked, so the logged success count is the number of
            // submitted ids.
            OperationServiceHelper.executeOperate("audit", cdzskNumber, fids.toArray(fidArrays));

            logger.info(String.format("本次共新增%d个菜单，成功%d条", dynamicObjArrays.length, fids.size()));
        }
    }

    /**
     * @description 获取组信息的默认组id
     */
    private static Long getDefaultGroupId(final String groupNumber) {
        // Returns 0 when the group entity has no records.
        Long groupId = 0L;
        final Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(groupNumber, null);
        if (!data.isEmpty()) {
            // Which record counts as first depends on the iteration order of the map returned by
            // the cache.
            DynamicObject first = data.values().iterator().next();
            groupId = first.getLong("id");
        }

        return groupId;
    }
}
