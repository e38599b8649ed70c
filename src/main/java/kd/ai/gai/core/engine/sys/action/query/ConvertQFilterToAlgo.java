/*
 * Turns an ORM QFilter and its nested and/or filters into a textual condition, for example age >
 * 18 and (id in (1,2) or name like '%a%'). The public method writes the filter's own condition
 * first. resolveNests then appends each nested filter, converted recursively by a new instance,
 * and adds the parentheses that keep the grouping. Full-text ftlike and match conditions are first
 * rewritten into like filters by parseFtlike and converted the same way. Conditions that have no
 * text form throw IllegalArgumentException, which callers must handle.
 */
package kd.ai.gai.core.engine.sys.action.query;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.util.StringUtils;

public class ConvertQFilterToAlgo {
    private QFilter qFilter;

    public ConvertQFilterToAlgo(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public String tryConvertToAlgoExpression() throws IllegalArgumentException {
        StringBuilder expr = new StringBuilder(128);
        tryConvertToAlgoExpression(expr);
        // Nested filters follow the own condition. A nest that converts to empty text is skipped
        // together with its operator, and no operator is written when nothing precedes it.
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (!nests.isEmpty()) {
            resolveNests(nests, expr, (nest) -> {
                String subFilter = (new ConvertQFilterToAlgo(nest.getFilter())).tryConvertToAlgoExpression();
                if (StringUtils.isNotEmpty(subFilter)) {
                    if (expr.length() > 0) {
                        expr.append(' ').append(nest.getOp()).append(' ');
                    }
                    expr.append(subFilter);
                }
                return null;
            });
        }
        return expr.toString();
    }

    /**
     * Example: own condition a = 1 with nests [or b = 2, and c = 3]. The presence of an or adds a
     * leading parenthesis, giving "(a = 1", and the or nest appends "or b = 2". The following and
     * nest wraps the text so far into "((a = 1 or b = 2)" and then appends "and c = 3". The final
     * closing parenthesis gives "((a = 1 or b = 2) and c = 3)".
     */
    private void resolveNests(List<QFilter.QFilterNest> nests, StringBuilder expr, Function<QFilter.QFilterNest, Void> nestFunction) {
        boolean withOr = false;
        boolean allOr = true;
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }
        if (withOr) {
            expr.insert(0, '(');
        }
        // When every nest is or, the single outer pair of parentheses is enough and no inner
        // grouping is added.
        if (allOr) {
            for (QFilter.QFilterNest nest : nests) {
                nestFunction.apply(nest);
            }
        } else {
            boolean preIsAnd = true;
            for (QFilter.QFilterNest nest : nests) {
                boolean and = nest.isAnd();
                // Without this, an and after an or would bind only to its neighbour. Wrapping the
                // text so far keeps the left-to-right grouping.
                if (!preIsAnd && and) {
                    expr.insert(0, '(');
                    expr.append(')');
                }
                nestFunction.apply(nest);
                preIsAnd = and;
            }
        }
        if (withOr) {
            expr.append(')');
        }
    }

