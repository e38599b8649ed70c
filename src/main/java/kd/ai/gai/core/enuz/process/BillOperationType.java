/*
 * Bill operations, each tied to a lowercase type string. parse maps the string back to a constant.
 */
package kd.ai.gai.core.enuz.process;

import java.util.Objects;

public enum BillOperationType {
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    ENABLE("enable"),
    DISABLE("disable"),
;

    private final String type;

    BillOperationType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Objects.equals accepts null without throwing, so parse(null) returns null. Matching is
     * case-sensitive: "SUBMIT" returns null while "submit" returns SUBMIT.
     */
    public static BillOperationType parse(String type){
        for(BillOperationType bot :  BillOperationType.values()){
            if(Objects.equals(bot.type,type)){
                return bot;
            }
        }
        return null;
    }
}
