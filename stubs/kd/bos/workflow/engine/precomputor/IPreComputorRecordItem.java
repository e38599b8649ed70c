// Stand-in of the host platform API (kd.bos): one precomputed (expected) node of a running process and its participants.
package kd.bos.workflow.engine.precomputor;

import java.util.List;

public interface IPreComputorRecordItem {
    String getActivityId();

    String getActivityName();

    List<Long> getParticipants();

    String getParticipantNames();
}
