// Stand-in of the host platform API (kd.bos): one handled task of an approval record (node, assignee, result, opinion).
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getActivityId();

    String getActivityName();

    String getAssignee();

    String getMessage();

    String getResult();
}
