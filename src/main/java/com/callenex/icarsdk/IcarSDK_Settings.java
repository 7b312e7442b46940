/*
 * Holds process-wide SDK settings in one eagerly created instance: the license key, an analytics
 * flag and a public log flag. Setting the key also validates it through IcarSDK_Manager.
 */
package com.callenex.icarsdk;

import android.content.Context;

import com.callenex.icarsdk.payment.IcarSDK_Manager;

public class IcarSDK_Settings {

    private static IcarSDK_Settings ourInstance = new IcarSDK_Settings();

    private String icarLicenseKey;
    private boolean enableGoogleAnalytics;
    public boolean showIcarSDKLogs;

    private IcarSDK_Settings() {
        icarLicenseKey = null;
        enableGoogleAnalytics = false;
        showIcarSDKLogs = false;
    }

    public static IcarSDK_Settings getInstance() {
        return ourInstance;
    }

    public void enableGoogleAnalytics(boolean enableGoogleAnalytics) {
        this.enableGoogleAnalytics = enableGoogleAnalytics;
    }

    public String getIcarLicenseKey() {
        return icarLicenseKey;
    }


    public boolean isGoogleAnalyticsEnabled() {
        return enableGoogleAnalytics;
    }

    /**
     * The key is stored before validation, so a rejected key still stays in place.
     * IdCloud_Connection reads this stored key and validates it again on each request.
     */
    public ICAR_LICENSE_KEY_RESULT setIcarLicenseKey(Context context, String lic) {
        icarLicenseKey = lic;
        return IcarSDK_Manager
                .getInstance()
                .isValidIcarLicenseKey(icarLicenseKey, context);
    }

    public enum ICAR_LICENSE_KEY_RESULT {
        VALID_LICENSE,
        INVALID_FORMAT,
        INVALID_CONTEXT,
        INVALID_PACKAGE_NAME,
        INVALID_DATE
    }
}
