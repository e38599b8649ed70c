/*
 * Decides whether the current user may use an AI platform business record (prompt, process,
 * repository, agent and others), and filters sets of record ids by that decision. Both public
 * methods go through checkLicData, which validates the parameters and reads the license groups
 * bound to the record's control-list entry. When no groups are bound, it falls back through
 * tenant-level group checks to the V7, V6, V5-whitelist and gray-release rules, in that order.
 * Exceptions inside the check become a failed LicenseResult carrying an ErrorCode; checkLic turns
 * a failure back into a KDBizException, while getUseBizIds drops the failing ids. Every per-user
 * check reads the user id from the current RequestContext.
 */
package kd.ai.gai.core.helper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.LicenseResult;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @Description gpt 平台许可 License Helper
 */
public class GPTLicenseHelper {

    private final static Log logger = LogFactory.getLog(GPTLicenseHelper.class);

    /**
     * Application id passed to LicenseCache, together with the record key, to find the license
     * groups bound to that record.
     */
    public final static String GAI_APP_ID = "3ACHGCGWU9MJ";

    /**
     * Repository code. It is the only code accepted without a data id, and its control-list key
     * has no id appended.
     */
    public final static String REPO_CODE = "ai_gai_reporag";

    public final static String PROCESS_CODE = "gai_process";

    public final static String PROMPT_CODE = "gai_prompt";
    public static final String AGENT_CODE = "gai_agent";

    public static final String ASSISTANT_CODE = "gai_assistant";
    public final static String TOOL_CODE = "gai_tool";

    /**
     * Group id for the per-user check in checkLicByV7AI. The tenant-level check in checkLicData
     * uses the group number AI_GAIR_GROUP_NUM instead.
     */
    public final static long AI_GAIR_GROUP_ID = 2026183729222894592L;

    /**
     * Group numbers checked tenant-wide; if either one is licensed, the V7 per-user rule decides.
     */
    public final static String AI_GAIR_GROUP_NUM = "AI_GAIR";
    public final static String AI_AGENT_GROUP_NUM = "AI_AGENT";

    /**
     * Per-user fallback group, checked only after the AI_GAIR group check does not pass.
     */
    public final static long AI_AGENT_GROUP_ID = 2241514566800492544L;

    public final static long AI_GAID_GROUP_ID = 606L;

    /**
     * Prompt record that passes the V7 rule without any group check.
     */
    public static final long MAIN_PROMPT_ID =  2002989110637102080L;


    /**
     * 校验数据List对应的License 同时返回有License 的数据IDS
     */
    public static Set<Long> getUseBizIds(String bizObjCode, Set<Long> bizIds) {
        String version = LicenseServiceHelper.getProductVersion();
        logger.info("【Agent 平台许可】许可版本：{},业务单据编码：{},数据IDs:{}", version,bizObjCode,JsonUtil.toJson(bizIds));

        // The TreeSet returns ids in ascending order and drops duplicates. Each id is checked on
        // its own, and checkLicData turns exceptions into failed results, so an id that errors is
        // simply left out instead of aborting the loop.
        Set<Long> useBizIds = new TreeSet<>();
        for (Long bizId : bizIds) {
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (licenseResult.isHasLicense()) {
                useBizIds.add(bizId);
            }

        }
        logger.info("【Agent 平台许可】,许可版本：{},业务单据编码：{},过滤后可用清单数据：{}。", version, bizObjCode,JsonUtil.toJson(useBizIds));
        return useBizIds;
    }

    /**
     * 校验单条数据的License，并检查当前用户隐私协议签署情况，无License 时抛出异常
     */
    public static boolean checkLic(String bizObjCode, Long bizId) {
        try {
            LicenseResult licenseResult = checkLicData(bizObjCode, bizId);
            if (licenseResult != null && !licenseResult.isHasLicense()) {
                // The failed result's own error code becomes the exception, so callers see the
                // specific reason: a bad parameter, a missing group, or the group names required.
                throw new KDBizException(licenseResult.getErrorCode());
            }
            //检查隐私协议
            logger.info("【Agent 平台许可】隐私协议相关签署检查-开始", bizObjCode,bizId);
            // The privacy agreement is checked only after the license passes; a failure there
            // propagates through the same catch.
            GptPrivacyHelper.checkCurrUserPrivacy();
            logger.info("【Agent 平台许可】隐私协议相关签署检查-结束", bizObjCode,bizId);
        }  catch (Exception e){
            logger.error("【Agent 平台许可】检查异常，业务单据编码:{},数据ID:{},errMsg:{}",bizObjCode,bizId,e.getMessage(),e);
            // The exception is logged and rethrown unchanged, so callers still receive the
            // original exception type and code.
            throw e;
        }
        return true;
    }

