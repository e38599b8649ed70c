/*
 * Declares eight flow request action names, from init to loadFlowTemplate.
 */
package kd.ai.gai.core.enuz;

public enum FlowRequestActionType {
    init,
    editFlow,
    newNode,
    delNode,
    editNode,
    saveFlow,
    exitFlow,
    loadFlowTemplate;
}
