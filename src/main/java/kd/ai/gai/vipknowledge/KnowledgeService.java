/*
 * Supplies the VIP knowledge skill: it loads a skill definition by id, then attaches recommended
 * questions taken from the cache or, on a miss, fetched on a shared worker pool under a time
 * limit. It also reads the configured skill id from the app config, either as text or as a long.
 */
package kd.ai.gai.vipknowledge;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

public class KnowledgeService {

    private static final Log logger = LogFactory.getLog(KnowledgeService.class);
    /**
     * Ten worker threads shared by every caller bound how many fetches run at once.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("gai-KnowledgeService", 10);

    private KnowledgeService() {
    }

    /**
     * 获取vip知识技能
     *
     * @param skillId 技能id
     */
    public static Skill getVipKnowledgeSkill(String skillId) {
        List<Long> skillIds = new ArrayList<>();
        // A blank id is looked up as 0; non-numeric text throws NumberFormatException.
        Long id = StringUtils.isBlank(skillId) ? 0L : Long.parseLong(skillId);
        skillIds.add(id);
        List<Skill> skills = ProcessService.getProcessByIds(skillIds);
        if (skills != null && !skills.isEmpty()) {
            // Only the first returned skill is used.
            Skill skill = skills.get(0);
            List<SuggestedAskData> suggestedAskData = getSuggestedAskData();
            // A null result (timeout or error) or an empty list leaves the skill's existing
            // suggested asks untouched.
            if (suggestedAskData != null && !suggestedAskData.isEmpty()) {
                // 如果有推荐问，动态加上
                skill.setSuggestedAsks(suggestedAskData);
            }
            return skill;
        }
        return null;
    }

    /**
     * 获取推荐问
     *
     * @return 推荐问，超时或出错时为null
     */
    public static List<SuggestedAskData> getSuggestedAskData() {
        // 优先读取缓存
        List<SuggestedAskData> suggestedAskDataFromCache = KnowledgeOpenApiService.getSuggestedAskDataFromCache();
        // A cache hit avoids both the HTTP call and the thread pool.
        if (suggestedAskDataFromCache != null && !suggestedAskDataFromCache.isEmpty()) {
            return suggestedAskDataFromCache;
        }


        // 从接口获取获取
        Future<List<SuggestedAskData>> submit = threadPool.submit(KnowledgeOpenApiService::getSuggestedAskData);
        List<SuggestedAskData> suggestedAskData = null;
        try {
            // Waits at most 10 seconds; a timeout, interruption or task exception is logged and
            // null is returned. The task is not cancelled, so it may still finish later and fill
            // the cache for a subsequent call.
            suggestedAskData = submit.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error(e);
        }
        return suggestedAskData;
    }

    public static Long getVipKnowledgeSkillId() {

        String skill = getVipKnowledgeSkillIdStr();
        // A missing or blank config value gives 0; a non-numeric value throws
        // NumberFormatException.
        if (StringUtils.isBlank(skill)) {
            return 0L;
        }
        return Long.parseLong(skill);

    }

    public static String getVipKnowledgeSkillIdStr() {
        JSONObject object = N2aParamConfig.getAppConfigInfo();
        String skill = object.getString(CloudPlatFormAuth.SKILL);
        // Blank values are normalized to "" so callers never receive null.
        if (StringUtils.isBlank(skill)) {
            return "";
        }
        return skill;

    }
}
