/*
 * Applies a callback that reports the processing result for a batch of knowledge data ids. It
 * first adds the batch size to the repository schema's success or failure counter. It then either
 * forwards the whole parameter as JSON to an external microservice named in the schema, or writes
 * the status and any shortened error text onto each record of the local form that matches the
 * repository type.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 实现知识数据状态回调业务
 *
 */
public class KnowLedgeStatusService implements IKnowledgeStatusService{


    private static final Log logger = LogFactory.getLog(KnowLedgeStatusService.class);


    @Override
    public void dataStatusCallBack(KnoDataStatusParam param) {

        List<Object> knoDataIds = param.getKnoDataIds() ;
        String status = param.getStatus() ;
        String repoNumber = param.getRepoNumber() ;

        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService() ;
        RepoSchemaDTO schema = repoService.getSchemaByRepoNum(repoNumber) ;
        // 成功、失败数据计数
        int successCount = StringUtils.equalsIgnoreCase(status, KnoDataStatus.SUCCESS.getValue()) ? knoDataIds.size() : 0;
        int failedCount = StringUtils.equalsIgnoreCase(status, KnoDataStatus.FAILED.getValue()) ? knoDataIds.size() : 0;
        if (successCount + failedCount > 0) {
            repoService.increaseDataCount(schema.getSchemaNumber(), 0, successCount, failedCount);
        }
        // BooleanUtils.isTrue treats a null external flag as false, so such schemas take the local
        // update path.
        if (BooleanUtils.isTrue(schema.getExternal())) {
            // 外部知识库，微服务回调更新数据状态
            String paramJsonStr = JSON.toJSONString(param);
            logger.info(Constant.RepoSchema.LOG_PREFIX + "外部知识库,开始批量更新知识数据回调状态,repoId:[{}],param:[{}]", param.getRepoId(), paramJsonStr);
            String mserviceCallBack = schema.getMserviceCallBack();
            // The schema's callback setting is parsed as JSON whose dataStateCallback object gives
            // cloudId, appId, serviceName and methodName. These address the service, which is
            // invoked with the serialised parameter as its only argument.
            JSONObject callBackJsonObj = JSON.parseObject(mserviceCallBack);
            JSONObject serviceJsonObj = callBackJsonObj.getJSONObject("dataStateCallback");
            String cloudId = serviceJsonObj.getString("cloudId");
            String appId = serviceJsonObj.getString("appId");
            String serviceName = serviceJsonObj.getString("serviceName");
            String methodName = serviceJsonObj.getString("methodName");
            try {
                DispatchServiceHelper.invokeBizService(cloudId,appId,serviceName,methodName,new Object[]{paramJsonStr});
                // After a successful dispatch the method returns here, so external repositories
                // skip the local record update and the closing log line.
                return;
            } catch (Exception e){
                logger.error(Constant.RepoSchema.LOG_PREFIX + "外部知识库,回调更新数据状态失败,param:[{}],callBack:[{}]", paramJsonStr, mserviceCallBack, e);
                // Any dispatch failure is logged with the parameter and the callback text, then
                // rethrown as a business exception with a localised message.
                throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，微服务调用异常。", "KnowLedgeStatusService_0", "ai-gai-core", new Object[0]));

            }
        }

        logger.info("开始批量更新知识数据回调状态，ids：{}，status：{}，repoNumber：{}" , knoDataIds , status , repoNumber);

        // On the local path the repository is looked up by number to read its type, and that type
        // selects the form whose records are updated.
        StructRepo repo = GaiStructRepoHelper.queryStructRepoByRepoNumber(repoNumber);
        if (repo == null) {
            throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，未找到知识库编码对应的知识库。", "KnowLedgeStatusService_1", "ai-gai-core", new Object[0]));
        }else{
            String repoType = repo.getRepoType();
            // Level repositories map to gai_repo_treedata and table repositories to
            // gai_table_repo, compared ignoring case; any other type throws before anything is
            // written.
            String formId = "";
            if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType())) {
                formId = "gai_repo_treedata";
                // 层级知识库
            } else if(StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.TABLE.getType())){
                formId = "gai_table_repo";
                // 表格知识库
            } else {
                throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，知识库类型错误。", "KnowLedgeStatusService_2", "ai-gai-core", new Object[0]));
            }

            if(StringUtils.equalsIgnoreCase(status, KnoDataStatus.SUCCESS.getValue())) {
                List<DynamicObject> updateEntrys = new ArrayList<>(0);
                for (Object dataId: knoDataIds) {
                    // Each record is a new object holding only the id and datastatus, and the
                    // whole id list goes to SaveServiceHelper.update in one batch.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                    dynamicObject.set("id", dataId);
                    dynamicObject.set("datastatus", status);
                    updateEntrys.add(dynamicObject);
                }
                SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[0]));
            } else if(StringUtils.equalsIgnoreCase(status, KnoDataStatus.FAILED.getValue())) {
                String errorMsg = param.getBriefForFailure();
                String errorDetailMsg = param.getDetailedForFailure();
                // A null or empty message becomes an empty string. A brief over 500 characters
                // keeps its first 499, and a detail over 2000 characters keeps its first 1999.
                errorMsg = StringUtils.isEmpty(errorMsg) ? "" : errorMsg.length() > 500 ? errorMsg.substring(0, 499) : errorMsg;
                errorDetailMsg = StringUtils.isEmpty(errorDetailMsg) ? "" : errorDetailMsg.length() > 2000 ? errorDetailMsg.substring(0, 1999) : errorDetailMsg;
                String finalErrorMsg = errorMsg;
                String finalErrorDetailMsg = errorDetailMsg;
                List<DynamicObject> updateEntrys = new ArrayList<>(0);
                for (Object dataId: knoDataIds) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                    dynamicObject.set("id", dataId);
                    dynamicObject.set("datastatus", status);
                    dynamicObject.set("errormsg", handlerMsgLength(finalErrorMsg, 500));
                    // handlerMsgLength trims again for each record: the brief stays at most 499
                    // characters, while a 1999-character detail is cut to its first 999.
                    dynamicObject.set("errormsgdetail", handlerMsgLength(finalErrorDetailMsg, 1000));
                    updateEntrys.add(dynamicObject);
                }
                SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[0]));
            } else {
                // Reached for a status that is neither SUCCESS nor FAILED, once the repository
                // type check has passed.
                throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，状态类型错误。", "KnowLedgeStatusService_3", "ai-gai-core", new Object[0]));

            }
        }

        logger.info("完成批量更新知识数据回调状态");
    }

    /**
     * Returns an empty string for null or empty input and otherwise keeps fewer than maxLength
     * characters. With maxLength 500, a 500-character message becomes 499 characters, and a
     * 499-character message is returned unchanged.
     */
    private String handlerMsgLength(String message, int maxLength) {
        if (StringUtils.isEmpty(message)) {
            return "";
        }
        int length = message.length();
        if (length >= maxLength) {
            return message.substring(0, maxLength - 1);
        }
        return message;
    }


}
