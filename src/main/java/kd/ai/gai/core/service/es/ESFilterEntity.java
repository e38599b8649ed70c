/*
 * A mutable holder for one query filter condition: a field key, a value of any type and an
 * ESFilterType, with accessors and a toString for logging.
 */
package kd.ai.gai.core.service.es;

import kd.ai.gai.core.enuz.es.ESFilterType;

/**
 * es的过滤条件
 */
public class ESFilterEntity {

    private String filterKey;
    /**
     * Typed as Object so any kind of value fits; nothing here checks it against the filter type.
     */
    private Object filterValue;
    private ESFilterType filterType;


    /**
     * Stores the three arguments as given, with no null checks.
     */
    public ESFilterEntity(String filterKey, Object filterValue, ESFilterType filterType) {
        this.filterKey = filterKey;
        this.filterValue = filterValue;
        this.filterType = filterType;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public void setFilterKey(String filterKey) {
        this.filterKey = filterKey;
    }

    public Object getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(Object filterValue) {
        this.filterValue = filterValue;
    }

    public ESFilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(ESFilterType filterType) {
        this.filterType = filterType;
    }

    @Override
    public String toString() {
        return "ESFilterEntity{" +
                "filterKey='" + filterKey + '\'' +
                ", filterValue=" + filterValue +
                ", filterType=" + filterType +
                '}';
    }
}
