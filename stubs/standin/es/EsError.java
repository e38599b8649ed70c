// Stand-in of an Elasticsearch 7.10 server (outside this code): an error answered in Elasticsearch's error format.
package standin.es;

final class EsError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final String type;
    final String index;

    EsError(int status, String type, String reason) {
        this(status, type, reason, null);
    }

    EsError(int status, String type, String reason, String index) {
        super(reason);
        this.status = status;
        this.type = type;
        this.index = index;
    }

    static EsError noIndex(String index) {
        return new EsError(404, "index_not_found_exception", "no such index [" + index + "]", index);
    }
}
