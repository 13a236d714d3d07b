/*
 * Answers what the Linka API kit asks of the app through LinkaMerchantAPIProtocol: fixed key
 * strings, a false button flag, the current location from the AppLocationService singleton, and
 * the device's ANDROID_ID read from secure settings with the stored context.
 */
package com.quamerix.maintenance;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIProtocol;
import com.quamerix.maintenance.helpers.AppLocationService;

public class AppLinkaAPIManager implements LinkaMerchantAPIProtocol {
    Context context;

    public AppLinkaAPIManager(Context appContext) {
        context = appContext;
    }

    /**
     * Requires AppLocationService to have been initialized, which MainActivity does once location
     * permission is granted.
     */
    public Location getCurLocation() {
        return AppLocationService.getInstance().getLocation();
    }

    @Override
    public String LinkaMerchantAPI_getAPIKey() {
        return "XXX";
    }

    @Override
    public String LinkaMerchantAPI_getSecretKey() {
        return "XXX";
    }

    @Override
    public boolean LinkaMerchantAPI_getIsButtonUsed() {
        return false;
    }

    @Override
    public Location getLastKnownLocation() {
        return getCurLocation();
    }
    @Override
    public String getSecureAndroidId(){
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
