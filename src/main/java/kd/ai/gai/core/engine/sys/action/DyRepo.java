/*
 * Splits the "ids" parameter at its first comma into two outputs, ids1 and ids2. The input map is
 * logged, including gaiParams.
 */
package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DyRepo implements IGPTAction {

    private static final Log logger = LogFactory.getLog(DyRepo.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {

        logger.info("map : {}",JSONObject.toJSONString(map));

        String gaiParams = map.get("gaiParams");

        logger.info("gaiParams : {}",gaiParams);

        String ids = map.get("ids");

        // A blank or missing ids fails through GaiExceptionUtil with OPEN_FLOW_NO_INPUT.
        GaiExceptionUtil.checkCondition(StringUtils.isNotBlank(ids), GaiErrorCode.OPEN_FLOW_NO_INPUT);

        String ids1 = ids;

        String ids2 = "";

        // Only the first comma splits the value: "a,b,c" gives ids1 "a" and ids2 "b,c". Without a
        // comma, ids1 is the whole value and ids2 is "".
        if(ids.contains(",")){

            ids1 = ids.substring(0,ids.indexOf(","));

            ids2 = ids.substring(ids.indexOf(",") + 1);
        }

        Map<String,String> mapOutput = new HashMap<>();
        mapOutput.put("ids1",ids1);
        mapOutput.put("ids2",ids2);

        return mapOutput;
    }
}
