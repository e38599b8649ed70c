/*
 * Builds a platform query filter from condition JSON by reusing NL2FilterService. The JSON is
 * parsed for the form, post-processed, and converted to one QFilter per condition, and those
 * filters are chained with and.
 */
package kd.ai.gai.core.util;

import java.util.List;

import kd.ai.gai.core.nl2filter.Filter;
import kd.ai.gai.core.nl2filter.NL2FilterService;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 业务对象相关的转换
 */
public class EntityUtils {

    private EntityUtils() {
    }

    /**
     * 把过滤条件 JSON 转成 formId 对应业务对象上的 QFilter。JSON 与自然语言查单的条件格式相同：
     * [{"property":"billno","operator":"=","value":"A001"}, ...]，基础资料名称、日期文本按该业务对象的字段
     * 转换后，各条件以 and 连接。空文本或空条件返回 null（不过滤）；格式错误抛出 KDBizException。
     */
    public static QFilter transFilterJson2QFilter(String formId, String filterJson) {
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }
        NL2FilterService service = new NL2FilterService();
        Filter filter = service.parseFilter(formId, filterJson);
        // A parse that yields no conditions also returns null, so callers get null rather than an
        // empty filter.
        if (filter == null || filter.getConditions() == null || filter.getConditions().isEmpty()) {
            return null;
        }
        List<QFilter> qFilters = service.convertFilter(service.postProcessFilter(formId, filter));
        QFilter result = null;
        for (QFilter qFilter : qFilters) {
            // Folds from the left: conditions q1, q2 and q3 give q1.and(q2).and(q3), and an empty
            // conversion list leaves null.
            result = result == null ? qFilter : result.and(qFilter);
        }
        return result;
    }
}
