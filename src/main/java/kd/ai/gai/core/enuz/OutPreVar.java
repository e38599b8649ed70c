/*
 * Defines two predefined output variables, pairing each variable key with a display name and an
 * output field type, which is STRING for both.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;

public enum OutPreVar {
    GPT_OUTPUT("prompt_output", "GPT提示输出", OutFieldType.STRING),
    RESONING_OUTPUT("reasoning_output", "推理过程输出", OutFieldType.STRING);

    private String var;
    private String name;
    private OutFieldType type;

    OutPreVar(String var, String name, OutFieldType type) {
        this.var = var;
        this.name = name;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    /**
     * The setters change the shared constant for every caller in the JVM.
     */
    public void setVar(String var) {
        this.var = var;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OutFieldType getType() {
        return type;
    }

    public void setType(OutFieldType type) {
        this.type = type;
    }
}
