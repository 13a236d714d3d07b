/*
 * Sends one merchant_activities call for a lock with its MAC address, this device's secure Android
 * id, the OS name and release, the lock's firmware version and battery percent, the label
 * "Connected", the last known coordinates and activity code 1. The call runs asynchronously and
 * its callback only logs a refused or failed report; nothing is retried or returned to the caller.
 */
package com.quamerix.linkaapikit.module.model;

import android.location.Location;
import android.os.Build;

import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.quamerix.linkaapikit.module.helpers.LogHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a lock's activity (a connection from this app, with its battery and firmware) to the
 * fleet's merchant_activities.
 */
public class LinkaMerchantActivity {
    /** linka_activity_status of a connection from the maintenance app. */
    public static final int ACTIVITY_CONNECTED = 1;

    public static void sendActivity(Linka linka) {
        // With no last known location, both latitude and longitude go as null.
        Location location = LinkaAPIServiceConfig.getLastKnownLocation();
        // fw_version is empty until an INFO frame from the lock has filled it in.
        LinkaMerchantAPIServiceImpl.merchant_activities(linka.lock_mac_address, LinkaAPIServiceConfig.getSecureAndroidId(),
                "Android", Build.VERSION.RELEASE, linka.fw_version, linka.batteryPercent, "Connected",
                location != null ? String.valueOf(location.getLatitude()) : null,
                location != null ? String.valueOf(location.getLongitude()) : null, ACTIVITY_CONNECTED,
                new Callback<LinkaMerchantlockAPIServiceResponse>() {
                    @Override
                    public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                        // A response that check does not accept is only logged.
                        if (!LinkaMerchantAPIServiceImpl.check(response, false, null)) LogHelper.e("LinkaMerchantActivity", "Activity refused");
                    }

                    @Override
                    public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                        // Network or conversion failures are logged once and dropped.
                        LogHelper.e("LinkaMerchantActivity", "Activity not sent: " + t);
                    }
                });
    }
}
