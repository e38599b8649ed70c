// Stand-in of the host platform API (kd.bos): a group of approval record items (one node step) and its decision type.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getGroup();

    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
