// Stand-in of the host platform API (kd.bos): the precomputed remaining path of a process instance.
package kd.bos.workflow.engine.precomputor;

import java.util.List;

public interface IPreComputorRecord {
    Long getProcessInstanceId();

    List<IPreComputorRecordItem> getPcrData();
}
