/*
 * Loads user records for a JSON array of ids and returns their name, number, phone and email both
 * as JSON and as a Markdown table. invokeAction parses the ids and has conversionIds turn them
 * into the primary-key type of the user entity. It then loads the records in one batch and lets
 * toMd render the table. Both outputs are added to the input map, which is returned.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 *@description: 获取流程办理人信息
 **/
public class WorkFlowAssigneeInfoAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(WorkFlowAssigneeInfoAction.class);
    private static final String PARAM_ASSIGNEE_IDS = "assignees";
    private static final String RESULT_ASSIGNEE_INFO = "assigneeInfos";
    private static final String RESULT_ASSIGNEE_MD = "assigneeInfoMD";
    /**
     * Entity that both the key conversion and the batch load read metadata for.
     */
    private static final String ENTITY_NUMBER = "bos_user";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        if (params == null) {
            logger.warn("【WorkFlowAssigneeInfoAction】Input parameters are null");
            return Collections.emptyMap();
        }
        String idstr = params.get(PARAM_ASSIGNEE_IDS);
        TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {
        };

        // A missing assignees entry leaves idList null, which conversionIds rejects with a
        // business exception.
        List<String> idList = JSON.parseObject(idstr, typeRef);

        Object[] ids = conversionIds(idList, ENTITY_NUMBER);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_NUMBER);
        DynamicObject[] assigeeInfos = BusinessDataServiceHelper.load(ids, (DynamicObjectType) dataEntityType);

        // When nothing is loaded, the input map comes back without either result key.
        if (assigeeInfos == null || assigeeInfos.length <= 0) {
            return params;
        }

        List<Map<String, Object>> userInfos = new ArrayList<>(assigeeInfos.length);
        for (DynamicObject assigeeInfo : assigeeInfos) {
            // Only these four fields are copied, under the same keys that toMd reads.
            Map<String, Object> userInfo = new HashMap<>(4);
            Object name = assigeeInfo.get("name");
            Object number = assigeeInfo.get("number");
            Object phone = assigeeInfo.get("phone");
            Object email = assigeeInfo.get("email");
            userInfo.put("name", name);
            userInfo.put("number", number);
            userInfo.put("phone", phone);
            userInfo.put("email", email);
            userInfos.add(userInfo);
        }
        params.put(RESULT_ASSIGNEE_INFO, JSON.toJSONString(userInfos));
        params.put(RESULT_ASSIGNEE_MD, toMd(userInfos));
        return params;
    }

    /**
     * Builds a four-column table in list order; each value is appended with
     * StringBuilder.append(Object), so a null field shows as the text null.
     */
    private String toMd(List<Map<String, Object>> userInfos) {
        if (userInfos == null || userInfos.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("|姓名|工号|手机号|邮箱|\n");
        sb.append("|---|---|---|---|\n");
        for (Map<String, Object> userInfo : userInfos) {
            sb.append("|").append(userInfo.get("name")).append("|");
            sb.append(userInfo.get("number")).append("|");
            sb.append(userInfo.get("phone")).append("|");
            sb.append(userInfo.get("email")).append("|\n");
        }
        return sb.toString();
    }


    /**
     * Converts the string ids to the primary-key type of bizBill: Long parsing for a long key,
     * strings for a varchar key and null for any other key type. An empty or null list is rejected
     * before metadata is read.
     */
    private static Object[] conversionIds(List<String> idList, String bizBill) {
        Object[] ids;
        if ((idList == null || idList.isEmpty())) {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ID不能为空", "BillOperateNodeApplication_5", "ai-gai-core")));
        }

        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        try {
            if (primaryKey instanceof LongProp) {
                // A non-numeric id such as 12a makes Long.parseLong throw; the catch below logs it
                // and rethrows it as a KDBizException carrying the data and the message.
                ids = idList.stream().map(Long::parseLong).toArray();
            } else if (primaryKey instanceof VarcharProp) {
                ids = idList.stream().map(String::valueOf).toArray();
            } else {
                ids = null;
            }
        } catch (Exception ex) {

            ErrorCode errorCode = Errors.billIdConvertionError(String.format(ResManager.loadKDString("数据：%s,异常信息：%s", "BillOperateNodeApplication_6", "ai-gai-core"), JsonUtil.toJson(idList), ex.getMessage()));
            logger.error("bill operate conversion ids error :{}", JsonUtil.toJson(errorCode), ex);
            throw new KDBizException(errorCode);
        }
        return ids;
    }


}
