package com.brivelor.cloud.storage.query;

import android.text.TextUtils;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import java.io.IOException;
import java.util.List;

/**
 * Represents a query result.
 *
 * @param <T> type of the elements in the result list
 */
public class KiiQueryResult<T> {

    private KiiQuery mQuery;
    private List<T> mResult;
    private boolean hasNext;
    private KiiBaseBucket mBucket;
    private boolean mIsTrashed;

    /**
     * The constructor of KiiQueryResult
     * @param query Search Result KiiQuery
     * @param result return value
     * @param paginationKey a next pagenation query key for the search
     * @param bucket current Bucket
     * @param isTrashed whether the search result is trashed
     */
    public KiiQueryResult(KiiQuery query, List<T> result,
    		             String paginationKey, KiiBaseBucket bucket, boolean isTrashed) {
        this.mQuery = query;
        this.mResult = result;
        // A null or empty key marks the last page.
        this.hasNext = !TextUtils.isEmpty(paginationKey);
        if (this.hasNext) {
            // This changes the caller's query in place. The next-page query is that same object
            // carrying the new key. With no key, any earlier key stays on it.
            this.mQuery.setNextPaginationKey(paginationKey);
        }
        this.mBucket = bucket;
        this.mIsTrashed = isTrashed;
    }

    /**
     * get the search result data
     *
     * @return return value
     */
    public List<T> getResult() {
        return this.mResult;
    }

    /**
     * judge whether there is another page
     *
     * @return true --another page
     *          false --no another page
     */
    public boolean hasNext() {
        return this.hasNext;
    }

    /**
     * get the next page query
     *
     * @return the KiiQuery, or null if there is no next page
     */
    public KiiQuery getNextKiiQuery() {
        if (this.hasNext) {
            // This returns the same instance held by this result, not a copy.
            return this.mQuery;
        } else {
            return null;
        }
    }


	/**
	 * gets the next page query result with blocking method. Only results from a KiiBucket can be paged.
	 * @return query result
	 * @throws IOException raised if network error occured.
	 * @throws BadRequestException raised if invalid parameter specified.
	 * @throws UnauthorizedException raised if user is not properly authenticated.
	 * @throws ForbiddenException raised if no permission to perform the operation.
	 * @throws ConflictException raised on a conflict.
	 * @throws NotFoundException raised if invalid bucket name is specified.
	 * @throws UndefinedException raised if unknown error.
	 */
    public KiiQueryResult<T> getNextQueryResult()
            throws IOException, BadRequestException, UnauthorizedException, ForbiddenException,
            ConflictException, NotFoundException, UndefinedException {
        // This runs before the bucket check, so the last page always fails with
        // IllegalStateException.
        if (!this.hasNext) {
            throw new IllegalStateException("End of the page. no more results.");
        }

        KiiQuery query = getNextKiiQuery();
        // Only a KiiBucket can run the follow-up query. Any other KiiBaseBucket type fails here
        // with a RuntimeException.
        if (!(this.mBucket instanceof KiiBucket)) {
            throw new RuntimeException("Unexpected error! " + this.mBucket.getClass().getCanonicalName());
        }

        // This unchecked cast relies on the bucket returning results of the same element type as
        // this page.
        @SuppressWarnings("unchecked")
		KiiQueryResult<T> result =
            (KiiQueryResult<T>) ((KiiBucket)this.mBucket).query(query);
        return result;
    }

    /**
     * gets the next page query result with non-blocking method. Only results from a KiiBucket can be paged.
     * @param callback callback will be called when request finished.
     * @return request ID of the query
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public int getNextQueryResult(KiiQueryCallBack<T> callback){

        if (!this.hasNext) {
            throw new IllegalStateException("End of the page. no more results.");
        }

        KiiQuery query = getNextKiiQuery();
        if (!(this.mBucket instanceof KiiBucket)) {
            throw new RuntimeException("Unexpected error! " + this.mBucket.getClass().getCanonicalName());
        }

        // A raw cast is used so the typed callback can be passed to the bucket's query method.
        return ((KiiBucket)this.mBucket).query((KiiQueryCallBack) callback, query);
    }

}
