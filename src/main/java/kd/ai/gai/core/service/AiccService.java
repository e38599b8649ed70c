/*
 * Thin wrappers that call the AiccService business service of the "ai"/"aicc" app through
 * DispatchServiceHelper.invokeBizService and cast the untyped result. The two instance-list
 * methods call queryInstance with three null arguments and collect every non-empty
 * "service.number" value into a new list. They return an empty list rather than null when the
 * remote call yields nothing. The remaining methods hand back the remote result unchanged, null
 * included.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class AiccService {

    /**
     * 获取aicc服务实例
     */
    public static List<String> getAiccInstanceList() {
        // The cast is unchecked, so a result of another shape fails only when its elements are
        // read.
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "queryInstance",
                new Object[]{null, null, null});

        // Returned even when nothing is found, so callers can iterate without a null check.
        List<String> instanceList = new ArrayList<>(10);

        if (list == null || list.isEmpty()) {
            return instanceList;
        }

        for (Map<String, Object> map : list) {
            // "service.number" is read as one literal map key, not as a nested path; a non-String
            // value throws ClassCastException.
            String serviceNumber = (String) map.get("service.number");
            if (StringUtils.isNotEmpty(serviceNumber)) {
                instanceList.add(serviceNumber);
            }
        }

        return instanceList;
    }

    /**
     * Result is passed through as-is and may be null.
     */
    public static List<Map<String, Object>> getLlmList() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "getLlmList",
                new Object[]{});
    }

    public static List<Map<String, Object>> getRerankList() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "getRerankList",
                new Object[]{});
    }

    /**
     * Looks up one service by its number; no null check is made on the argument or the result.
     */
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {

        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "getService",
                new Object[]{serviceNumber});
    }

    public static List<String> getAiccInstanceListWithInstance() {
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "ai",
                "aicc",
                "AiccService",
                "queryInstance",
                new Object[]{null, null, null});

        List<String> instanceList = new ArrayList<>(10);

        if (list == null || list.isEmpty()) {
            return instanceList;
        }

        for (Map<String, Object> map : list) {
            String serviceNumber = (String) map.get("service.number");
            Boolean hasInstance = true;
            if (StringUtils.isNotEmpty(serviceNumber) && hasInstance) {
                instanceList.add(serviceNumber);
            }
        }

        return instanceList;
    }

}
