/*
 * Splices a recommendation node in just before a flow's end node, and takes it out again.
 * insertRecommendNode works on JSON text: it parses the flow, sends every transfer that reached
 * the end to the new node, adds one transfer from that node to the end, and serializes the result.
 * removeRecommendNode changes a parsed Flow in place: it drops the RecommendAction nodes, deletes
 * the node's link to the end and points its incoming transfers back at the end. New ids come from
 * getMaxIdInFlow, which scans action and transfer ids together.
 */
package kd.ai.gai.core.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class RecommendNodeUtil {

    //添加推荐节点
    public static String insertRecommendNode(String flowJsonStr,RecommendAction recommendAction) {
        // Blank text, a flow that parses to null, a missing end node or an empty transfer list all
        // return the input unchanged.
        if (StringUtils.isBlank(flowJsonStr)){
            return flowJsonStr;
        }
        Flow flow = JsonUtil.fromJson(flowJsonStr, Flow.class);
        if (flow == null || flow.getEnd()==null || CollectionUtils.isEmpty(flow.getTransfers())){
            return flowJsonStr;
        }
        int maxId = getMaxIdInFlow(flow);//在原有流程中获取最大的Id值
        // New ids sit above every existing id; with a maximum of 12 the node gets 812 and its
        // outgoing transfer gets 912.
        int recommendNodeId = maxId + 800;
        recommendAction.setId(recommendNodeId);

        //推荐节点到结束节点
        Transfer recommendToEnd = new Transfer();
        int recommendToEndId = maxId + 900;
        recommendToEnd.setId(recommendToEndId);
        //获取结束节点
        End end = flow.getEnd();
        int endNodeId = end.getId();

        //找到所有指向结束节点的连接线id
        List<Transfer> transfers = flow.getTransfers();
        List<Integer> recommendTransferInList = new ArrayList<>();
        // Every transfer into the end is redirected, so after insertion the end is reached only
        // through the new node; the ids of these transfers become the node's incoming list.
        for (Transfer transfer : transfers) {
            int toNodeId = transfer.getToNodeId();
            if (toNodeId == endNodeId) {
                transfer.setToNodeId(recommendNodeId);
                recommendTransferInList.add(transfer.getId());
            }
        }
        //更新节点的连接线数据
        recommendAction.setTransferInList(recommendTransferInList);
        recommendToEnd.setFromNodeId(recommendNodeId);
        recommendToEnd.setToNodeId(endNodeId);
        recommendAction.setTransferOutList(Lists.newArrayList(recommendToEndId));
        // The end's incoming list is replaced, not extended, so it holds only the new transfer.
        end.setTransferInList(Lists.newArrayList(recommendToEndId));

        //action 添加推荐节点
        List<Action> actions = flow.getActions();
        // A missing action list is created so that the node can be added.
        actions = actions==null?new ArrayList<>():actions;
        actions.add(recommendAction);
        flow.setActions(actions);
        //transfer添加推荐节点的连接线
        transfers.add(recommendToEnd);
        return JsonUtil.toJson(flow);

    }

    //移除推荐节点
    public static void removeRecommendNode(Flow flow) {
        if (flow == null||flow.getEnd()==null||CollectionUtils.isEmpty(flow.getActions())){
            return;
        }
        RecommendAction recommendAction = null;
        //找到推荐节点并删除
        List<Action> actions = flow.getActions();
        Iterator<Action> actionIterator = actions.iterator();
        // Every RecommendAction is removed, but only the last one found supplies the id used for
        // rewiring.
        while (actionIterator.hasNext()) {
            Action action = actionIterator.next();
            if (action instanceof RecommendAction) {
                recommendAction = (RecommendAction)action;
                actionIterator.remove();
            }
        }
        if (recommendAction == null){
            return;
        }
        int recommendNodeId = recommendAction.getId();

        End end = flow.getEnd();
        int endNodeId = end.getId();

        //删除推荐节点与结束节点的连接线
        List<Transfer> transfers = flow.getTransfers();
        List<Integer> endTransferInList = new ArrayList<>();
        Iterator<Transfer> transferIterator = transfers.iterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            int fromNodeId = transfer.getFromNodeId();
            int toNodeId = transfer.getToNodeId();
            // The transfer from the node to the end is deleted, and continue stops it from being
            // matched by the check below.
            if (fromNodeId == recommendNodeId && toNodeId == endNodeId) {
                transferIterator.remove();
                continue;
            }
            // Transfers that pointed at the node go back to the end, and the end's incoming list
            // is rebuilt from just these ids.
            if(toNodeId == recommendNodeId){
                transfer.setToNodeId(endNodeId);
                endTransferInList.add(transfer.getId());
            }
        }
        //更新结束节点数据
        end.setTransferInList(endTransferInList);
    }

    /**
     * The end node and transfers must be non-null; a null action list is skipped. The result is
     * never less than the end node's id.
     */
    public static int getMaxIdInFlow(Flow flow) {
        int maxId = flow.getEnd().getId();
        List<Action> actions = flow.getActions();
        if (actions != null) {
            for (Action action : actions) {
                maxId = Math.max(action.getId(),maxId);
            }
        }
        List<Transfer> transfers = flow.getTransfers();
        for (Transfer transfer : transfers) {
            maxId = Math.max(transfer.getId(),maxId);
        }
        return maxId;
    }

}
