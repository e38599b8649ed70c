/*
 * Describes a named condition as a list of rows joined by AND or OR. Each row compares a left
 * parameter, given either as a node id plus variable name or as a NodeParamPath, with a literal
 * text or a right parameter. The comparison uses an Operator that converts both ways to the
 * platform filter's CompareTypeEnum. The path getters build a NodeParamPath from the id and name
 * on first call and cache it, so rows that hold only id and name still yield a path.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.exception.KDBizException;

public class Condition implements Serializable {

    private String name;
    private String desc;
    private RelationType relation;
    private List<Row> conditionRows;

    /**
     * Each constant carries the symbol text that toString returns and that parse matches against.
     */
    public static enum Operator {
        GT(">"),
        GET(">="),
        LT("<"),
        LET("<="),
        NE("!="),

        EQ("=="),

        ISNULL("== null"),

        ISNOTNULL("!= null");

        String value;

        Operator(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * 兼容过滤条件使用的比较符
         */
        public CompareTypeEnum toCompareTypeEnum(){
            // All eight constants have a case, so the trailing null is reached only if a constant
            // is added without one.
            switch (this){
                case EQ:
                    return CompareTypeEnum.EQUAL;
                case NE:
                    return CompareTypeEnum.NOTEQUAL;
                case GT:
                    return CompareTypeEnum.GREATER;
                case GET:
                    return CompareTypeEnum.GREATEROREQUAL;
                case LT:
                    return CompareTypeEnum.LESS;
                case LET:
                    return CompareTypeEnum.LESSOREQUAL;
                case ISNULL:
                    return CompareTypeEnum.ISNULL;
                case ISNOTNULL:
                    return CompareTypeEnum.ISNOTNULL;

            }
            return null;
        }

        /**
         * Matches the symbol, not the constant name, ignoring case: ">=" gives GET, "== NULL"
         * gives ISNULL, and "GET" or null gives null.
         */
        public static Operator parse(String operatorStr) {
            for (Operator  op : Operator .values()) {
                if(op.value.equalsIgnoreCase(operatorStr)){
                    return op;
                }
            }
            return null;
        }

        public static Operator fromCompareTypeEnum(CompareTypeEnum compareTypeEnum){
           // Reverses toCompareTypeEnum for the eight supported comparisons. Any other value looks
           // up its display name in the filter metadata and throws KDBizException naming it, and a
           // null argument throws NullPointerException at the switch.
           switch (compareTypeEnum){
               case EQUAL:
                   return EQ;
               case NOTEQUAL:
                   return NE;
               case GREATER:
                   return GT;
               case GREATEROREQUAL:
                   return GET;
               case LESS:
                   return LT;
               case LESSOREQUAL:
                   return LET;
               case ISNULL:
                   return ISNULL;
               case ISNOTNULL:
                   return ISNOTNULL;
               default:
                   CompareType compareType =  FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
                   throw new KDBizException(String.format("任务编排暂不支持比较符[%s]",compareType.getName().getLocaleValue()));
           }
        }
    }

    public enum ValueType{
        // 文本类型
        TEXT,
        // 数值
        DECIMAL,
        // 参数
        PARAM
    }

    public enum RelationType{
        AND,
        OR
    }

    /**
     * Each side exists in two forms, a node id plus variable name and a NodeParamPath; the int ids
     * default to 0 when unset.
     */
    public static class Row implements Serializable {
        private int leftNodeId;
        private String leftVarName;
        private Operator operator;

        private ValueType valueType;
        private String text;

        private int rightNodeId;
        private String rightVarName;

        private NodeParamPath leftParamPath;


        private NodeParamPath rightParamPath;

        @Deprecated
        public int getLeftNodeId() {
            return leftNodeId;
        }

        public void setLeftNodeId(int leftNodeId) {
            this.leftNodeId = leftNodeId;
        }

        /**
         * 过期方法： 请使用 {getLeftParamPath}
         */
        @Deprecated
        public String getLeftVarName() {
            return leftVarName;
        }

        public void setLeftVarName(String leftVarName) {
            this.leftVarName = leftVarName;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }


        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Deprecated
        public int getRightNodeId() {
            return rightNodeId;
        }

        public void setRightNodeId(int rightNodeId) {
            this.rightNodeId = rightNodeId;
        }

        @Deprecated
        public String getRightVarName() {
            return rightVarName;
        }

        public void setRightVarName(String rightVarName) {
            this.rightVarName = rightVarName;
        }

        /**
         * A row passes when it has an operator and a left side in either form; the right side and
         * value type are not checked, so ISNULL and ISNOTNULL rows pass without one.
         */
        public boolean check() {
            if((leftVarName == null && leftParamPath == null) || operator == null){
                return false;
            }
            return true;
        }

        public NodeParamPath getLeftParamPath() {
            // An explicitly set path wins. Otherwise a non-empty name builds one and caches it:
            // leftNodeId 3 with name "x" gives node "3" and the name returned by migrateParamName.
            // An empty name with no path gives null.
            if (leftParamPath == null && StringUtils.isNotEmpty(leftVarName)) {
                leftParamPath = new NodeParamPath(String.valueOf(leftNodeId), LegacyMigrationHelper.migrateParamName(leftVarName));
            }
            return leftParamPath;
        }

        public void setLeftParamPath(NodeParamPath leftParamPath) {
            this.leftParamPath = leftParamPath;
        }

        public NodeParamPath getRightParamPath() {
            // Same lazy derivation for the right side; once the path is cached, later
            // setRightNodeId or setRightVarName calls no longer change what this returns.
            if (rightParamPath == null && StringUtils.isNotEmpty(rightVarName)) {
                rightParamPath = new NodeParamPath(String.valueOf(rightNodeId), LegacyMigrationHelper.migrateParamName(rightVarName));
            }
            return rightParamPath;
        }

        public void setRightParamPath(NodeParamPath rightParamPath) {
            this.rightParamPath = rightParamPath;
        }

    }


    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }

    public RelationType getRelation() {
        return relation;
    }

    public void setRelation(RelationType relation) {
        this.relation = relation;
    }
}
