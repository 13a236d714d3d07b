package com.quamerix.linkaapikit.module.api;

import android.location.Location;

/**
 * Interface for merchants to implement so that they can use LinkaAPIService.
 *
 */
public interface  LinkaMerchantAPIProtocol {
    /**
     * Registered through LinkaAPIServiceConfig.setAPIProtocol. Its wrappers call this object
     * without a null check, so it must be set before use.
     */
    String LinkaMerchantAPI_getAPIKey();
    String LinkaMerchantAPI_getSecretKey();
    boolean LinkaMerchantAPI_getIsButtonUsed();

    /**
     * Gets a clients Secure Unique ID.
     * @return Clients security account ID
     */
    String getSecureAndroidId();

    /**
     * Uses the Location API to get locations.
     * @return Last known location of device
     */
    Location getLastKnownLocation();
}