    private static LicenseResult checkLicData(String bizObjCode, Long bizId) {
        try {
            String version = LicenseServiceHelper.getProductVersion();
            logger.info("【Agent 平台许可】检查开始，许可版本：{},业务单据编码：{},数据ID:{}", version, bizObjCode, bizId);


            // An empty code returns a parameter error before any license lookup.
            if (StringUtils.isEmpty(bizObjCode)) {
                String message = ResManager.loadKDString("参数【业务单据编码】异常", "GPTLicenseHelper_1", "ai-gai-core", new Object[0]);
               ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,message);
                return LicenseResult.fail(errorCode);
            }

            // Every code other than the repository code needs a nonzero id. For example,
            // ("gai_prompt", 0) fails here, while ("ai_gai_reporag", null) continues.
            if (!REPO_CODE.equalsIgnoreCase(bizObjCode) && (bizId == null || bizId == 0)) {
                String message = ResManager.loadKDString("参数【单据数据ID】异常", "GPTLicenseHelper_2", "ai-gai-core", new Object[0]);
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,message );
                return LicenseResult.fail(errorCode);
            }


            // Control-list key, e.g. "gai_prompt-123" for code gai_prompt and id 123.
            String bizObjID = buildBizObjID(bizObjCode, bizId);
            long currUserId = RequestContext.get().getCurrUserId();
            LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(GAI_APP_ID, bizObjID);
            // Groups bound to this record for the current product version. A non-empty set means
            // only these groups decide the result.
            Set<Long> useAppGroupIds = licenseGroupCtrl.getCurVersionGroups();
            logger.info("【Agent 平台许可】许可版本：{},业务单据编码：{},数据ID:{}，控制清单绑定许可分组IDS:{}", version, bizObjCode, bizId,JsonUtil.toJson(useAppGroupIds));
            int useSize = useAppGroupIds.size();
            // Default failure; every branch below replaces it or returns its own result.
            LicenseResult licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            if(useSize > 0) {

                boolean use = false;
                // The loop does not stop at the first match, so every bound group is queried;
                // passing any one of them is enough.
                for (Long groupId : useAppGroupIds) {
                    LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, groupId);
                    Boolean hasLicense = licenseCheckResult.getHasLicense();
                    if (hasLicense) {
                        use = true;
                    }
                }
                if (!use) {
                    // Builds the list of group names for the error. For groups A, B and C the text
                    // is "A、B、C" followed by the suffix loaded under key GPTLicenseHelper_3; a
                    // single group gives just its name. getLicNameById throws if a group record is
                    // missing, and the outer catch turns that into a failure with its error code.
                    int count = 1;
                    StringBuilder msg = new StringBuilder();
                    for (Long groupId : useAppGroupIds) {
                        String licName = getLicNameById(groupId);
                        if (count == useSize) {
                            msg.append(licName);
                            if (useSize > 1) {
                                String message = ResManager.loadKDString("其中一个", "GPTLicenseHelper_3", "ai-gai-core", new Object[0]);
                                msg.append(message);
                            }
                        } else {
                            msg.append(licName).append('、');
                        }
                        count++;
                    }

                    ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR,msg.toString());
                    return LicenseResult.fail(errorCode);
                }

                return LicenseResult.ok();
            }
            //没有控制分组绑定清单
            else {
                // No groups are bound, so tenant-level groups decide. If either AI_GAIR or
                // AI_AGENT is licensed, the V7 per-user rule runs. Otherwise a licensed AI_GAI
                // selects the V6 rule, and failing that the V5 whitelist and then the gray check
                // apply.
                LicenseCheckResult gairLicense = LicenseServiceHelper.checkGroup(AI_GAIR_GROUP_NUM);
                LicenseCheckResult agentLicense = LicenseServiceHelper.checkGroup(AI_AGENT_GROUP_NUM);
                if (!gairLicense.getHasLicense() && !agentLicense.getHasLicense()) {
                    logger.info("【GPT平台许可】无AI运行时许可，检查是否有Agent 平台许可 6.0");
                    LicenseCheckResult gaidLicense = LicenseServiceHelper.checkGroup("AI_GAI");
                    if (gaidLicense.getHasLicense()) {
                        logger.info("【GPT平台许可】存在Agent 平台许可");
                        licenseResult = checkLicByV6(bizObjCode, bizId);
                    } else {
                        logger.info("【Agent 平台许可】无Agent 平台许可，检查是否为白名单用户");
                        licenseResult = checkLicByV5();
                        if (!licenseResult.isHasLicense()) {
                            logger.info("【Agent 平台许可】无白名单用户，检查是否为灰度用户");
                            try {

                                // The gray service is looked up by class name and invoked via
                                // reflection. When the container returns null, the failed V5
                                // result stands.
                                Object licenseGrayService = TypesContainer.getOrRegisterSingletonInstance("kd.bos.servicehelper.license.LicenseGrayServiceHelper");
                                if(licenseGrayService != null) {
                                    Method checkGrayLicense = licenseGrayService.getClass().getMethod("checkGrayLicense", String.class);
                                    LicenseCheckResult licenseCheckResult = (LicenseCheckResult)checkGrayLicense.invoke(licenseGrayService, bizObjCode);
                                    // Only an explicit no-license answer replaces the result. A
                                    // licensed or null answer leaves the failed V5 result in
                                    // place.
                                    if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                                        logger.info("【Agent 平台许可】非灰度用户,无许可权限");
                                        licenseResult = LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
                                    }
                                }
                            } catch (Error error) {
                                logger.error("【Agent 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}",bizObjCode,bizId,error.getMessage(),error);
                                return LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
                            }
                        }
                    }
                } else {
                    logger.info("【Agent平台/AI开发平台】存在AI运行时许可");
                    licenseResult = checkLicByV7(bizObjCode, bizId);
                }
            }

            logger.info("【Agent 平台许可】检查结束，许可版本：{},业务单据编码：{},数据ID:{}，结果：{}", version, bizObjCode, bizId, JsonUtil.toJson(licenseResult));
            return licenseResult;
        } catch (Exception e) {
            // Any exception ends as a failed result. A KDBizException keeps its own error code
            // (e.g. from getLicNameById or checkLicByV7AI); other exceptions get
            // NO_GPT_LICENSE_ERR.
            logger.error("【Agent 平台许可】检查异常，业务单据编码:{},bizId:{},errMsg:{}",bizObjCode,bizId,e.getMessage(),e);
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                return LicenseResult.fail(errorCode);
            }
            return LicenseResult.fail(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
        }
    }

    /**
     * bizId is unboxed for the comparison; for the prompt code, the earlier validation has already
     * required a nonzero id.
     */
    private static LicenseResult checkLicByV7(String bizObjCode, Long bizId) {
        if(PROMPT_CODE.equalsIgnoreCase(bizObjCode) && MAIN_PROMPT_ID == bizId) {
            return new LicenseResult(true);
        }
        return checkLicByV7AI();
    }

    @NotNull
    private static LicenseResult checkLicByV7AI() {
        long currUserId = RequestContext.get().getCurrUserId();
        //判断AI助手、智能体、AI技能是否有权限
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, AI_GAIR_GROUP_ID);
        LicenseResult licenseResult = null;
        if(licenseCheckResult != null) {
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            if(!hasLicense) {
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR,getLicNameById(AI_GAIR_GROUP_ID));
                licenseResult.setErrorCode(errorCode);

            }
        }
        // A null first answer and a failing one both fall through to the agent group.
        if(licenseResult != null && licenseResult.isHasLicense()) {
           return licenseResult;
        }
        licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, AI_AGENT_GROUP_ID);
        if(licenseCheckResult != null) {
            Boolean hasLicense = licenseCheckResult.getHasLicense();
            licenseResult = new LicenseResult(hasLicense);
            if(!hasLicense) {
                ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_ASSISTANT_ERR,getLicNameById(AI_AGENT_GROUP_ID));
                licenseResult.setErrorCode(errorCode);

            }
            // The agent group result is returned whether it passes or not, so its error names the
            // agent group.
            return licenseResult;
        }
        else {
            // Reached only when the agent group check returns null; checkLicData's catch turns
            // this exception into a failed result with this code.
            String message = ResManager.loadKDString("Agent 平台运行时许可，控制清单不存在", "GPTLicenseHelper_4", "ai-gai-core", new Object[0]);
            ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,message);
            throw new KDBizException(errorCode);
        }
    }

    /**
     * Only prompt, process, repository and agent codes have V6 rules; any other code passes.
     */
    private static LicenseResult checkLicByV6(String bizObjCode, Long bizId) {
        if (PROMPT_CODE.equalsIgnoreCase(bizObjCode)) {
            // bizId is unboxed into a long here.
            return usePromptByV6(bizId);
        } else if (PROCESS_CODE.equalsIgnoreCase(bizObjCode)) {
            return useProcessByV6(bizId);
        } else if (REPO_CODE.equalsIgnoreCase(bizObjCode) || GaiFormIdEnum.GAI_AGENT.getId().equalsIgnoreCase(bizObjCode)) {
            return checkBLGByV6();
        }
        return LicenseResult.ok();

    }

    @Nullable
    private static LicenseResult checkBLGByV6() {
        boolean use = false;
        long currUserId = RequestContext.get().getCurrUserId();
        for(BLG blg : BLG.values()) {
            long groupId = blg.getGroupId();
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
            if(use) {
                break;
            }
        }
        if(! use) {
            LicenseResult licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            return licenseResult;
        }
        return  new LicenseResult(true);
    }

    /**
     * Passes only for product version "5.0" with one of the listed software codes. A missing
     * softwareCode is treated as empty and so fails.
     */
    private static LicenseResult checkLicByV5() {
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        String softwareCode = info.get("softwareCode") == null ? "" : info.get("softwareCode");
        String version = LicenseServiceHelper.getProductVersion();

        //白名单检查
        if ("5.0".equals(version) && ("22CBDC6A72E84A23".equals(softwareCode) || "EA18D8E1CD665E25".equals(softwareCode)
                || "A3D1CB95A3E8967F".equals(softwareCode))) {
            return new LicenseResult(true);
        } else {
            LicenseResult licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.NO_GPT_LICENSE_ERR));
            return licenseResult;
        }
    }

    /**
     * The code is compared ignoring case, but the fixed key is lowercase, so "AI_GAI_REPORAG" and
     * "ai_gai_reporag" share one key.
     */
    private static String buildBizObjID(String bizObjCode, Long bizId) {
        if ("ai_gai_reporag".equalsIgnoreCase(bizObjCode)) {
            return "ai_gai_reporag";
        } else {
            return String.format("%s-%s", new Object[]{bizObjCode, bizId});
        }
    }

    /**
     * Resolves a group's display name for error messages.
     */
    private static String getLicNameById(long groupId) {
        logger.info("【Agent 平台许可】查询对应许可名称-开始，groupId:{}",groupId);
        DynamicObject lic = BusinessDataServiceHelper.loadSingle(groupId,"lic_group");
        if(lic != null) {
            ILocaleString localeName = lic.getLocaleString("name");
            String name = localeName.getLocaleValue();
            // A null localized name falls back to a text built from the group number.
            if(name == null) {
                String number = lic.getString("number");
                name = ResManager.loadKDString(String.format("编码为%s",number),"GPTLicenseHelper_7","ai-gai-core");
            }
            logger.info("【Agent 平台许可】查询对应许可名称-结束，groupId:{},name:{}",groupId,name);
            return name;
        }
        // A missing group record throws; inside checkLicData this becomes a failed result carrying
        // LIC_PARAMS_ERR.
        String message = ResManager.loadKDString("许可分组ID:%s 不存在","GPTLicenseHelper_5","ai-gai-core",new Object[0]);
        ErrorCode errorCode = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.LIC_PARAMS_ERR,String.format(message,groupId));
        throw new KDBizException(errorCode);
    }


    /**
     * Reads the comma-separated group ids stored in the prompt's blgids field. A missing prompt
     * gives PRAMPT_NO_EXIET_ERROR without any group check.
     */
    private static LicenseResult usePromptByV6(long promptId) {
        DynamicObject prompt = QueryServiceHelper.queryOne(PROMPT_CODE, "blgids", new QFilter[]{new QFilter("id", "=", promptId)});
        LicenseResult licenseResult;
        if (prompt != null) {
            String blgids = prompt.getString("blgids");
            logger.info("lic check data,promptId:{},blgids:{}", promptId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PRAMPT_NO_EXIET_ERROR));
        }
        return licenseResult;
    }

    /**
     * Same rule as for prompts, applied to process records; a missing process gives
     * PROCESS_NO_EXIET_ERR.
     */
    private static LicenseResult useProcessByV6(long processId) {
        DynamicObject process = QueryServiceHelper.queryOne(PROCESS_CODE, "blgids", new QFilter[]{new QFilter("id", "=", processId)});
        LicenseResult licenseResult;
        if (process != null) {
            String blgids = process.getString("blgids");
            logger.info("lic check data,processId:{},blgids:{}", processId, blgids);
            licenseResult = checkBlgids(blgids);
        } else {
            licenseResult = new LicenseResult(false);
            licenseResult.setErrorCode(GaiExceptionUtil.buildErr(GaiErrorCode.PROCESS_NO_EXIET_ERR));
        }

        return licenseResult;
    }

    @NotNull
    private static LicenseResult checkBlgids(String blgids) {
        boolean use = false;
        long currUserId = RequestContext.get().getCurrUserId();
        LicenseResult licenseResult = new LicenseResult(use);

        // Ids not known to BLG are skipped, so a list containing only unknown ids never passes.
        // Any non-numeric entry, including one with a space such as " 2", throws
        // LIC_BIND_DATA_ERR.
        if (StringUtils.isNotEmpty(blgids)) {
            String[] ids = blgids.split(",");
            for (String id : ids) {
                try {
                    long groupId = Long.parseLong(id);
                    if (BLG.exists(groupId)) {
                        use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, groupId);
                        if (use) {
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.LIC_BIND_DATA_ERR), new Object[0]);
                }
            }
        } else {
            use = GaiLicenseUtils.checkUserUseGroupLic(currUserId, BLG.GAI.getGroupId());
        }

        if (use) {
            licenseResult.setHasLicense(true);
        } else {
            boolean multiple = false;
            StringBuilder msgbuild = new StringBuilder();
            msgbuild.append('【');
            // The ids are parsed again here outside a try. This is reached only on failure, when
            // the first loop has already parsed every id without breaking.
            if (StringUtils.isNotEmpty(blgids)) {
                String[] ids = blgids.split(",");
                int size = ids.length;
                if (size > 1) {
                    multiple = true;
                }

                // For "1,2", where both are BLG groups, the text is "【name1,name2】" plus the
                // suffix, because there is more than one id. A single PRO id also gets the suffix.
                // Unknown ids contribute no name.
                for (int i = 0; i < size - 1; i++) {
                    long groupId = Long.parseLong(ids[i]);
                    BLG blg = BLG.parse(groupId);
                    if (blg != null) {
                        if (BLG.PRO.getGroupId() == groupId) {
                            multiple = true;
                        }

                        msgbuild.append(blg.getName()).append(',');
                    }
                }
                long groupId = Long.parseLong(ids[size - 1]);
                if (BLG.PRO.getGroupId() == groupId) {
                    multiple = true;
                }
                BLG blg = BLG.parse(groupId);
                if (blg != null) {
                    msgbuild.append(blg.getName());
                }
            } else {
                msgbuild.append(BLG.GAI.getName());
            }

            msgbuild.append('】');
            if (multiple) {
                String message = ResManager.loadKDString("中任一", "GPTLicenseHelper_6", "ai-gai-core", new Object[0]);
                msgbuild.append(message);
            }

            // The message is filled by formatting LIC_ASSISTANT_ERR's template with the bracketed
            // name list.
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.LIC_ASSISTANT_ERR.getCode(), String.format(GaiErrorCode.LIC_ASSISTANT_ERR.getMsg(), new Object[]{msgbuild.toString()}));
            licenseResult.setHasLicense(false);
            licenseResult.setErrorCode(errorCode);
        }
        return licenseResult;
    }
}
