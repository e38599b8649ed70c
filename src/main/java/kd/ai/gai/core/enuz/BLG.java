/*
 * Enumerates business user groups, each with a group number, a numeric group id and a display
 * name. exists and parse look a constant up by group id with a linear scan over values().
 */
package kd.ai.gai.core.enuz;

/**
 * 业务用户分组
 */
public enum BLG {
    GAIR("AI_GAIR", 2026183729222894592L, "AI开发平台"),
    AGENT("AI_AGENT", 2241514566800492544L, "Agent开发平台"),
    GAI("AI_GAI", 606L, "GPT开发平台"),
    QING_GPT("CP_QING_GPT", 602L, "GPT轻分析助手"),
    GPTAS("PRO_GPTAS", 617L, "GPT员工服务助手"),
    GPTFAS("PRO_GPTFAS", 618L, "GPT财务助手"),
    PRO("PRO", 401L, "专业用户,财务+供应链+制造分组"),
    MOB_MOA("MOB_MOA", 1686976512357612544L, "业务审批用户"),
    CP_DATA("CP_DATA", 12L, "轻分析"),
    PRO_ISC("PRO_ISC", 41L, "集成管理"),
    DI("DI", 1792930307951877120L, "数据智能专业用户分组"),
    MOB_MAI("MOB_MAI", 1686977567610944512L, "BOSS助理"),
    MOB_MAI_KIT("MOB_MAI_KIT", 2050120922160958464L, "BOSS助理特性"),
    AI_DFA_EA("AI_DFA_EA", 2234787411030805504L, "金钥财报企业账号"),
    ASS_KIT("ASS_KIT", 2050114556197342208L, "高级套件"),
    BSS_KIT("BSS_KIT", 2050114092768693248L, "基础套件"),
    PSS_KIT("PSS_KIT", 2050114475599596544L, "专业套件");
    /**
     * The fields are not final, so the setters change the one shared constant for every caller in
     * the JVM.
     */
    private String groupNumber;
    private long groupId;
    private String name;

    BLG(String groupNumber, long groupId, String name) {
        this.groupNumber = groupNumber;
        this.groupId = groupId;
        this.name = name;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns true exactly when parse would return a constant for the same id.
     */
    public static boolean exists(long groupId) {
        for (BLG blg : BLG.values()) {
            if(blg.groupId == groupId){
               return true;
            }
        }
        return false;
    }

    /**
     * Returns the first constant in declaration order whose id matches, so parse(606L) gives GAI.
     * An id with no match gives null, which callers must check.
     */
    public static BLG parse(long groupId) {
        for (BLG blg : BLG.values()) {
            if(blg.groupId == groupId){
                return blg;
            }
        }
        return null;
    }
}
