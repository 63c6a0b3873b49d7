/*
 * Initializes the Kii cloud storage SDK against its JP site in the Application's onCreate, which
 * Android runs before any activity or service starts.
 */
package com.fenlavel.khoaapp.services;

import android.app.Application;

import com.brivelor.cloud.storage.Kii;

public class AppConfigService extends Application {

    private static final String TAG = "AppConfigService";

    @Override
    public void onCreate() {
        super.onCreate();
        Kii.initialize("YOUR_KII_APP_ID", "YOUR_KII_APP_KEY",
                Kii.Site.JP);
    }

}
