/*
 * Resumes a bill natural-language query node. It turns the model's reply into a filter, queries
 * the bill entity with it, and publishes status, count, the filter text and the matched rows as
 * node outputs. onInject hands the message to an overload of setOutputParams. That overload calls
 * the inherited map-based setOutputParams twice on success (summary fields, then rows under
 * "result"), once when no conditions were produced, and once more from its catch block before
 * rethrowing a business exception. Rows are serialized to maps with DcJsonSerializer, and
 * multilingual values are reduced to the current locale by dataProcess.
 */
package kd.ai.gai.core.flow.biz.callback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.nl2filter.Filter;
import kd.ai.gai.core.nl2filter.NL2FilterService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 查询单据节点回调
 */
public final class QueryEntityNodeCallbackImpl extends AbstractNodeCallBack<BillNLQueryAction> {
    private static final Log log = LogFactory.getLog(QueryEntityNodeCallbackImpl.class);

    public QueryEntityNodeCallbackImpl(Context context, Flow gaiFlow, BillNLQueryAction action) {
        super(context, gaiFlow, action);
    }


    @Override
    public boolean onInject(Execution e, Object params) {
        log.info("QueryEntityNodeHandler callback");
        QueryEntityCallbackMessage callbackMessage = (QueryEntityCallbackMessage) params;
        // 输出消息体
        setOutputParams(e, callbackMessage);
        return true;
    }

    /**
     * This overload takes the callback message itself and writes outputs through the inherited
     * map-based setOutputParams.
     */
    public void setOutputParams(Execution e, QueryEntityCallbackMessage callbackMessage) {
        // 输出消息体
        String allMsg = callbackMessage.getAllMsg();
        Map<String, Object> extProperties = new HashMap<>();
        try {

            NL2FilterService nl2FilterService = new NL2FilterService();
            // Parsing uses the raw reply, before the code-fence markers are stripped below.
            Filter filter =  nl2FilterService.parseFilter(callbackMessage.getEntityNumber(), allMsg);

            // Removes markdown fences so the stored message is plain text, for example
            // "```json{...}```" becomes "{...}".
            allMsg = allMsg.replaceAll("```json|```", "").trim();
            // step1: 生成查询条件成功
            if(filter !=null && filter.getConditions().size()>0) {
                DynamicObject[] dataObjs = nl2FilterService.queryData(callbackMessage.getEntityNumber(), callbackMessage.getSelectProperties(), filter);
                // A null query result counts as 0 rows. The count is stored as a string while
                // status is a Boolean.
                int count = dataObjs == null ? 0 : dataObjs.length;
                extProperties.put("count",String.valueOf(count));
                extProperties.put("status", true);
                extProperties.put("message", allMsg);
                extProperties.put("metaData", action.getMetaData());
                extProperties.put("filter", filter.getConditions().toString());

                // The summary is written before the rows. If serialization fails afterwards, the
                // catch block rewrites the same map with status false, and count, metaData and
                // filter are kept.
                setOutputParams(e, extProperties);

                // dataObjs转为map写入输出
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(action.getBillId());
                // A null result becomes an empty array, so "result" is then an empty list.
                List<Map> list = serializeToMap(dataObjs == null ? new DynamicObject[0] : dataObjs, mainEntityType);

                List<Map> lists =  new ArrayList<>(16);
                for (int i = 0; i<list.size(); i++){
                    // Each row map is cleaned in place before being added to the output list.
                    dataProcess((HashMap)list.get(i));
                    lists.add((HashMap)list.get(i));
                }
                Map<String, Object> result = new HashMap<>();
                result.put("result", lists);
                setOutputParams(e, result);
            }else {//step2: 失败
                extProperties.put("status", false);
                extProperties.put("message", "查询失败,生成查询条件失败" + allMsg);
                setOutputParams(e, extProperties);
            }
        } catch (Exception ex) {
            // extProperties is reused, so any fields set before the failure stay alongside the
            // error status.
            extProperties.put("message", "查询异常");
            extProperties.put("status", false);
            setOutputParams(e, extProperties);
            log.error("query message failed:{}" + ex.getMessage(), ex);
            // The wrapped error appends the reply text, which may be raw or already fence-stripped
            // depending on where the failure happened.
            throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage() + allMsg));
        }
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * 将多语言值替换为当前语言的值，并递归处理嵌套的map
     *
     * @param map
     */
    public void dataProcess(HashMap<String, Object> map) {
        // Replacing the value of an existing key is not a structural change to the HashMap, so
        // iteration continues safely. Values held inside lists are not visited.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof OrmLocaleValue){
                map.put(entry.getKey(), (((OrmLocaleValue) (entry.getValue())).getLocaleValue()));
            }else if (entry.getValue() instanceof Map){
                dataProcess((HashMap)entry.getValue());
            }
        }

    }

    // 序列化
    public static String serialize(Object[] result,  DynamicObjectType dt) {
        // 配置默认组件
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
        b.setOnlyDbProperty(false);

        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(false);// 可以自行控制是否需要多语全量
        // Each object is serialized to its own JSON string, so the result is a JSON array of
        // strings, not of nested objects.
        String[] r = new String[result.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = jsr.serializeToString(result[i], null);
        }
        return JSON.toJSONString(r);
    }

    public static List<Map> serializeToMap(Object[] result,  DynamicObjectType dt) {
        // 配置默认组件
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
        b.setOnlyDbProperty(false);

        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(false);// 可以自行控制是否需要多语全量
        // One map per input object, in the same order.
        List<Map> r = new ArrayList<>(result.length);
        for (int i = 0; i < result.length; i++) {
            Map<String, Object> map = jsr.serializeToMap(result[i], null);
            r.add(map);
        }
        return r;
    }
}
