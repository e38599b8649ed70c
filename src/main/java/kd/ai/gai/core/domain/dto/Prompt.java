/*
 * Holds one prompt's settings as a mutable, serializable record. The settings cover identity and
 * naming, the chosen model and style, and several boolean flags. They also cover the prompt text,
 * its input and output variable lists, and knowledge-base and chunk ids. The class-level Lombok
 * @Getter generates a getter for every instance field. Setters are written by hand or added by
 * field-level @Setter. No method reads or changes a field other than its own, so values can be set
 * in any order.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import lombok.Getter;
import lombok.Setter;

@Getter
public class Prompt implements Serializable {
    /**
     * The fixed serialVersionUID keeps streams written earlier readable after compatible edits.
     * Changing it makes Java serialization reject instances written with the old value.
     */
    @Serial
    private static final long serialVersionUID = -2474331610527736961L;
    private long id;
    private String name;
    private String number;
    private String useorg;
    private String desc;
    private int remembercount;
    private boolean currency;
    private boolean dev_assistant;
    private boolean business_assistant;
    private boolean creativity;
    private boolean balance;
    private boolean precision;
    private String serviceNumber;
    private LLM llm;
    private LlmStyle llmStyle;
    private String customStyle;
    /**
     * Lombok generates no setter here, because setRepoIds with this name is written by hand below.
     */
    @Setter
    private List<Long> repoIds;

    private Date createTime;

    /**
     * Lombok names the getter of a boolean field that starts with "is" isEncrypt(), not
     * isIsEncrypt(). With the hand-written setEncrypt, the accessor pair is isEncrypt/setEncrypt.
     */
    private boolean isEncrypt;

    /**
     * Sets only id. Every other field keeps its Java default, except promptType, which starts at
     * -1.
     */
    public Prompt(long id) {
        this.id = id;
    }

    public Prompt() {

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public void setPromptInVarList(List<PromptInVar> promptInVarList) {
        this.promptInVarList = promptInVarList;
    }

    /**
     * Both variable lists stay null until their setters run, so code that iterates them must
     * handle null on a fresh instance.
     */
    private List<PromptInVar> promptInVarList;

    /**
     * Java serialization writes the assigned lists with the prompt, so their elements must be
     * serializable for writeObject to succeed.
     */
    private List<PromptOutVar> promptOutVarList;

    public List<PromptInVar> getPromptInVarList() {
        return promptInVarList;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUseorg(String useorg) {
        this.useorg = useorg;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCurrency(boolean currency) {
        this.currency = currency;
    }

    public void setDev_assistant(boolean dev_assistant) {
        this.dev_assistant = dev_assistant;
    }

    public void setBusiness_assistant(boolean business_assistant) {
        this.business_assistant = business_assistant;
    }

    public void setCreativity(boolean creativity) {
        this.creativity = creativity;
    }

    public void setBalance(boolean balance) {
        this.balance = balance;
    }

    public void setPrecision(boolean precision) {
        this.precision = precision;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    private String prompt;

    @Getter
    @Setter
    private List<Long> chunkIdList;

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    /**
     * Boxed Boolean, so it has three states: null until setReference is called, then true or
     * false. Unboxing a null getReference() result throws NullPointerException.
     */
    @Setter
    private Boolean reference;
    /**
     * Starts at -1, not 0, so a prompt whose type was never set can be told apart from one
     * explicitly set to 0.
     */
    private int promptType = -1;

    public void setPromptType(int promptType) {
        this.promptType = promptType;
    }


    public void setCustomStyle(String customStyle) {
        this.customStyle = customStyle;
    }
}
