package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.engine.ApiResponse;
import com.brivelor.cloud.storage.exception.IllegalKiiBaseObjectFormatException;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of a bucket: its fields as JSON, and a holder of a file body. Once saved, its URI is
 * brivelor://buckets/{bucket}/objects/{id}.
 */
public class KiiObject implements FileHolder {

    private final Uri mBucketUri;
    private JSONObject mJson;
    private Uri mUri;

    KiiObject(Uri bucketUri) {
        this(bucketUri, new JSONObject());
    }

    KiiObject(Uri bucketUri, JSONObject json) {
        this.mBucketUri = bucketUri;
        this.mJson = json;
        String id = getString("_id");
        if (id != null) {
            this.mUri = Uri.withAppendedPath(bucketUri, "objects/" + id);
        }
    }

    /**
     * An object already saved, known by its URI.
     */
    public static KiiObject createByUri(Uri uri) {
        String bucketUri = uri.toString();
        KiiObject object = new KiiObject(Uri.parse(bucketUri.substring(0, bucketUri.lastIndexOf("/objects/"))));
        object.mUri = uri;
        return object;
    }

    /**
     * @return the field's value as text, or null when the object does not have it.
     */
    public String getString(String key) {
        return mJson.isNull(key) ? null : mJson.optString(key);
    }

    /**
     * @return the field's value as a number, or 0 when the object does not have it.
     */
    public int getInt(String key) {
        return mJson.optInt(key);
    }

    @Override
    public Uri toUri() {
        return mUri;
    }

    /**
     * Creates this object on the server. An object that has been saved already is left as it is.
     */
    @Override
    public void save() throws AppException, IOException {
        if (mUri != null) {
            return;
        }
        ApiResponse response = Kii.post(Utils.path(Utils.getUFEUri(mBucketUri).toString(), "objects"),
                mJson.toString(), "application/json");
        try {
            JSONObject json = new JSONObject(response.body);
            mJson.put("_id", json.getString("objectID"));
            mJson.put("_created", json.getLong("createdAt"));
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
        mUri = Uri.withAppendedPath(mBucketUri, "objects/" + getString("_id"));
    }
}
