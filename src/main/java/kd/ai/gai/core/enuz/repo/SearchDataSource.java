/*
 * Two bare search data source constants, ES and MILVUS, with no fields.
 */
package kd.ai.gai.core.enuz.repo;

public enum SearchDataSource {
    ES, MILVUS;
}
