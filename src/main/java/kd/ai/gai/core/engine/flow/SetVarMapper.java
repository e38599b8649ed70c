/*
 * Maps one input parameter to one output parameter, each as a NodeParamPath. The older fields
 * (node id plus variable name) are still read. Each path getter builds its path on first access
 * from the legacy fields when no path was set, then caches it in the path field. Paths set
 * directly take precedence over the legacy fields.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.bos.dataentity.utils.StringUtils;

public class SetVarMapper implements Serializable {

    // 输入参数相对路径（原Id 方式已不在使用，仅作兼容）
    private NodeParamPath inParamPath;

    // 输出参数相对路径
    private NodeParamPath outParamPath;


    /**
     * Builds lazily: with no path set and a non-empty inVarName, it combines inNodeId as a string
     * with the migrated name. For example, inNodeId 5 and inVarName "x" give a path for node "5".
     * The result is stored, so later changes to the legacy fields are ignored. If inVarName is
     * empty as well, it returns null.
     */
    public NodeParamPath getInParamPath() {
        if (this.inParamPath == null && StringUtils.isNotEmpty(inVarName)) {
            this.inParamPath = new NodeParamPath(String.valueOf(inNodeId), LegacyMigrationHelper.migrateParamName(inVarName));
        }
        return inParamPath;
    }

    /**
     * Same lazy build and caching as getInParamPath, using outNodeId and outVarName.
     */
    public NodeParamPath getOutParamPath() {
        if (this.outParamPath == null && StringUtils.isNotEmpty(outVarName)) {
            this.outParamPath = new NodeParamPath(String.valueOf(outNodeId), LegacyMigrationHelper.migrateParamName(outVarName));
        }
        return outParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }

    public void setOutParamPath(NodeParamPath outParamPath) {
        this.outParamPath = outParamPath;
    }


    // 旧的节点Id与变量名字段，用于兼容旧数据，在取路径时迁移为参数路径
    private int inNodeId = -1;
    private String inVarName;
    /**
     * No initializer, so this defaults to 0, unlike inNodeId's -1. An unset id turns into node "0"
     * in a built path.
     */
    private int outNodeId;
    private String outVarName;


    public int getInNodeId() {
        return this.inNodeId;
    }

    public void setInNodeId(final int inNodeId) {
        this.inNodeId = inNodeId;
    }

    public String getInVarName() {
        return this.inVarName;
    }

    public void setInVarName(final String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return this.outNodeId;
    }

    public void setOutNodeId(final int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return this.outVarName;
    }

    public void setOutVarName(final String outVarName) {
        this.outVarName = outVarName;
    }
}
