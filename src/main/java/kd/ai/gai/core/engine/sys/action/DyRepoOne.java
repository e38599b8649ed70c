/*
 * Returns a single "id" output holding the part of the input "id" before its first comma.
 */
package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DyRepoOne implements IGPTAction {
    private static final Log logger = LogFactory.getLog(DyRepoOne.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {

        logger.info("map : {}",JSONObject.toJSONString(map));

        String id = map.get("id");

        Map<String,String> mapOutput = new HashMap<>();
        // split drops nothing before the first comma, so "7,8" gives "7", and a value with no
        // comma is returned whole.
        mapOutput.put("id",id.split(",")[0]);
        return mapOutput;
    }
}
