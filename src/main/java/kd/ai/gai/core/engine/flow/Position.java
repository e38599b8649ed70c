/*
 * Serializable class with no fields, so an instance carries no data beyond its type.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * Where the designer draws a node (Node.getPostion/setPostion). The engine reads nothing from it.
 */
public class Position implements Serializable {

    private static final long serialVersionUID = 5236985520387764153L;
}
