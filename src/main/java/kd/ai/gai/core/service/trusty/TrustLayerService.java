/*
 * Screens request text through a local sensitive-content check and then an optional third-party
 * check, and masks personal data before it reaches a model. startMasking opens a per-thread
 * context that lists the entity types to hide and a set that collects a record for each
 * replacement. masking reads that context, and endMasking detaches it so deMasking can later
 * restore original values in a model reply. The maskingLLMParam methods walk a parameter object by
 * reflection over fields marked with MaskingField, masking strings inside nested arrays, sets,
 * lists, maps and objects, and copy each change into a parallel JSONObject when one is given.
 */
package kd.ai.gai.core.service.trusty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trust.analyzer.RecognizerEngine;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.ai.gai.core.trust.masking.MaskingEngine;
import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.ai.gai.core.trust.sensitive.ISensitiveCheck;
import kd.ai.gai.core.trust.sensitive.SensitiveCheckFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrustLayerService {
    private static Log logger = LogFactory.getLog(TrustLayerService.class);

    // ----------- 可靠输入检测（对外接口） ------------ //
    /**
     * 内容检测
     *
     * @param prompt：提示词
     * @param variableMap：用户变量
     * @param history：上下文
     * @param userInput：用户输入
     * @param chunkList：RAG结果
     * @return：可靠性检测结果
     */
    public static TrustLayerResult check(Prompt prompt,
                                         Map<String, String> variableMap,
                                         List<UserHistoryMessage> history,
                                         String userInput,
                                         List<Chunk> chunkList) {
        // An empty template becomes a single space, so no {{key}} placeholder can match and no
        // variable values are appended.
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        StringBuilder needCheckStr = new StringBuilder();
        needCheckStr.append(promptTemplate);
        needCheckStr.append("\n");
        needCheckStr.append(userInput);
        if (variableMap != null) {
            for (Map.Entry<String, String> entry : variableMap.entrySet()) {
                // Only variables the template actually references are checked; for template "Hi
                // {{name}}" and map {name=Bob, age=3}, only "\nBob" is appended.
                if (promptTemplate.contains("{{" + entry.getKey() + "}}")) {
                    needCheckStr.append("\n").append(entry.getValue());
                }
            }
        }
        // chunkList must not be null; each RAG chunk goes on its own line of the combined text.
        for (Chunk chunk : chunkList) {
            needCheckStr.append("\n").append(chunk.getChunk());
        }
        // The combined text always holds at least the template and a newline, so checkInput never
        // takes its empty-input shortcut here.
        return checkInput(needCheckStr.toString());
    }

    /**
     * 可靠输入检测
     * 1、先做本地检测
     * 2、本地检测通过后再做第三方检测（如果配置了第三方）
     *
     * @param sText：待检测文本
     * @return：可靠性检测结果
     */
    public static TrustLayerResult checkInput(String sText) {
        // Null or empty text returns a default result without running any checker.
        if (StringUtils.isEmpty(sText)) {
            return new TrustLayerResult();
        }

        TrustLayerResult result = SensitiveCheckFactory.getLocalInputCheck().textCheck(sText);
        // A null error code means the local check passed; only then is the third-party checker
        // consulted, and its result replaces the local one.
        if (result.getErrorCode() == null) {
            ISensitiveCheck thirdcheck = SensitiveCheckFactory.getThirdCheck();
            if (thirdcheck != null) {
                result = SensitiveCheckFactory.getThirdCheck().textCheck(sText);
            }
        }

        return result;
    }

    /**
     * 可靠输出检测
     * 1、先做本地检测
     * 2、本地检测通过后再做第三方检测（如果配置了第三方）
     *
     * @param sText：待检测文本
     * @return：可靠性检测结果
     */
    public static TrustLayerResult checkOutput(String sText) {
        if (StringUtils.isEmpty(sText)) {
            return new TrustLayerResult();
        }

        // Same flow as checkInput, but the local stage uses the output checker; the third-party
        // checker is shared by both directions.
        TrustLayerResult result = SensitiveCheckFactory.getLocalOutputCheck().textCheck(sText);
        if (result.getErrorCode() == null) {
            ISensitiveCheck thirdcheck = SensitiveCheckFactory.getThirdCheck();
            if (thirdcheck != null) {
                result = SensitiveCheckFactory.getThirdCheck().textCheck(sText);
            }
        }

        return result;
    }

    // ----------- 脱敏上下文 ------------ //
    /**
     * 当前线程的脱敏上下文，包含脱敏记录和需脱敏的实体类型
     */
    private static final ThreadLocal<TrustLayerContext> maskingCtx = new ThreadLocal<>();

    /**
     * Must run on the same thread before masking is called, and it replaces any context already
     * there. Masking is enabled only when at least one PII type is configured, and the fresh set
     * gathers every replacement made until endMasking.
     */
    public static void startMasking() {
        List<EntityType> entityTypeList = PiiService.getDesensitizationPiiTypes();
        TrustLayerContext context = new TrustLayerContext();
        context.setMaskingInfoList(new HashSet<>());
        context.setEntityTypeList(entityTypeList);
        context.setEnableMasking(!entityTypeList.isEmpty());
        maskingCtx.set(context);
    }

    public static TrustLayerContext endMasking() {
        TrustLayerContext context = maskingCtx.get();
        // Removing the thread-local keeps a pooled thread from carrying this context into later
        // requests; the returned context is what deMasking needs afterwards.
        maskingCtx.remove();
        Set<MaskingInfo> maskingInfoList = context.getMaskingInfoList();
        logger.info("MaskingInfo count:" + (maskingInfoList == null ? 0 : maskingInfoList.size()));
        return context;
    }

    /**
     * 打标并脱敏
     *
     * @param text 待脱敏文本
     * @return 脱敏后的文本
     */
    public static String masking(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        //判断是否启用脱敏功能
        TrustLayerContext tlCtx = maskingCtx.get();
        // Outside a startMasking/endMasking pair there is no context, so the text passes through
        // unmasked.
        if (tlCtx == null) {
            return text;
        }
        if (!tlCtx.isEnableMasking()) {
            return text;
        }
        RecognizerEngine recognizerEngine = new RecognizerEngine();
        MaskingEngine maskingEngine = new MaskingEngine();
        // A threshold of 0f, as passed here, keeps every recognizer hit, limited to the entity
        // types chosen at startMasking.
        List<RecognizerResult> analyzeResult = recognizerEngine.analyze(text, 0f, tlCtx.getEntityTypeList());
        if (analyzeResult.isEmpty()) {
            return text;
        }

        // Overlapping hits are resolved before masking so each span of text is replaced only once.
        List<RecognizerResult> removeConflictsResult = recognizerEngine.removeConflicts(analyzeResult);
        // The engine adds its records to the context's shared set, so records accumulate across
        // every masking call on this thread, and deMasking can reverse any of them.
        MaskingResult maskingResult = maskingEngine.masking(text, removeConflictsResult, tlCtx.getMaskingInfoList());

        return maskingResult.getMaskingText();
    }

    /**
     * 将大模型回复文本中的脱敏字符串替换回原始文本
     *
     * @param llmResp   大模型回复文本
     * @param tlCtx 脱敏记录
     * @return 替换脱敏字符串后的文本
     */
    public static String deMasking(String llmResp, TrustLayerContext tlCtx) {
        // Takes the context as an argument instead of reading the thread-local, so it still works
        // after endMasking has cleared it.
        logger.debug("demasking-begin");
        logger.debug("beforeDeMasking=" + llmResp);
        if (llmResp == null) {
            return llmResp;
        }

        if (tlCtx == null) {
            return llmResp;
        }

        if (!tlCtx.isEnableMasking()) {
            return llmResp;
        }

        // With no recorded replacements there is nothing to restore, so recognition is skipped.
        if (tlCtx.getMaskingInfoList() == null || tlCtx.getMaskingInfoList().isEmpty()) {
            return llmResp;
        }

        RecognizerEngine recognizerEngine = new RecognizerEngine();
        // The reply is scanned again with the same entity types to locate masked tokens, which the
        // engine then maps back through the recorded MaskingInfo set.
        List<RecognizerResult> maskingAnalyzeResult = recognizerEngine.analyze(llmResp,
                0f,
                tlCtx.getEntityTypeList());

        if (maskingAnalyzeResult.isEmpty()) {
            return llmResp;
        }

        List<RecognizerResult> removeConflictsMaskingResult = recognizerEngine.removeConflicts(maskingAnalyzeResult);

        MaskingEngine maskingEngine = new MaskingEngine();
        String afterDeMasking = maskingEngine.deMasking(llmResp, removeConflictsMaskingResult, tlCtx.getMaskingInfoList());
        logger.debug("demasking-end");

        return afterDeMasking;
    }

    // ----------- 隐私脱敏 ------------ //
    public static void maskingLLMParam(LlmParam llmParam) {
        // Masks the object in place with no JSON mirror; the second log line serializes the
        // parameters after masking, so it shows masked values.
        logger.info(String.format("%s before masking", llmParam.getClass().getName()));
        maskingObjectFields(llmParam, null);
        logger.info(String.format("%s after masking:%s", llmParam.getClass().getName(), JSON.toJSONString(llmParam)));
    }

    public static JSONObject maskingLLMParam(JSONObject llmParamJson, LlmService llmService) {
        // The JSON is parsed into a typed object so annotated fields can be found; masked strings
        // are written into both, and the same JSONObject instance is returned.
        LlmParam llmParam = llmService.parseLLMParam(llmParamJson);
        maskingObjectFields(llmParam, llmParamJson);

        return llmParamJson;
    }

    private static void maskingObjectFields(Object objValue, JSONObject jsonObjValue) {
        Class clazz = objValue.getClass();
        List<Field> fields = getAllMaskingFields(clazz);
        // A class with no MaskingField fields raises an error. This also applies to every nested
        // non-collection object reached through maskingObject, so such nested types need annotated
        // fields too.
        if (fields.isEmpty()) {
            GaiExceptionUtil.throwFormatGaiException(GaiErrorCode.TRUSTY_ERROR_NO_MASKING_FIELD, clazz.getName());
        }

        for (Field field : fields) {
            Object fieldValue = getFieldValue(field, objValue);
            maskingField(field, fieldValue, objValue, jsonObjValue);
        }
    }

    private static void maskingField(Field field, Object fieldValue, Object objValue, JSONObject jsonObjValue) {
        Class<?> fieldType = field.getType();

        // Dispatch uses the declared field type, so a field declared as Object that holds a String
        // takes the object route, not the string route.
        if (String.class.isAssignableFrom(fieldType)) {
            maskingStringField(field, fieldValue, objValue, jsonObjValue);
        } else {
            // The JSON counterpart is looked up by the Java field name, so JSON keys must match
            // field names for the mirror to line up.
            maskingObject(fieldValue, jsonObjValue == null ? null : jsonObjValue.get(field.getName()));
        }
    }

    private static void maskingObject(Object fieldValue, Object jsonValue) {
        if (fieldValue == null) {
            return;
        }

        Class<?> fieldType = fieldValue.getClass();
        // Dispatch here uses the runtime class. Arrays, sets and lists expect a JSONArray
        // counterpart, while maps and plain objects expect a JSONObject.
        if (fieldType.isArray()) {
            maskingArray(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (Set.class.isAssignableFrom(fieldType)) {
            maskingSet(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (List.class.isAssignableFrom(fieldType)) {
            maskingList(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (Map.class.isAssignableFrom(fieldType)) {
            maskingMap(fieldValue, jsonValue == null ? null : (JSONObject) jsonValue);
        } else if (!isPrimitive(fieldType)) {
            maskingObjectFields(fieldValue, jsonValue == null ? null : (JSONObject) jsonValue);
        }
    }

    private static void maskingMap(Object fieldValue, JSONObject jsonFieldValue) {
        Map<?, ?> mapValue = (Map<?, ?>) fieldValue;
        if (mapValue == null || mapValue.isEmpty()) {
            return;
        }

        for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
            // JSON keys are strings, so the map key's toString is used to find the matching JSON
            // entry.
            String key = entry.getKey().toString();
            Object item = entry.getValue();

            if (item == null) {
                continue;
            }

            Class<?> itemType = item.getClass();

            if (String.class.isAssignableFrom(itemType)) {
                item = maskingString(item);
                // The entry is updated in place through setValue, so the map itself carries the
                // masked value without being rebuilt.
                Map.Entry<?, String> entryNew = (Map.Entry<?, String>) entry;
                entryNew.setValue(item.toString());
                if (jsonFieldValue != null) {
                    jsonFieldValue.put(key, item.toString());
                }
            } else if (!isPrimitive(itemType)) {
                maskingObject(item, jsonFieldValue == null ? null : jsonFieldValue.get(key));
            }
        }
    }

    private static void maskingSet(Object fieldValue, JSONArray jsonArrayFieldValue) {
        Set<Object> items = (Set<Object>) fieldValue;
        if (items == null || items.isEmpty()) {
            return;
        }

        // Sets cannot be updated by position, so the elements are copied into a list, masked
        // there, and written back. The i-th element in the set's iteration order is paired with
        // index i of the JSON array.
        List<Object> itemList = new ArrayList<>(items);
        maskingList(itemList, jsonArrayFieldValue);

        // Re-adding masked values can shrink the set: two originals that mask to the same token
        // end up as one element.
        items.clear();
        for (int i = 0; i < itemList.size(); i++) {
            items.add(itemList.get(i));
        }
    }

    private static void maskingList(Object fieldValue, JSONArray jsonArrayFieldValue) {
        List<Object> items = (List<Object>) fieldValue;
        if (items == null || items.isEmpty()) {
            return;
        }
        ListIterator<Object> listIterator = items.listIterator();
        int index = 0;
        while (listIterator.hasNext()) {
            Object item = listIterator.next();
            if (item != null) {
                Class<?> itemType = item.getClass();
                if (String.class.isAssignableFrom(itemType)) {
                    String sMaskResult = masking(item.toString());
                    // The list and JSON array are written only when masking changed the string.
                    if (!item.toString().equals(sMaskResult)) {
                        listIterator.set(sMaskResult);
                        if (jsonArrayFieldValue != null) {
                            jsonArrayFieldValue.set(index, sMaskResult);
                        }
                    }
                } else if (!isPrimitive(itemType)) {
                    maskingObject(item, jsonArrayFieldValue == null ? null : jsonArrayFieldValue.get(index));
                }
            }
            // The index also advances for null items, so list positions stay aligned with JSON
            // array positions.
            index++;
        }
    }

    private static void maskingArray(Object fieldValue, JSONArray jsonArrayFieldValue) {
        Object[] items = (Object[]) fieldValue;
        if (items == null || items.length == 0) {
            return;
        }

        // Arrays.asList gives a fixed-size view backed by items, so set calls made through its
        // iterator write straight into the array.
        List<Object> itemList = Arrays.asList(items);
        maskingList(itemList, jsonArrayFieldValue);

        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }
    }

    private static void maskingStringField(Field field, Object fieldValue, Object objValue, JSONObject jsonObjValue) {
        if (fieldValue == null || StringUtils.isEmpty(fieldValue.toString())) {
            return;
        }

        // The masked value goes back through setFieldValue and, when present, into the JSON under
        // the field name.
        String maskingResult = masking(fieldValue.toString());
        setFieldValue(objValue, field, maskingResult);
        if (jsonObjValue != null) {
            jsonObjValue.put(field.getName(), maskingResult);
        }
    }

    /**
     * Used for map values; null or empty values are returned unchanged.
     */
    private static Object maskingString(Object objValue) {
        if (objValue != null && StringUtils.isNotEmpty(objValue.toString())) {
            objValue = masking(objValue.toString());
        }

        return objValue;
    }

    private static Object getFieldValue(Field field, Object objValue) {
        Object fieldValue = null;
        try {
            // Private fields not made accessible fall back to the JavaBean getter. The
            // PropertyDescriptor(name, class) constructor requires both a getter and a setter and
            // throws IntrospectionException if either is missing.
            if (field.isAccessible()) {
                fieldValue = field.get(objValue);
            } else {
                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), objValue.getClass());
                Method getter = propertyDescriptor.getReadMethod();
                fieldValue = getter.invoke(objValue);
            }
        } catch (IllegalAccessException | InvocationTargetException | IntrospectionException ex) {
            // Reflection failures are reported with the owning class and field name through the
            // GAI error code for reading fields.
            GaiExceptionUtil.throwFormatGaiException(ex, GaiErrorCode.TRUSTY_ERROR_GET_FIELD_VALUE, objValue.getClass(), field.getName());
        }

        return fieldValue;
    }

    private static void setFieldValue(Object objValue, Field field, Object fieldValue) {
        try {
            if (field.isAccessible()) {
                field.set(objValue, fieldValue);
            } else {
                // Mirrors getFieldValue: direct set when accessible, otherwise the bean setter
                // found by the same descriptor lookup.
                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), objValue.getClass());
                Method setter = propertyDescriptor.getWriteMethod();
                setter.invoke(objValue, fieldValue);
            }
        } catch (IllegalAccessException | InvocationTargetException | IntrospectionException ex) {
            GaiExceptionUtil.throwFormatGaiException(ex, GaiErrorCode.TRUSTY_ERROR_SET_FIELD_VALUE, objValue.getClass(), field.getName());
        }
    }

    private static List<Field> getAllMaskingFields(Class<?> type) {
        // Results are cached per class, including empty lists, so a class without annotated fields
        // still raises the error each time but is scanned only once.
        List<Field> fields = mapMaskingFieldCache.get(type);
        if (fields != null) {
            return fields;
        }

        fields = new ArrayList<>();
        // Walks up to Object so inherited private annotated fields are included; the subclass's
        // own fields come first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Field[] fs = c.getDeclaredFields();
            for (Field f : fs) {
                if (f.isAnnotationPresent(MaskingField.class)) {
                    fields.add(f);
                }
            }
        }

        mapMaskingFieldCache.put(type, fields);

        return fields;
    }

    /**
     * Decides which values maskingObject and the collection walkers treat as leaves. Every Number
     * subtype counts, for example BigDecimal, while String does not, so callers test for String
     * before calling this.
     */
    private static boolean isPrimitive(Class<?> clazz) {
        if (clazz.equals(Boolean.class)) {
            return true;
        }

        if (clazz.equals(Character.class)) {
            return true;
        }

        if (Number.class.isAssignableFrom(clazz)) {
            return true;
        }

        if (clazz.equals(Void.class)) {
            return true;
        }

        return clazz.isPrimitive();
    }

    /**
     * Keyed by class and shared by all threads, hence the concurrent map; the value is the list
     * built by getAllMaskingFields.
     */
    private static final Map<Class<?>, List<Field>> mapMaskingFieldCache = new ConcurrentHashMap<>(10);
}
