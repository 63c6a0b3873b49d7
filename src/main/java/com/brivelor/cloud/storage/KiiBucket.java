package com.brivelor.cloud.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket of the application: a named set of objects that can be queried.
 */
public class KiiBucket extends KiiBaseBucket {

    private static final AtomicInteger REQUEST_ID = new AtomicInteger();

    private final String mName;

    KiiBucket(String name) {
        this.mName = name;
    }

    /**
     * @return a new object of this bucket, created on the server when it is saved.
     */
    public KiiObject object() {
        return new KiiObject(toUri());
    }

    Uri toUri() {
        return Uri.parse("brivelor://buckets/" + mName);
    }

    /**
     * Queries the objects of this bucket with a blocking call. The result carries the key of the
     * next page, if there is one.
     *
     * @param query the query
     * @return one page of matching objects
     * @throws IOException raised if network error occured.
     * @throws NotFoundException raised if the bucket does not exist.
     */
    public KiiQueryResult<KiiObject> query(KiiQuery query) throws IOException, BadRequestException,
            UnauthorizedException, ForbiddenException, ConflictException, NotFoundException,
            UndefinedException {
        ApiResponse response = Kii.post(Utils.path(Utils.getUFEUri(toUri()).toString(), "query"),
                query.toString(), "application/vnd.kii.QueryRequest+json");
        try {
            JSONObject json = new JSONObject(response.body);
            JSONArray results = json.getJSONArray("results");
            List<KiiObject> objects = new ArrayList<KiiObject>();
            for (int i = 0; i < results.length(); i++) {
                objects.add(new KiiObject(toUri(), results.getJSONObject(i)));
            }
            String nextPaginationKey = json.optString("nextPaginationKey", null);
            return new KiiQueryResult<KiiObject>(query, objects, nextPaginationKey, this, false);
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    /**
     * Queries on a new thread and calls back on the main thread.
     *
     * @param callback called with the result or the error
     * @param query the query
     * @return request ID, passed to the callback
     */
    public int query(final KiiQueryCallBack<KiiObject> callback, final KiiQuery query) {
        final int token = REQUEST_ID.incrementAndGet();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                KiiQueryResult<KiiObject> result = null;
                Exception exception = null;
                try {
                    result = query(query);
                } catch (Exception e) {
                    exception = e;
                }
                final KiiQueryResult<KiiObject> resultFinal = result;
                final Exception exceptionFinal = exception;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onQueryCompleted(token, resultFinal, exceptionFinal);
                        }
                    }
                });
            }
        }).start();
        return token;
    }
}
