/*
 * Reads, writes and deletes named string parameters stored as records of one form, keyed by the
 * name field. Reads and saves both find the record through getConfigDo, which takes the record
 * with the highest id for a name, so duplicate names resolve to the newest one. Saves put the
 * value into value_tag, and reads prefer value_tag over value, so a saved value is what a later
 * read returns.
 */
package kd.ai.gai.core.service.config;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GaiParamConfigService {

    public static final String KEY_NAME="name";

    public static final String KEY_TYPE="type";

    public static final String KEY_DESC="desc";

    public static final String KEY_VALUE="value";

    public static final String KEY_VALUE_TAG="value_tag";


    /**
     * Loads at most one record ordered by id descending, so the highest id wins when several
     * records share a name. Returns null when nothing matches.
     */
    private static DynamicObject getConfigDo(String name){
        QFilter qFilter = new QFilter(KEY_NAME, "=", name);
        DynamicObject[] configDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(),
                "name,type,desc,value,value_tag,creator",
                new QFilter[]{qFilter},
                "id desc", 1);
        if (configDoArr.length>0){
            return configDoArr[0];
        }
        return null;
    }

    /**
     * Returns value_tag when it is non-empty, otherwise the value field. A missing record yields
     * an empty string, which cannot be told apart from a stored empty value.
     */
    public static String getConfigValue(String name){
        DynamicObject configDo = getConfigDo(name);
        if (configDo!=null){
            String value = configDo.getString(KEY_VALUE);
            String valueTag = configDo.getString(KEY_VALUE_TAG);
            return StringUtils.isNotEmpty(valueTag)?valueTag:value;
        }
        return "";
    }


    /**
     * Updates the newest record for the name, or creates one if none exists. The value goes into
     * value_tag and value is cleared, which matches the read order in getConfigValue. Type is
     * always set to "String" and creator to the current user. Returns the first saved object, or
     * null.
     */
    public static DynamicObject save(String name,String value,String desc){
        DynamicObject configDo = getConfigDo(name);
        if (configDo==null){
            configDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId());
        }
        configDo.set(KEY_NAME, name);
        configDo.set(KEY_VALUE, "");
        configDo.set(KEY_VALUE_TAG, value);
        configDo.set(KEY_DESC, desc);
        configDo.set(KEY_TYPE, "String");
        configDo.set("creator", RequestContext.get().getCurrUserId());

        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{configDo});
        if (saveObjs!=null && saveObjs.length>0){
             return (DynamicObject)saveObjs[0];
        }
        return null;
    }

    /**
     * The filter matches on name alone, so every record with that name is deleted, not just the
     * newest; the helper's int result is returned unchanged.
     */
    public static int delete(String name){
        return DeleteServiceHelper.delete(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(),
                new QFilter(KEY_NAME, "=", name).toArray());
    }

}
