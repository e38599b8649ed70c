/*
 * Request for a repository reply node, identified by flow id and node id and carrying that node's
 * RepoReplyConfig, plus two mode flags.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;

public class RepoReplyMessage extends Message {
    private long flowId;
    private int nodeId;

    private RepoReplyConfig repoReplyConfig;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public RepoReplyConfig getRepoReplyConfig() {
        return repoReplyConfig;
    }

    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig) {
        this.repoReplyConfig = repoReplyConfig;
    }

    /**
     * The defaults mean a newly built message reports isStream true and isSync false until the
     * setters change them.
     */
    private boolean isStream = true;

    private boolean isSync = false;

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }
}
