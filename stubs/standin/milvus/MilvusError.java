// Stand-in of the Milvus server (outside this code): a refused request, answered with a failing Milvus status.
package standin.milvus;

import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.Status;

/**
 * Turns a refusal into a failing Milvus status. Only four kinds exist here, where the Milvus
 * server reports many more error codes.
 */
final class MilvusError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final int code;

    private MilvusError(ErrorCode errorCode, int code, String reason) {
        super(reason);
        this.errorCode = errorCode;
        this.code = code;
    }

    static MilvusError collectionNotFound(String name) {
        return new MilvusError(ErrorCode.CollectionNotExists, 100, "can't find collection[database=default][collection=" + name + "]");
    }

    static MilvusError notLoaded(String name) {
        return new MilvusError(ErrorCode.UnexpectedError, 101, "collection not loaded[collection=" + name + "]");
    }

    static MilvusError indexNotFound(String what) {
        return new MilvusError(ErrorCode.IndexNotExist, 700, "index not found[" + what + "]");
    }

    static MilvusError invalid(String reason) {
        return new MilvusError(ErrorCode.IllegalArgument, 1100, reason);
    }

    Status status() {
        return Status.newBuilder().setErrorCode(errorCode).setCode(code).setReason(getMessage()).build();
    }

    static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).setCode(0).build();
    }
}
