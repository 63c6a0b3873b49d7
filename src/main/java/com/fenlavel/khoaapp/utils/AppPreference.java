/*
 * Wraps the app's default SharedPreferences with typed getters and setters for a few navigation
 * flags and the chosen price-filter bounds. Each setter writes one key and commits before
 * returning. Each getter falls back to 0 or false when its key was never written. resetData clears
 * the navigation state but keeps the launch flag and the filter.
 */
package com.fenlavel.khoaapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreference {

    private static final String CURR_ACTIVE_BDS_INDEX = "curr_active_bds_index";
    private static final String COME_BACK_FROM_BDS_DETAIL = "come_from_bds_detail";
    private static final String FIRST_TIME_APP_LAUNCH = "first_time_app_launch";
    private static final String FILTER_PRICE_MIN = "filter_price_min";
    private static final String FILTER_PRICE_MAX = "filter_price_max";
    
    private SharedPreferences mPreferences;
    private Context mContext;

    public AppPreference(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public void setActiveBdsIndex(int currentActiveIndex) {
        SharedPreferences.Editor mE = mPreferences.edit();
        mE.putInt(CURR_ACTIVE_BDS_INDEX, currentActiveIndex);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        mE.commit();
    }

    public int getActiveBdsIndex() {
        return mPreferences.getInt(CURR_ACTIVE_BDS_INDEX, 0);
    }

    public void setComebackFromBDSDetail(boolean isComebackFromDetail) {
        SharedPreferences.Editor mE = mPreferences.edit();
        mE.putBoolean(COME_BACK_FROM_BDS_DETAIL, isComebackFromDetail);
        mE.commit();
    }
    
    public boolean isComebackFromBDSDetail() {
        return mPreferences.getBoolean(COME_BACK_FROM_BDS_DETAIL, false);
    }
    
    public void setFirstTimeAppLaunch(boolean isFirstTimeLaunchApp) {
        SharedPreferences.Editor mE = mPreferences.edit();
        mE.putBoolean(FIRST_TIME_APP_LAUNCH, isFirstTimeLaunchApp);
        mE.commit();
    }
    
    public boolean isFirstTimeAppLaunch() {
        // The default is false, so on an install that never wrote this key the method reports that
        // this is not a first launch.
        return mPreferences.getBoolean(FIRST_TIME_APP_LAUNCH, false);
    }
    
    public void setFilterPriceMin(int prMin) {
        SharedPreferences.Editor mE = mPreferences.edit();
        mE.putInt(FILTER_PRICE_MIN, prMin);
        mE.commit();
    }
    
    public int getFilterPriceMin() {
        // With both defaults at 0, the pair matches no preset band in
        // KiiCloudService.getBdsListByPrices, which then returns every listing.
        return mPreferences.getInt(FILTER_PRICE_MIN, 0);
    }
    
    public void setFilterPriceMax(int prMax) {
        SharedPreferences.Editor mE = mPreferences.edit();
        mE.putInt(FILTER_PRICE_MAX, prMax);
        mE.commit();
    }
    
    public int getFilterPriceMax() {
        return mPreferences.getInt(FILTER_PRICE_MAX, 0);
    }
    
    /**
     * Resets only the active index and the detail-return flag, committing each one separately. The
     * first-launch flag and the price filter keep their values.
     */
    public void resetData() {
        setActiveBdsIndex(0);
        setComebackFromBDSDetail(false);
    }
}