    /**
     * Writes only this filter's own condition; nests are added by the public method afterwards.
     */
    private void tryConvertToAlgoExpression(StringBuilder expr) {
        // The operator is lowercased with an English locale, so checks such as "in" or "is null"
        // do not depend on the caller's case or the default locale. The lowercased form is also
        // the one written out.
        String lcp = this.qFilter.getCP().toLowerCase(Locale.ENGLISH);
        // All rejection checks run before anything is appended, so a rejected filter leaves expr
        // unchanged.
        if ("exists".equals(lcp) || "not exists".equals(lcp)) {
            throw new IllegalArgumentException("Cannot convert to Algo expression. QCP.EXISTS, QCP.NOT_EXISTS does not supported.");
        }
        if (this.qFilter.isJoinFilter()) {
            throw new IllegalArgumentException("Cannot convert to Algo expression. Join filter does not supported.");
        }
        if (this.qFilter.__getSelfDefinedQParameter() != null) {
            throw new IllegalArgumentException("Cannot convert to Algo expression. SelfDefinedQParameter does not supported.");
        }
        if (this.qFilter.isExpressValue()) {
            throw new IllegalArgumentException("Cannot convert to Algo expression. ExpressValue does not supported.");
        }
        boolean needAppendCp = true;
        boolean needAppendValue = true;

        // Full-text conditions are replaced by an and/or tree of like filters and converted
        // recursively, so their text depends on parseFtlike.
        if ("ftlike".equals(lcp) || "match".equals(lcp)) {
            QFilter qFilter = this.parseFtlike();
            expr.append((new ConvertQFilterToAlgo(qFilter)).tryConvertToAlgoExpression());
        } else {
            StringBuilder tmpStr = new StringBuilder();
            tmpStr.append(this.qFilter.getProperty()).append(' ');
            QFilterHint qFilterHint = this.qFilter.getQFilterHint();

            // 字符串 Like 处理
            if (qFilterHint != null) {
                Object v = null;
                if (qFilterHint instanceof LikeHint) {
                    LikeHint likeHint = (LikeHint) qFilterHint;
                    v = this.getValue(likeHint.isAppendLeftPercent(), likeHint.isAppendRightPercent(), likeHint.isEscape());
                } else if (qFilterHint instanceof NotLikeHint) {
                    NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
                    v = this.getValue(notLikeHint.isAppendLeftPercent(), notLikeHint.isAppendRightPercent(), notLikeHint.isEscape());
                } else if (qFilterHint instanceof FTLikeHint) {
                    FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
                    v = this.getValue(ftLikeHint.isAppendLeftPercent(), ftLikeHint.isAppendRightPercent(), ftLikeHint.isEscape());
                }
                // With a like-type hint, the pattern is written directly with single quotes
                // doubled. For example, a LikeHint adding both percents to O'Neil gives name like
                // '%O''Neil%'. The generic operator and value steps are then turned off.
                tmpStr.append(lcp).append(' ').append('\'').append(String.valueOf(v).replace("'", "''")).append('\'');
                needAppendCp = false;
                needAppendValue = false;
            }

            // An empty value with = or != becomes a null test, for example remark is null. Other
            // operators fall through to the generic path.
            if (this.qFilter.getValue() instanceof QEmptyValue) {
                if ("=".equals(lcp)) {
                    tmpStr.append("is null");
                    needAppendCp = false;
                    needAppendValue = false;
                } else if ("!=".equals(lcp)) {
                    tmpStr.append("is not null");
                    needAppendCp = false;
                    needAppendValue = false;
                }
            }

            if (needAppendCp) {
                tmpStr.append(lcp);
            }

            // Operators that are already null tests take no value.
            if (lcp.equals("is null") || lcp.equals("is not null")) {
                needAppendValue = false;
            }

            if (needAppendValue) {
                Object[] params = null;
                Object value = this.qFilter.getValue();
                // Multi-valued inputs are collected into a HashSet, so duplicates are removed and
                // the order follows the set rather than the input. For example, [1,2,2] yields two
                // values.
                if (value.getClass().isArray()) {
                    int c = Array.getLength(value);
                    Set<Object> set = new HashSet(c);

                    for (int i = 0; i < c; ++i) {
                        set.add(Array.get(value, i));
                    }

                    params = set.toArray(new Object[0]);
                } else if (value instanceof Set) {
                    params = ((Set) value).toArray(new Object[0]);
                } else if (value instanceof Collection) {
                    Set<Object> set = new HashSet((Collection) value);
                    params = set.toArray(new Object[0]);
                } else if (value instanceof Iterable) {
                    Set<Object> set = new HashSet(16);
                    for (Object item : (Iterable<?>) value) {
                        set.add(item);
                    }
                    params = set.toArray(new Object[0]);
                } else if (value instanceof MultiBaseDataFilterValue) {
                    // A MultiBaseDataFilterValue is unwrapped, and its collection keeps
                    // duplicates, unlike the branches above.
                    Object originValue = ((MultiBaseDataFilterValue) value).getValue();
                    if (originValue instanceof Collection) {
                        params = ((Collection) originValue).toArray();
                    } else {
                        params = new Object[]{originValue};
                    }
                } else {
                    params = new Object[]{value};
                }

                StringBuilder sb = new StringBuilder(params.length * 10);
                for (Object param : params) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }

                    if (param != null) {
                        Class<?> cls = param.getClass();
                        // Numbers and Booleans are written bare. Everything else is quoted, with
                        // single quotes doubled, and a null item gets no literal.
                        if (QFilterUtil.isNumber(cls) || cls == Boolean.class) {
                            sb.append(param);
                        } else {
                            sb.append('\'').append(String.valueOf(param).replace("'", "''")).append('\'');
                        }
                    }
                }

                // When no value text was produced, "in" becomes in (null) and any other operator
                // drops the whole condition by nulling tmpStr. For example, an empty set with =
                // appends nothing.
                if (sb.length() == 0) {
                    tmpStr = lcp.equals("in") ? tmpStr.append(" (null)") : null;
                } else {
                    String valueString = sb.toString();
                    // "in" and "not in" get a parenthesised list such as id in (1,2). Other
                    // operators get one space and the value, such as age > 18.
                    if (lcp.equals("in") || lcp.equals("not in")) {
                        tmpStr.append(" (").append(valueString).append(')');
                    } else {
                        tmpStr.append(' ').append(valueString);
                    }
                }
            }

