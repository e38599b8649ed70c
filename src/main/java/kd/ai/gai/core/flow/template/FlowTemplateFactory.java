/*
 * Reads process templates through the business data service. It lists enabled templates ordered by
 * group, loads one template by id into a FlowTemplate, and counts a template's nodes by decoding
 * its flow. The count includes start, end and every action except recommend actions.
 */
package kd.ai.gai.core.flow.template;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTemplateFactory {

    private static final Logger log = LoggerFactory.getLogger(FlowTemplateFactory.class);

    /**
     * 查询流程模板库
     */
    public static DynamicObject[] getFlowTemplateList() {
        // The enable field is compared with the string form of the YES key.
        QFilter enableFilter = new QFilter("enable", "=", String.valueOf(EnableEnum.YES.getKey()));
        // The selected fields do not include "flow", so these rows carry no template content;
        // getTemplateById is needed for that.
        return BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId(), "id,name,number,servicedesc,group,ispreset",
                new QFilter[]{enableFilter}, "group");
    }

    /***
     * 通过流程模板ID，获取流程模板信息
     * @param id 流程模板表单ID
     */
    public static Optional<FlowTemplate> getTemplateById(Long id) {
        DynamicObject templateDO;
        try {
            // A load failure is logged and returned as empty, the same as a missing record, so
            // callers cannot tell the two apart.
            templateDO = BusinessDataServiceHelper.loadSingle(id,
                    GaiFormIdEnum.GAI_PROCESS_TEMPLATE.getId());
            if (templateDO == null) {
                return Optional.empty();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return Optional.empty();
        }
        String pkValue = String.valueOf(templateDO.getPkValue());
        // A null ispreset is treated as false by BooleanUtils.isTrue.
        Boolean preset = templateDO.getBoolean("ispreset");
        String name = templateDO.getString("name");
        String desc = templateDO.getString("servicedesc");
        // The "flow" field becomes the base64 content that FlowTemplate.getFlow decodes.
        String flow = templateDO.getString("flow");
        return Optional.of(new FlowTemplate(BooleanUtils.isTrue(preset), pkValue, name, desc, flow));
    }

    /**
     * 获取流程模版的节点数量
     *
     * @param flowTemplate 流程模版
     */
    public static int getNodeNumByTemplateId(FlowTemplate flowTemplate) {
        // For example, a flow with start, end and three actions, one of them a RecommendAction,
        // counts 4; a null template or flow counts 0.
        int nodeNum = 0;
        if (flowTemplate == null) {
            return nodeNum;
        }
        // The content is decoded again on each call.
        Flow flow = flowTemplate.getFlow();
        if (flow == null) {
            return nodeNum;
        }
        Start start = flow.getStart();
        if (start != null) {
            nodeNum++;
        }
        End end = flow.getEnd();
        if (end != null) {
            nodeNum++;
        }

        List<Action> actions = flow.getActions();
        // A null or empty action list leaves only the start and end count.
        if (CollectionUtils.isEmpty(actions)) {
            return nodeNum;
        }
        for (Action action : actions) {
            // 推荐节点不计数
            if (action instanceof RecommendAction) {
                continue;
            }
            nodeNum++;
        }
        return nodeNum;
    }

}
