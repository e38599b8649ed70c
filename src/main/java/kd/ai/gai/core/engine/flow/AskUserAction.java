/*
 * Action node settings for asking the user: the variables it uses and produces, plus two flags for
 * whether the user may enter custom content and whether the SSE stream closes automatically when
 * the reply ends. Both flags start as true, so an instance that never sets them allows free input
 * and closes the stream. The variable lists start null.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class AskUserAction extends Action {

    private List<Var> varList;
    private List<Var> outputVarList;

    /**
     * 允许用户输入自定义内容
     */
    private boolean allowUserInput = true;

    /**
     * 回复结束是否自动结束SSE
     */
    private boolean sseAutoClose = true;

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public boolean isAllowUserInput() {
        return allowUserInput;
    }

    public void setAllowUserInput(boolean allowUserInput) {
        this.allowUserInput = allowUserInput;
    }

    public boolean isSseAutoClose() {
        return sseAutoClose;
    }

    public void setSseAutoClose(boolean sseAutoClose) {
        this.sseAutoClose = sseAutoClose;
    }
}