            if (tmpStr != null && tmpStr.length() > 0) {
                expr.append(tmpStr);
            }

        }
    }

    /**
     * Builds a like pattern from the filter value. Non-strings pass through unchanged. Strings are
     * escaped first when asked and then get % on the chosen sides, so escaping never touches the
     * added wildcards.
     */
    private Object getValue(boolean addLeftPercent, boolean addRightPercent, boolean escape) {
        Object value = qFilter.getValue();
        if (!(value instanceof String)) {
            return value;
        } else {
            String newValue = (String)value;
            if (escape) {
                newValue = ORMUtil.escapeChars(newValue, (String)null);
            }

            if (addLeftPercent) {
                newValue = "%" + newValue;
            }

            if (addRightPercent) {
                newValue = newValue + "%";
            }

            return newValue;
        }
    }

    /**
     * 将全文检索条件拆解为 like 条件
     */
    private QFilter parseFtlike() {
        // A match-slot property carries its properties and values encoded in the original value.
        // Otherwise the single property is matched against the original value.
        boolean isMatchSolt = QMatches._isMatchSolt(qFilter.getProperty());
        QMatches.Match m;
        if (isMatchSolt) {
            m = QMatches.__decode(String.valueOf(qFilter.getOriginValue()));
        } else {
            m = new QMatches.Match(new String[]{String.valueOf(qFilter.getOriginValue())}, new String[]{qFilter.getProperty()});
        }

        boolean isMultiValue = QMatches.__isMultiValueMatchSolt(qFilter.getProperty());
        QFilter ret = null;
        String lcp = "like";

        // Every property and value pair becomes one like filter, and the pairs are joined with or.
        // For example, properties name and number with value abc and no hint give name like %abc%
        // or number like %abc%.
        for(String property : m.getProperties()) {
            for(String value : m.getValues()) {
                QFilter f;
                // In a multi-value slot, a value is split into parts that must all match. The
                // parts are joined with and before the result is or-ed with the other pairs.
                if (isMultiValue) {
                    String[] andVS = QMatches.splitMultiValue(value);
                    f = null;

                    for (String v : andVS) {
                        QFilter ff;
                        // Start-with and contains hints are passed on to the new filter instead of
                        // wrapping the value in % here.
                        if (ORMUtil.isFtlikeStartWith(qFilter.getQFilterHint())) {
                            ff = new QFilter(property, lcp, v, QFilterHint.STARTWITH);
                        } else if (ORMUtil.isFtlikeContains(qFilter.getQFilterHint())) {
                            ff = new QFilter(property, lcp, v, QFilterHint.CONTAINS);
                        } else {
                            v = "%" + v + "%";
                            ff = new QFilter(property, lcp, v);
                        }

                        f = f == null ? ff : f.and(ff);
                    }

                    ret = ret == null ? f : ret.or(f);
                } else {
                    if (ORMUtil.isFtlikeStartWith(qFilter.getQFilterHint())) {
                        f = new QFilter(property, lcp, value, QFilterHint.STARTWITH);
                    } else if (ORMUtil.isFtlikeContains(qFilter.getQFilterHint())) {
                        f = new QFilter(property, lcp, value, QFilterHint.CONTAINS);
                    } else {
                        value = "%" + value + "%";
                        f = new QFilter(property, lcp, value);
                    }

                    ret = ret == null ? f : ret.or(f);
                }
            }
        }

        // Stays null when the match has no properties or no values.
        return ret;
    }

}
