/*
 * Builds ComboItem dropdown lists for model choices, parameter types and variable types, and picks
 * default model numbers. LLM and rerank lists come from AiccService as maps read by the keys
 * "name", "number" and "active", plus "limit" and per-type id tags for LLMs. Embedding lists come
 * from the LLM enum, filtered by active state and model type and checked against AiccService's
 * instance list. createLlmComboItem also stores the LLM list as JSON in a per-tenant AppCache,
 * which getServicesCache reads back. An empty enum or type array raises a KDBizException with a
 * GaiErrorCode.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.field.type.FieldType;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

public class GaiFieldTypeInitUtils {

    /**
     * 创建combo item
     * 语言模型下拉列表
     * @param type 类型，如 agent , prompt , process
     * @param id 单据id
     * @return
     */
    public static List<ComboItem> createLlmComboItem(String type,String id) {

        List<Map<String,Object>> serviceList = AiccService.getLlmList();

        // The cache is refreshed on every call, before filtering, so it always holds the full
        // service list rather than the filtered one.
        updateCache(serviceList);

        List<ComboItem> list = new ArrayList<>(serviceList.size());

        for (Map<String,Object> service : serviceList) {

            // 该语言模型是否有 单据限制
            boolean isLimit = (boolean)service.get("limit");
            if(type != null && isLimit){

                // A limited service is listed only if its comma-split tag contains id exactly,
                // e.g. tag "101,102" keeps id "102" but not "1020". A null type skips filtering,
                // and any other type string matches no case, so the service is kept.
                switch (type) {
                    case "process" :
                        String processId = service.get("processIdsTag").toString();
                        List<String> processIds = Arrays.asList(processId.split(","));
                        if(!processIds.contains(id)){
                            continue;
                        }
                        break;
                    case "prompt" :
                        String promptId = service.get("promptIdsTag").toString();
                        List<String> promptIds = Arrays.asList(promptId.split(","));
                        if(!promptIds.contains(id)){
                            continue;
                        }
                        break;
                    case "agent" :
                        String agentId = service.get("agentIdsTag").toString();
                        List<String> agentIds = Arrays.asList(agentId.split(","));
                        if(!agentIds.contains(id)){
                            continue;
                        }
                        break;
                }
            }

            ComboItem comboItem = new ComboItem();

            // Only a Boolean TRUE counts as configured; a null value or the string "true" gives
            // the "not configured" suffix.
            if(Boolean.TRUE.equals(service.get("active"))){

                String instanceMsg = "（实例已配置）";

                // Only the exact tag "zh-CN" keeps the Chinese suffix; every other tag, including
                // other Chinese variants, gets English.
                if(!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                    instanceMsg = "(instance configured)";
                }
                comboItem.setCaption(new LocaleString((service.get("name") + instanceMsg)));

            }else {
                String instanceMsg = "（实例未配置）";

                if(!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                    instanceMsg = "(instance not configured)";
                }
                comboItem.setCaption(new LocaleString((service.get("name") + instanceMsg)));
            }

            // The stored value is the service number, which must be a String for this cast.
            comboItem.setValue((String)service.get("number"));
            list.add(comboItem);
        }
        return list;
    }


    // 将大模型服务列表写入租户缓存
    public static void updateCache(List<Map<String,Object>> serviceList) {
        String servicesKey = "serivceList";
        // The cache name joins tenant id and code, so each tenant has its own entry;
        // getServicesCache builds the same name to read it.
        IAppCache cache = AppCache.get("gai-" + RequestContext.get().getTenantId() + "_" + RequestContext.get().getTenantCode());

        // A null or empty list returns without writing, so the previously cached list stays in
        // place.
        if(serviceList == null || serviceList.isEmpty()){
            return;
        }
        cache.put(servicesKey, JSON.toJSONString(serviceList));
    }


    // 从租户缓存读取大模型服务列表
    public static List<Map> getServicesCache() {
        String servicesKey = "serivceList";
        IAppCache cache = AppCache.get("gai-" + RequestContext.get().getTenantId() + "_" + RequestContext.get().getTenantCode());
        String strs = cache.get(servicesKey, String.class);
        return JSON.parseArray(strs, Map.class);
    }



    /**
     * 创建combo item
     * 重排序下拉列表
     * @return
     */
    public static List<ComboItem> createRerankComboItem() {
        List<Map<String,Object>> serviceList = AiccService.getRerankList();

        // Unlike the LLM list, every rerank service is listed, with no per-record limit filter and
        // no language switch on the suffix.
        List<ComboItem> list = new ArrayList<>(serviceList.size());

        for (Map<String,Object> service : serviceList) {
            ComboItem comboItem = new ComboItem();

            if(Boolean.TRUE.equals(service.get("active"))){
                comboItem.setCaption(new LocaleString((service.get("name") + "（实例已配置）")));
            }else {
                comboItem.setCaption(new LocaleString((service.get("name") + "（实例未配置）")));
            }

            comboItem.setValue((String)service.get("number"));
            list.add(comboItem);
        }
        return list;
    }


    /**
     * 创建combo item
     * 向量模型下拉列表
     * @return
     */
    public static List<ComboItem> createEmbeddingComboItem() {
        // The instance list is fetched once, and each model's number is looked up in it to choose
        // the caption suffix.
        LLM[] llms = LLM.values();
        if (llms.length > 0) {

            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();

            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {

                // Only active models of type EMBEDDING are offered; inactive or non-embedding
                // entries are skipped entirely.
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING) {
                    ComboItem comboItem = new ComboItem();

                    if (instanceList.contains(llm.getNumber())) {
                        comboItem.setCaption(new LocaleString(llm.getName()+"（实例已配置）"));
                    } else {
                        comboItem.setCaption(new LocaleString(llm.getName()+"（实例未配置）"));
                    }

                    comboItem.setValue(llm.getNumber());
                    list.add(comboItem);

                }
            }
            return list;
        } else {
            throw new KDBizException(
                    new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg()));
        }
    }


    /**
     * 创建combo item
     * 知识库向量模型下拉列表，只列出已配置实例的模型
     * @return
     */
    public static List<ComboItem> createRepoEmbeddingComboItem() {
        LLM[] llms = LLM.values();
        if (llms.length > 0) {

            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();

            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {

                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING) {
                    ComboItem comboItem = new ComboItem();

                    // Models without a configured instance are left out here rather than marked,
                    // so this can return an empty list without throwing.
                    if (instanceList.contains(llm.getNumber())) {
                        comboItem.setCaption(new LocaleString(llm.getName()+"（实例已配置）"));
                        comboItem.setValue(llm.getNumber());
                        list.add(comboItem);
                    }

                }
            }
            return list;
        } else {
            throw new KDBizException(
                    new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg()));
        }
    }


    /**
     * 获取第一个启用的embedding模型编码
     * @return
     */
    public static String getFirstEnableEmbedding() {
        // Returns the first match in enum declaration order that is active, of type EMBEDDING, and
        // has a configured instance, or null if none does.
        LLM[] llms = LLM.values();

        if (llms.length > 0) {
            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();
            for (LLM llm : llms) {
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && instanceList.contains(llm.getNumber())) {
                    return llm.getNumber();
                }
            }
        }
        return null;
    }


    /**
     * 创建combo item
     * 参数类型下拉列表
     * @return
     */
    public static List<ComboItem> createParamTypeComboItem(ParamType[] types) {
        if(Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            boolean hasArrayType = false;
            // ARRAY is never offered on its own. With types {A, ARRAY, B}, the list becomes A, B,
            // then the composites for A and B, appended after all plain types.
            for (ParamType type : types) {
                if (type == ParamType.ARRAY) {
                    hasArrayType = true;
                } else {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(type.getDesc()));
                    // The value is the type's description text, the same string shown as the
                    // caption.
                    comboItem.setValue(type.getDesc());
                    list.add(comboItem);
                }
            }

            if (hasArrayType) {
                for (ParamType type : types) {
                    if (type != ParamType.ARRAY) {
                        // If ARRAY's description is X and the item type's is Y, the composite
                        // value and caption are "X<Y>".
                        String comboValue = buildDisplayedArrayType(type);
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(comboValue));
                        comboItem.setValue(comboValue);
                        list.add(comboItem);
                    }
                }
            }
            return list;
        }else {
            throw new KDBizException(
                    new ErrorCode(GaiErrorCode.PARAM_TYPE_INIT_ERROR.getCode(), GaiErrorCode.PARAM_TYPE_INIT_ERROR.getMsg()));
        }
    }

    /**
     * 创建combo item
     * 参数类型下拉列表
     * @return
     */
    public static List<ComboItem> createParamTypeComboItem() {
        // Uses the full ParamType.VALUES set, so the array composites are included whenever that
        // set contains ARRAY.
        return createParamTypeComboItem(ParamType.VALUES);
    }

    /**
     * 构建复合类型的显示值
     * @param itemType
     * @return
     */
    public static String buildDisplayedArrayType(ParamType itemType) {
        return ParamType.ARRAY.getDesc() +"<"+ itemType.getDesc() + ">";
    }


    /**
     * 创建combo item
     * 合并变量类型下拉列表
     * @return
     */
    public static List<ComboItem> createVarTypeComboItem() {
        return createVarTypeComboItem(VarFieldType.values());
    }

    /**
     * 创建combo item
     * 合并变量类型下拉列表
     * @return
     */
    public static List<ComboItem> createVarTypeComboItem(VarFieldType[] types) {
        if(Objects.nonNull(types) && types.length > 0){
            List<ComboItem> list = new ArrayList<>(types.length);
            // The caption comes from the type's name and the stored value from its type code.
            for (FieldType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        }else{
            throw new KDBizException(
                    new ErrorCode(GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getMsg()));
        }
    }



    /**
     * 创建combo item
     * 开始节点中out变量类型下拉列表
     * @return
     */
    public static List<ComboItem> createOutTypeComboItem() {
        OutFieldType[] types = OutFieldType.values();
        // values() never returns null, so only an empty OutFieldType enum reaches the exception.
        if(Objects.nonNull(types) && types.length > 0){
            List<ComboItem> list = new ArrayList<>(types.length);
            for (FieldType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        }else{
            throw new KDBizException(
                    new ErrorCode(GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getMsg()));
        }
    }

    /**
     * 获取默认可用的大模型
     * @param serviceNumber
     * @return
     */
    public static String getDefaultLLMService(String serviceNumber) {

        // 获取使用的大模型实例
        List<Map<String,Object>> serviceList = AiccService.getLlmList();

        // With no services, the given number is returned unchanged, even if it is null.
        if(serviceList.isEmpty()){
            return serviceNumber;
        }
        // 筛选出已启用的大模型编码
        List<String> enbaleLLMList = serviceList.stream().filter(serviceMap -> Boolean.TRUE.equals(serviceMap.get("active")))
            .map(serviceMap -> (String) serviceMap.get("number")).collect(Collectors.toList());

        // 如果所有的模型都没启用，则保留原来的模型
        if(!enbaleLLMList.isEmpty() && !enbaleLLMList.contains(serviceNumber)){
            // 如果之前选中的模型未启用，则默认选中启用的第一个
            return enbaleLLMList.get(0);
        }
        return serviceNumber;
    }

    /**
     * 获取默认可用的重排模型
     * @param serviceNumber
     * @return
     */
    public static String getDefaultRerankService(String serviceNumber) {
        // 获取重排的大模型实例
        List<Map<String,Object>> serviceList = AiccService.getRerankList();
        // Unlike the LLM default, this returns null when the list is empty or no service is
        // active, and keeps serviceNumber only if that service is active.
        List<String> enableServiceList = new ArrayList<>(serviceList.size());
        if(serviceList.isEmpty()){
            return null;
        }else{
            // 如果之前选择的模型在可用列表中，那么继续选择该模型
            for (Map<String,Object> service : serviceList) {
                // Returns early on an active match; otherwise active numbers are collected in list
                // order so the first one can serve as the fallback.
                if(service.get("number").equals(serviceNumber) && Boolean.TRUE.equals(service.get("active"))){
                    return serviceNumber;
                }
                if(Boolean.TRUE.equals(service.get("active"))){
                    enableServiceList.add((String)service.get("number"));
                }
            }
            if(enableServiceList.isEmpty()){
                return null;
            }else{
                // 如果原来的模型已不可用，那么选择可用列表中的第一个
                return enableServiceList.get(0);
            }
        }
    }
}
