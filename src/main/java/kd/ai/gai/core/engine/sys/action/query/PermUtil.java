/*
 * Builds the permission filter for an entity as an expression string and joins it to a caller's
 * filter. getPermissionFilters asks the platform for list permission filters, drops null filters
 * and "in"/"not in" filters with empty value lists, combines the rest with "and" and converts them
 * through ConvertQFilterToAlgo. Results are cached per entity under "<entityNumber>/perm".
 * andPermission then wraps a caller filter and that expression in two parenthesized groups after
 * checking that the caller's brackets and quotes balance.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

public class PermUtil {

  private static final Log log = LogFactory.getLog(OQLExecutor.class);

  public static String getPermissionFilters(String entityNumber) {
    String cacheKey = entityNumber + "/perm";
    long begin = System.currentTimeMillis();
    try {
      String cacheVal = CacheUtil.getFromCache(cacheKey);
      // The "empty" marker is not treated as a cache hit, so entities with no permission
      // expression are rebuilt on every call.
      if (StringUtils.isNotEmpty(cacheVal) && !"empty".equals(cacheVal)) {
        return cacheVal;
      }
      MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
      String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());

      // The application id is resolved from the entity's app number because the permission lookup
      // needs it.
      List<QFilter> orgFilters = PermissionFilterUtil.getListPermissionFilters(met, true, appId, null,
              new UserService());
      String filterExpr = "";
      if (!orgFilters.isEmpty()) {
        QFilter allFilter = null;
        for (QFilter filter : orgFilters) {
          if (filter == null) {
            continue;
          }
          if (!checkQFilter(filter)) {
            continue;
          }
          if (allFilter == null) {
            allFilter = filter;
          } else {
            // Filters are chained with "and" onto the first kept filter, which is the one
            // converted below.
            allFilter.and(filter);
          }
        }

        if (allFilter != null) {
          filterExpr = new ConvertQFilterToAlgo(allFilter).tryConvertToAlgoExpression();
        }
      }
      // An empty result is stored as "empty" so the cached entry is never an empty string.
      CacheUtil.putToCache(cacheKey, StringUtils.isEmpty(filterExpr) ? "empty" : filterExpr);
      return filterExpr;
    } catch (Exception ex) {
      log.error("", ex);
      // Runtime exceptions are rethrown as they are, and checked ones are wrapped so callers see a
      // single unchecked type.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new IllegalStateException("failed to build permission filters for " + entityNumber, ex);
    } finally {
      long cost = System.currentTimeMillis() - begin;
      // Only calls slower than one second are logged.
      if (cost > 1_000) {
        log.info("PermUtil.getPermissionFilters cost:{}ms", cost);
      }
    }
  }

  /**
   * Wraps the caller's filter and the permission filter as "(filters) and (permission)". A filter
   * whose ")" closes a "(" it did not open, outside quoted text (in ' or "), would end the first
   * group early and put its rest beside the permission clause, so it is refused.
   */
  static String andPermission(String filters, String permissionFilters) {
    // depth counts open brackets outside quotes; on the first unmatched ")" the loop stops with
    // depth at -1, so the check below rejects it. For example, "a) or (b" stops at the first ")".
    int depth = 0;
    char quote = 0;
    for (char c : filters.toCharArray()) {
      if (c == '\'' || c == '"') {
        // A quote opens only when none is open and closes only on the same character, so a "
        // inside '...' is literal text.
        quote = quote == 0 ? c : (quote == c ? 0 : quote);
      } else if (quote == 0 && c == '(') {
        depth++;
      } else if (quote == 0 && c == ')' && --depth < 0) {
        break;
      }
    }
    if (depth != 0 || quote != 0) {
      throw new IllegalArgumentException("unbalanced parentheses or quotes in filter: " + filters);
    }
    return "(" + filters + ") and (" + permissionFilters + ")";
  }

  /**
   * Returns false only for an "in" or "not in" filter whose array or collection value is empty;
   * every other filter is kept. The compare operator is lowercased with the English locale so the
   * match does not depend on the default locale.
   */
  private static boolean checkQFilter(QFilter filter) {
    String lcp = filter.getCP().toLowerCase(Locale.ENGLISH);
    if (lcp.equals("in") || lcp.equals("not in")) {
      Object value = filter.getValue();
      if (value.getClass().isArray()) {
        int c = Array.getLength(value);
        return c != 0;
      }
      if (value instanceof Set) {
        return !((Set<?>) value).isEmpty();
      }
      if (value instanceof Collection) {
        return !((Collection<?>) value).isEmpty();
      }
    }

    return true;
  }
}
