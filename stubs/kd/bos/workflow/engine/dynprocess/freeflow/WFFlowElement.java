// Stand-in of the host platform API (kd.bos): one node of a process definition (id, name, type, following nodes).
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WFFlowElement implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String type;
    private List<String> nextNodes = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<String> getNextNodes() { return nextNodes; }
    public void setNextNodes(List<String> nextNodes) { this.nextNodes = nextNodes; }
}
