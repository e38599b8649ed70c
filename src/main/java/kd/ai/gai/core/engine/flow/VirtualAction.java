/*
 * Virtual node whose constructor sets the id and name fields inherited from Action.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 虚拟节点
 */
public class VirtualAction extends Action{

    public VirtualAction(int id, String name) {
        this.id = id;
        this.name = name;
    }
    
}
