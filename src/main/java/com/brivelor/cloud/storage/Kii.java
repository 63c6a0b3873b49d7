package com.brivelor.cloud.storage;

import com.brivelor.cloud.analytics.impl.SDKClientInfo;
import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.engine.KiiCloudEngine;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Entry point of the storage SDK: holds the application's credentials and site, and hands out
 * buckets.
 */
public class Kii {

    /**
     * Java system property that, when set, replaces the site's URL (for example
     * "http://127.0.0.1:8080/api" for a server on this machine).
     */
    public static final String SITE_PROPERTY = "brivelor.cloud.site";

    private static final String SDK_VERSION = "2.1.0";

    /**
     * Sites the application may be hosted on.
     */
    public enum Site {
        JP("https://api-jp.brivelor.com/api");

        private final String url;

        Site(String url) {
            this.url = url;
        }
    }

    private static String mAppId;
    private static String mAppKey;
    private static Site mSite;

    /**
     * Must be called once, before any other call of the SDK.
     *
     * @param appId application ID
     * @param appKey application key
     * @param site the site the application is hosted on
     */
    public static void initialize(String appId, String appKey, Site site) {
        mAppId = appId;
        mAppKey = appKey;
        mSite = site;
    }

    /**
     * Gets the bucket of the application with the given name.
     *
     * @param bucketName name of the bucket
     * @return the bucket
     */
    public static KiiBucket bucket(String bucketName) {
        return new KiiBucket(bucketName);
    }

    public static String getAppId() {
        return mAppId;
    }

    public static String getAppKey() {
        return mAppKey;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The site's URL, or the value of {@link #SITE_PROPERTY} when that is set. Read on every call.
     */
    public static String getBaseURL() {
        String url = System.getProperty(SITE_PROPERTY);
        if (url != null && url.length() > 0) {
            return url;
        }
        if (mSite == null) {
            throw new IllegalStateException("Kii.initialize has not been called");
        }
        return mSite.url;
    }

    /**
     * Sets the application's headers and the current user's token on a request.
     */
    static void setHeaders(HttpRequest request) {
        request.setHeader("X-Kii-AppID", getAppId());
        request.setHeader("X-Kii-AppKey", getAppKey());
        request.setHeader("X-Kii-SDK", SDKClientInfo.getSDKClientInfo());
        KiiCloudEngine.setAuthBearer(request);
    }

    /**
     * Posts the body with the application's headers and returns the answer.
     */
    static ApiResponse post(String url, String body, String contentType) throws IOException,
            BadRequestException, UnauthorizedException, ForbiddenException, ConflictException,
            NotFoundException, UndefinedException {
        HttpPost post = new HttpPost(url);
        setHeaders(post);
        StringEntity entity = new StringEntity(body, "UTF-8");
        entity.setContentType(contentType);
        post.setEntity(entity);
        return KiiCloudEngine.getInstance().httpRequest(post);
    }
}
