/*
 * Reads the JSON configuration stored under the name vip_knowledge_config in gai_n2a_param_config
 * and returns it parsed. When the record is missing, or its value_tag is blank, the method returns
 * an empty JSONObject instead of null, so callers can read keys without a null check.
 */
package kd.ai.gai.core.n2aparam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class N2aParamConfig {
    private static final String GAI_N2A_PARAM_CONFIG = "gai_n2a_param_config";

    public static JSONObject getAppConfigInfo(){
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(GAI_N2A_PARAM_CONFIG,"value_tag",new QFilter[]{new QFilter("name","=","vip_knowledge_config")});
        if(dynamicObject == null){
            return new JSONObject();
        }
        String config = dynamicObject.getString("value_tag");
        if(StringUtils.isBlank(config)){
            return new JSONObject();
        }
        return JSON.parseObject(config);
    }
}
