/*
 * Turns a language model's JSON reply into filter conditions and runs them as a business data
 * query. parseFilter cuts the outermost [...] from the reply and maps it to FilterCondition
 * objects. postProcessFilter then rewrites base data references into id lists, and after that
 * converts date strings into Date values. convertFilter maps each condition to a QFilter, and the
 * Filter overload of queryData chains these last steps before it loads records.
 */
package kd.ai.gai.core.nl2filter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 自然语言到过滤条件
 *
 */
public class NL2FilterService {
    private static final Log LOG = LogFactory.getLog(NL2FilterService.class);

    public static final ErrorCode JSON_FORMAT_ERROR = new ErrorCode("gai.json_format_error",
            ResManager.loadKDString("错误的JSON格式", "gai.json_format_error", "ai-gai-core", new Object[0]));

    /**
     * 查询业务库
     *
     * @param entityNumber
     * @param selectProperties 需要的返回字段（包括分录），逗号分隔
     * @param filter
     * @return
     */
    public DynamicObject[]  queryData(String entityNumber, String selectProperties, Filter filter) {
        // Post-processing changes the passed filter's conditions in place before they are
        // converted.
        filter = postProcessFilter(entityNumber, filter);
        QFilter[] qFilters = convertFilter(filter).toArray(new QFilter[0]);
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, qFilters);
    }

    /**
     * json到过滤条件
     *
     * @param llmJSONResult
     * @return
     */
    public Filter parseFilter(String entityNumber, String llmJSONResult) {
        // An empty reply gives null rather than an exception, so callers must check for null
        // before passing the result on.
        if (StringUtils.isEmpty(llmJSONResult)) {
            LOG.warn("参数为空");
            return null;
        }
        // Takes the first '[' and the last ']', so prose around the array is dropped. For example,
        // "Result: [{...}] done" keeps only "[{...}]", while "[]" still passes the check.
        int startIndex = llmJSONResult.indexOf('[');
        int lastIndex = llmJSONResult.lastIndexOf(']');
        if (!(startIndex >= 0 && lastIndex >= startIndex + 1)) {
            throw new KDBizException(JSON_FORMAT_ERROR,llmJSONResult);
        }
        List<FilterCondition> conditions = null;
        try {
            conditions = JSONArray.parseArray(llmJSONResult.substring(startIndex, lastIndex + 1),
                    FilterCondition.class);
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(JSON_FORMAT_ERROR,llmJSONResult);
        }
        Filter filter = new Filter();
        filter.setConditions(conditions);
        return filter;
    }

    /**
     * 过滤条件后续处理，包括基础资料、日期时间等格式处理
     *
     * @param entityNumber
     * @param filter
     * @return
     */
    public Filter postProcessFilter(String entityNumber, Filter filter) {
        // Base data matching runs first. The list value it sets is not a String, so the date step
        // that follows leaves that condition alone.
        IFilterPostProcessor baseDataProcessor = new BaseDataMatchProcessor();
        Filter processedFilter = baseDataProcessor.postProcess(entityNumber, filter);
        DateProcessor dateProcessor = new DateProcessor();
        processedFilter = dateProcessor.postProcess(entityNumber, processedFilter);
        return processedFilter;
    }

    /**
     * 查询业务库
     *
     * @param entityNumber
     * @param selectProperties 需要的返回字段（包括分录），逗号分隔
     * @param filter
     * @return
     */
    public DynamicObject[] queryData(String entityNumber, String selectProperties, QFilter[] filter) {
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, filter);
    }

    /**
     * Builds one QFilter per condition, in list order, from the condition's property, operator and
     * value.
     */
    public List<QFilter> convertFilter(Filter filter) {
        List<QFilter> filters = new ArrayList<QFilter>(filter.getConditions().size());
        for (FilterCondition condition : filter.getConditions()) {
            filters.add(new QFilter(condition.getProperty(), condition.getOperator(), condition.getValue()));
        }
        return filters;
    }


}
