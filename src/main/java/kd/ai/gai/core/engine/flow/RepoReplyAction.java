/*
 * Describes a knowledge-reply step: a RepoReplyConfig with the model and reply settings, plus
 * input and output variable lists, all set and read through plain accessors.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * 知识回复
 */
public class RepoReplyAction extends Action {

    /**
     * No default is given, so this stays null until set, whatever defaults RepoReplyConfig itself
     * carries.
     */
    private RepoReplyConfig repoReplyConfig;


    private List<Var> varList;
    private List<Var> outputVarList;


    public RepoReplyConfig getRepoReplyConfig() {
        return repoReplyConfig;
    }

    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig) {
        this.repoReplyConfig = repoReplyConfig;
    }

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
