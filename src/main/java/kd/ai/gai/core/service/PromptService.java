/*
 * Loads a prompt record by id and maps it into the Prompt the engine runs: text, ownership, memory
 * and encryption settings, model, style, linked repositories and variable lists. getById does the
 * loading and checks. llmOf resolves the model, falling back to the gateway's model service
 * catalogue. setStyle turns the stored style into an enum plus flags, and entries lets optional
 * entry collections be absent.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.constant.PromptKeyConst;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptInVar;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Prompts as the engine runs them, read from their records (gai_prompt).
 */
public class PromptService {

    private static final String USEORG = "useorg";
    private static final String CREATETIME = "createtime";
    /** Number of the model (LLM) the prompt's model service runs. */
    private static final String LLM_NUMBER = "llm";

    private PromptService() {
    }

    /**
     * The prompt of the record with this id: its text (prompt_tag, else prompt), model service
     * (language_model) and model, style, memory, encryption flag, knowledge repositories and
     * input and output variables. A zero id or a missing record is refused.
     */
    public static Prompt getById(long id) {
        // Checked before loading, so a zero or negative id fails with NO_PROMPT_ID instead of
        // reaching a cache lookup.
        GaiExceptionUtil.checkCondition(id > 0, GaiErrorCode.NO_PROMPT_ID);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, GaiFormIdEnum.GAI_PROMPT.getId());
        GaiExceptionUtil.checkCondition(obj != null, GaiErrorCode.NO_PROMPT);

        Prompt prompt = new Prompt(id);
        prompt.setNumber(obj.getString(PromptKeyConst.NUMBER));
        prompt.setName(obj.getString(PromptKeyConst.NAME));
        prompt.setDesc(obj.getString(PromptKeyConst.DESC));
        DynamicObject org = obj.getDynamicObject(USEORG);
        prompt.setUseorg(org == null ? null : String.valueOf(org.getPkValue()));
        prompt.setCreateTime(obj.getDate(CREATETIME));
        String text = obj.getString(PromptKeyConst.PROMPT_TAG);
        prompt.setPrompt(StringUtils.isNotEmpty(text) ? text : obj.getString(PromptKeyConst.PROMPT));
        prompt.setRemembercount(obj.getInt(PromptKeyConst.REMEMBERCOUNT));
        prompt.setEncrypt(obj.getBoolean(PromptKeyConst.ISENCRYPTED));

        String serviceNumber = obj.getString(PromptKeyConst.LANGUAGE_MODEL);
        prompt.setServiceNumber(serviceNumber);
        // Resolved while loading, so a prompt whose model service cannot be found or mapped fails
        // here with a KDBizException.
        prompt.setLlm(llmOf(obj.getString(LLM_NUMBER), serviceNumber));
        setStyle(prompt, obj.getString(PromptKeyConst.MODEL_STYLE));

        List<Long> repoIds = new ArrayList<>();
        for (DynamicObject row : entries(obj, PromptKeyConst.ENTRY_PROMPT_REPO_CONFIG)) {
            long repoId = row.getLong(PromptKeyConst.ENTRY_PROMPT_REPO_CONFIG_REPOID);
            // Rows whose repository id reads 0 are skipped, so the list holds only real ids, in
            // row order.
            if (repoId != 0L) {
                repoIds.add(repoId);
            }
        }
        prompt.setRepoIds(repoIds);

        List<PromptInVar> inVars = new ArrayList<>();
        for (DynamicObject row : entries(obj, PromptKeyConst.ENTRY_VAR_CONFIGS)) {
            PromptInVar var = new PromptInVar();
            var.setVar(row.getString(PromptKeyConst.ENTRY_VAR_CONFIGS_VAR));
            var.setName(row.getString(PromptKeyConst.ENTRY_VAR_CONFIGS_VAR_NAME));
            var.setType(row.getString(PromptKeyConst.ENTRY_VAR_CONFIGS_VAR_TYPE));
            inVars.add(var);
        }
        prompt.setPromptInVarList(inVars);

        List<PromptOutVar> outVars = new ArrayList<>();
        for (DynamicObject row : entries(obj, PromptKeyConst.ENTRY_OUT_VAR_CONFIGS)) {
            PromptOutVar var = new PromptOutVar();
            var.setVar(row.getString(PromptKeyConst.ENTRY_OUT_VAR_CONFIGS_VAR));
            var.setName(row.getString(PromptKeyConst.ENTRY_OUT_VAR_CONFIGS_VAR_NAME));
            var.setType(row.getString(PromptKeyConst.ENTRY_OUT_VAR_CONFIGS_VAR_TYPE));
            // Set only when the row has the property; otherwise PromptOutVar keeps its own
            // default.
            if (row.containsProperty(PromptKeyConst.ENTRY_OUT_JSON_ANALYSIS)) {
                var.setJsonAnalysis(row.getBoolean(PromptKeyConst.ENTRY_OUT_JSON_ANALYSIS));
            }
            outVars.add(var);
        }
        prompt.setPromptOutVarList(outVars);
        return prompt;
    }

    /**
     * The model of the record, else the model of its model service (as the gateway's catalogue
     * names it), else the service number read as a model number.
     */
    private static LLM llmOf(String llmNumber, String serviceNumber) {
        // An empty number skips parsing. When the record's own model parses, the service is never
        // queried, while a number that parses to null falls through to the service lookup.
        LLM llm = StringUtils.isEmpty(llmNumber) ? null : LLM.parse(llmNumber);
        // With neither a model nor a service number the result is null, so a prompt can load
        // without a model.
        if (llm != null || StringUtils.isEmpty(serviceNumber)) {
            return llm;
        }
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.NO_AICC_SERVICE);
        }
        String number = (String) service.get("llm");
        // A service entry whose llm is empty falls back to the service number. For example,
        // serviceNumber "abc" tries LLM.parse("abc"), and if that is null too the load fails with
        // NO_LLM_4_AICC_SERVICE.
        llm = LLM.parse(StringUtils.isEmpty(number) ? serviceNumber : number);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(number));
        }
        return llm;
    }

    /**
     * model_style names a style (creativity, balance, precision); a JSON object there holds the
     * custom model parameters.
     */
    private static void setStyle(Prompt prompt, String modelStyle) {
        LlmStyle style = LlmStyle.parse(modelStyle);
        // Text that is no known style but starts with "{" after trimming is taken as custom
        // parameters and stored trimmed, so "  {...}" becomes CUSTOM with customStyle "{...}".
        if (style == null && StringUtils.isNotEmpty(modelStyle) && modelStyle.trim().startsWith("{")) {
            style = LlmStyle.CUSTOM;
            prompt.setCustomStyle(modelStyle.trim());
        }
        if (style == null) {
            // Anything else, empty text included, ends up as BALANCE.
            style = LlmStyle.BALANCE;
        }
        prompt.setLlmStyle(style);
        // At most one of the three flags is true, and for CUSTOM all three are false.
        prompt.setCreativity(style == LlmStyle.CREATIVITY);
        prompt.setBalance(style == LlmStyle.BALANCE);
        prompt.setPrecision(style == LlmStyle.PRECISION);
    }

    private static List<DynamicObject> entries(DynamicObject obj, String entry) {
        // A form without the entry property yields an empty list rather than failing, so the loops
        // in getById always have something to iterate.
        DynamicObjectCollection rows = obj.containsProperty(entry) ? obj.getDynamicObjectCollection(entry) : null;
        return rows == null ? new ArrayList<>() : rows;
    }
}
