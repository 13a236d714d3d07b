package com.quamerix.linkaapikit.module.api;

import android.content.Context;
import android.location.Location;

import com.quamerix.linkaapikit.module.helpers.BLEHelpers;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LocksController;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * This class describes the configuration of the LinkaAPIService which includes initialization of shared
 * resources and global logging.
 *
 */
public class LinkaAPIServiceConfig {
    public static final String URL = "https://app.linkalock.com";

    public static final boolean isDebug = true;

    /** This application's context. */
    public static Context applicationContext;

    /** This API protocol which delivers necessary information for merchants. **/
    public static LinkaMerchantAPIProtocol apiProtocol;

    /** Initializes shared resources. */
    public static void initialize(final Context applicationContext) {
        // Stored before the calls below, because LocksController.init is handed this field through
        // getApplicationContext().
        LinkaAPIServiceConfig.applicationContext = applicationContext;

        /** Initializing Preferences through the Prefs class. **/
        new Prefs.Builder()
                .setContext(applicationContext)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(applicationContext.getPackageName())
                .setUseDefaultSharedPreference(true) // If true this library will
                // share
                // the default shared
                // preference.
                .build();

        BLEHelpers.initialize(applicationContext);

        // Reads the context stored at the top of this method, so this call must stay after that
        // assignment.
        LocksController.init(getApplicationContext());

        // Called only for its side effect; the returned instance is discarded.
        LinkaAPIServiceManager.getInstanceMerchant();
    }

    /** Returns the application context. */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** Sets the API Protocol. **/
    public static void setAPIProtocol(LinkaMerchantAPIProtocol protocol) {
        apiProtocol = protocol;
    }

    /** Gets the API Protocol. **/
    public static LinkaMerchantAPIProtocol getAPIProtocol() {
        return apiProtocol;
    }

    /** Logs a message through Android log. */
    public static void log(final String msg) {
        // Logs at error level under the tag "LinkaAPIService", whatever the message's severity.
        LogHelper.e("LinkaAPIService", msg);
    }

    /** Wrapper for API protocol's {@link LinkaMerchantAPIProtocol#getSecureAndroidId}. **/
    public static String getSecureAndroidId() {
        // Throws NullPointerException unless setAPIProtocol was called first with a non-null
        // protocol.
        return getAPIProtocol().getSecureAndroidId();
    }

    /** Wrapper for API protocol's {@link LinkaMerchantAPIProtocol#getLastKnownLocation}. **/
    public static Location getLastKnownLocation() {
        // Same precondition as getSecureAndroidId: the protocol must be set, or this throws
        // NullPointerException.
        return getAPIProtocol().getLastKnownLocation();
    }
}
