/*
 * Base type for search results that carry the query, a similarity value, a topK count and a typed
 * item list supplied by subclasses, and that keep the item class at runtime.
 */
package kd.ai.gai.core.repo.result;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class RepoSearchResult<T> {
    private String query;
    private float similarity;
    private int topK;

    private final Class<T> typeParameterClass;

    public abstract List<T> getItems();

    /**
     * Reads the type argument from the direct superclass of the runtime class, so a subclass must
     * extend this type with a concrete class argument. A class extending MetaRepoResult sees a
     * non-parameterized superclass and gets IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public RepoSearchResult() {
        Type superClass = this.getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) superClass).getActualTypeArguments();
            this.typeParameterClass = (Class<T>) typeArguments[0];
        } else {
            throw new IllegalArgumentException("无法确定泛型类型");
        }
    }

    public Class<T> getItemsClass() {
        return typeParameterClass;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

}
