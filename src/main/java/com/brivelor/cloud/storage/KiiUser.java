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
 * A user of the application. The one logged in is the current user, whose token signs the SDK's
 * requests.
 */
public class KiiUser {

    private static KiiUser sCurrentUser;

    private final String mId;
    private final String mAccessToken;

    private KiiUser(String id, String accessToken) {
        this.mId = id;
        this.mAccessToken = accessToken;
    }

    /**
     * @return the logged-in user, or null when nobody is logged in.
     */
    public static synchronized KiiUser getCurrentUser() {
        return sCurrentUser;
    }

    /**
     * Logs the user in and makes it the current user.
     *
     * @throws BadRequestException raised if the server refuses the credentials.
     */
    public static KiiUser logIn(String username, String password) throws AppException, IOException {
        JSONObject request = new JSONObject();
        try {
            request.put("username", username);
            request.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error", e);
        }
        ApiResponse response = Kii.post(Utils.path(Kii.getBaseURL(), "oauth2", "token"),
                request.toString(), "application/json");
        try {
            JSONObject json = new JSONObject(response.body);
            KiiUser user = new KiiUser(json.getString("id"), json.getString("access_token"));
            synchronized (KiiUser.class) {
                sCurrentUser = user;
            }
            return user;
        } catch (JSONException e) {
            throw new IllegalKiiBaseObjectFormatException(e.getMessage());
        }
    }

    public Uri toUri() {
        return Uri.parse("brivelor://users/" + mId);
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
