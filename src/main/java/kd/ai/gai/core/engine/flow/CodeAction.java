/*
 * Settings holder for an action node that carries a code text: the source, its language, whether
 * the output is to be parsed as JSON, and input and output variable lists. Fields take only Java's
 * defaults, so enableParseJson starts false and the rest start null.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class CodeAction extends Action {

    public static final String TEST_VALUES = "testValue";

    private String code;
    private boolean enableParseJson;
    private String language; //编程语言
    private List<Var> varList;
    private List<Var> outputVarList;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isEnableParseJson() {
        return enableParseJson;
    }

    public void setEnableParseJson(boolean enableParseJson) {
        this.enableParseJson = enableParseJson;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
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
