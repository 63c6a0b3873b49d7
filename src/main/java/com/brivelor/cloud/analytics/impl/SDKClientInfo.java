/*
 * Builds the client descriptor once, at class load, as sn=aa followed by sv= the SDK version and
 * pv= the Android API level. Integer.toString never returns an empty string, so pv is always
 * present.
 */
package com.brivelor.cloud.analytics.impl;

import android.os.Build;
import android.text.TextUtils;

import com.brivelor.cloud.storage.Kii;

public class SDKClientInfo {

  private static String mSDKClientInfo = "sn=aa";

  static {
    mSDKClientInfo += ";sv=" + Kii.getSDKVersion();

    int platformValue = Build.VERSION.SDK_INT;
    String platformVersion = Integer.toString(platformValue);
    if (!TextUtils.isEmpty(platformVersion)) {
      mSDKClientInfo += ";pv=" + platformVersion;
    }
  }

  public static String getSDKClientInfo() {
    return mSDKClientInfo;
  }
}
