// Stand-in of the host platform API (kd.bos): the standard OpenAPI operation services and the shape of their results.
package kd.bos.openapi.api.util;

import java.util.ArrayList;

import kd.bos.openapi.api.result.ApiServiceResult;

public enum ApiService {
    SAVE(false), QUERY(true), DELETE(false), SUBMIT(false), UNSUBMIT(false),
    AUDIT(false), UNAUDIT(false), ENABLE(false), DISABLE(false);

    private final boolean query;

    ApiService(boolean query) {
        this.query = query;
    }

    /** An empty result of this operation: a query result page, or an operation result with counts and per-bill results. */
    public ApiServiceResult getResultType() {
        if (query) {
            return new ApiServiceResult().member("filter", "").member("lastPage", true).member("pageNo", 1)
                    .member("pageSize", 10).member("rows", new ArrayList<>()).member("totalCount", 0);
        }
        return new ApiServiceResult().member("failCount", "0").member("result", new ArrayList<>())
                .member("successCount", "0");
    }
}
