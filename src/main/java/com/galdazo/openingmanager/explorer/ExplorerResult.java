/*
 * Pairs a fetch status with the parsed explorer response. The constructor rejects SUCCESS without
 * a response, so response is non-null whenever status is SUCCESS; the error statuses may carry
 * null.
 */
package com.galdazo.openingmanager.explorer;

import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;

public class ExplorerResult {
    public enum Status {
        SUCCESS, GENERIC_ERROR, CONNECTION_ISSUE
    }
    public Status status;
    public PositionQueryResponse response;

    public ExplorerResult(Status status, PositionQueryResponse response) {
        if (status == Status.SUCCESS && response == null) {
            throw new IllegalArgumentException("A successful result must have a response object.");
        }
        this.status = status;
        this.response = response;
    }
}
