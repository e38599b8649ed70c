/*
 * Looks up the approval comments of the last workflow nodes for one or more bills and hands them
 * back through the same parameter map. The "ids" entry is parsed as a JSON array of bill ids, and
 * each id is queried through WorkflowServiceHelper. Ids that have comments are collected into a
 * map keyed by id. That map is serialized under "workFlowLastNodesCommentResult" in the caller's
 * map, which is then returned, so the input map is modified in place.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.Comment;

/**
 * 查询单据流程最后节点的审批意见
 */
public class WorkFlowLastNodesCommentAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(WorkFlowLastNodesCommentAction.class);
    // 单据 id
    private static final String PARAM_BUSINESS_KEY = "ids";


    private static final String RESULT_WORK_FLOW = "workFlowLastNodesCommentResult";
    private static final String RESULT_WORK_FLOW_MARKDOWN = "markdown";


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // A null map cannot carry results back, so an empty immutable map is returned instead.
        if (params == null) {
            logger.warn("【WorkFlowLastNodesCommentAction】Input parameters are null");
            return Collections.emptyMap();
        }

        // 单据 id
        String businessKey = params.get(PARAM_BUSINESS_KEY);
        Map<String, List<Comment>> result = null;
        if (StringUtils.isNotEmpty(businessKey)) {
            logger.info("【WorkFlowLastNodesCommentAction】Input parameters:{}", JsonUtil.toJson(params));
            // 查询流程的最后节点的评论
            TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
            // Expects text such as ["1001","1002"]; if the list comes back null or empty, result
            // stays null and that null is what gets serialized below.
            List<String> idList = JSON.parseObject(businessKey, typeRef);
            if (idList != null && !idList.isEmpty()) {
                // 根据 id 查询审批流程
                result = new HashMap<>(idList.size());

                for (String id : idList) {
                    List<Comment> lastNodesComment = WorkflowServiceHelper.getLastNodesComment(id);
                    // Ids without comments are left out of the map rather than stored with an
                    // empty list, so the result can hold fewer keys than there were ids.
                    if (lastNodesComment != null && !lastNodesComment.isEmpty()) {
                        result.put(id, lastNodesComment);
                    } else {
                        logger.warn("【WorkFlowLastNodesCommentAction】lastNodesComment is null");
                    }
                }
            }
        } else {
            logger.info("【WorkFlowLastNodesCommentAction】bizId is Empty");
            result = Collections.emptyMap();
        }

        params.put(RESULT_WORK_FLOW, JsonUtil.toJson(result));
        logger.info("【WorkFlowLastNodesCommentAction】response params :{}", JsonUtil.toJson(params));
        return params;
    }
}
