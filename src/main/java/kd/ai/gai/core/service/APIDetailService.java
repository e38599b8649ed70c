/*
 * Writes one call-detail record to gai_api_detail for each insert call. A static table maps
 * three-digit API codes to the primary keys of API info records. insert fills a new object with
 * the current user, the current time, status "C", the mapped API info key, session id, cost, error
 * code and a random bill number, then saves it at once.
 */
package kd.ai.gai.core.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class APIDetailService {

    /**
     * Public and mutable, so any caller can add or replace code mappings at runtime.
     */
    public static Map<String,Long> map= new HashMap<>();
    static {
        map.put("001",2092035834705383424L);
        map.put("002",2092036293771933696L);

        map.put("003",2107408513335583744L);

        map.put("004",2107408726448168960L);
        map.put("005",2107408893498909696L);
        map.put("006",2107409047882850304L);

        map.put("007",2107409230024696832L);
        map.put("008",2107409345468719104L);
        map.put("009",2107409514784384000L);
        map.put("010",2107409679133990912L);
        map.put("011",2107409777331037184L);
        map.put("012",2107409880578023424L);
        map.put("013",2107410001164264448L);
        map.put("014",2107410101978554368L);
        map.put("015",2107410214184576000L);
        map.put("016",2107410674735931392L);
        map.put("017",2107410808249017344L);
        map.put("018",2107410892923625472L);
    }

    /**
     * 记录接口调用明细
     *
     * @param apiCode 接口编号，对应map中的接口信息主键
     * @param cost 耗费
     * @param errCode 错误码
     * @param chatSessionId 会话id
     */
    public static void insert(String apiCode, long cost, String errCode,String chatSessionId) {
        DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("gai_api_detail");
        dObj.set("creator", RequestContext.get().getCurrUserId());
        dObj.set("createtime", new Date());
        dObj.set("billstatus", "C");
        // A code missing from the map gives null here, so the record is saved with no API info
        // reference.
        dObj.set("apiinfo", map.get(apiCode));
        dObj.set("chatsessionid", chatSessionId);
        dObj.set("cost",cost);
        dObj.set("errcode",errCode);
        // A UUID without hyphens has 32 hex characters; substring(5) drops the first five and
        // keeps 27.
        dObj.set("billno", UUID.randomUUID().toString().replace("-","").substring(5));

        // Saved straight away, one record per call with no batching.
        SaveServiceHelper.save(new DynamicObject[]{dObj});

    }
}
