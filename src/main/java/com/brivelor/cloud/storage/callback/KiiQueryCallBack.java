package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.query.KiiQueryResult;

/**
 * Callback of a non-blocking query. It is called on the main thread.
 *
 * @param <T> type of the elements in the result list
 */
public abstract class KiiQueryCallBack<T> {

    /**
     * Invoked when the query completed.
     *
     * @param token request ID returned by the query call
     * @param result the result, or null on error
     * @param exception the error, or null on success
     */
    public void onQueryCompleted(int token, KiiQueryResult<T> result, Exception exception) {
    }
}
