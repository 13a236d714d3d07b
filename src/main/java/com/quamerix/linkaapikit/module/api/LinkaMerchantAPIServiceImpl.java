/*
 * Wraps each fleet API request in a static call that fills in the stored credentials, enqueues it
 * on the shared Retrofit client and hands the reply to the caller's callback. The sign-in token,
 * user, merchant id, access tokens and firmware version live in the "LinkaAPIKit" preferences and
 * are read afresh on every call. The client's interceptor adds the auth headers only after
 * saveAuth, and merchant calls send whatever access token was last saved, either directly or by
 * fetch_access_keys. Pair-up runs as one chain: a key is fetched or created through
 * LinkaMerchantlock, connectWithKey builds a LockController from it, and the outcome reaches the
 * caller through LinkaMerchantAPICallbacks.
 */
package com.quamerix.linkaapikit.module.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.quamerix.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.quamerix.linkaapikit.module.model.Linka;
import com.quamerix.linkaapikit.module.model.LinkaMerchantlock;
import com.quamerix.linkaapikit.module.widget.LockController;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fleet API as the app calls it: each call takes the merchant's access token, the signed-in
 * user and the chosen merchant from the API kit's preferences ("LinkaAPIKit").
 */
public class LinkaMerchantAPIServiceImpl {

    /** What a pair-up reports, in the order it happens. */
    public interface LinkaMerchantAPICallbacks {
        /**
         * Fired first with the outcome for this lock; success and failed are always opposite, and
         * errorCode is 0 on success, ERROR_CONNECT when the connection fails, or the key request's
         * code when no key came back.
         */
        void callback(Linka linka, boolean success, boolean failed, int errorCode);

        /**
         * The same outcome as the call above, fired right after it, without the lock.
         */
        void callback(boolean success, boolean failed, int errorCode);

        /**
         * Progress 0 is reported before any request; progress 1 only by tryPreparePairingUp, with
         * success telling whether a key came back.
         */
        void progressCallback(boolean success, int progress);

        /**
         * Called last, and only when the lock connected, handing over the controller that made the
         * connection.
         */
        void successCallback(LockController lockController);
    }

    /**
     * Opened on every call, so nothing is cached here and a value written with commit() is seen by
     * the next read.
     */
    static SharedPreferences prefs() {
        return LinkaAPIServiceConfig.getApplicationContext().getSharedPreferences("LinkaAPIKit", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "", which is why the has/is checks below test for emptiness rather
     * than null.
     */
    static String get(String key) {
        return prefs().getString(key, "");
    }

    /**
     * Asking the manager on each call means a changed linka.api.url system property takes effect
     * at the next request.
     */
    static LinkaMerchantAPIService api() {
        return LinkaAPIServiceManager.getInstanceMerchant();
    }

    /**
     * True when the reply arrived, its HTTP code is 2xx and its status is "success". Otherwise,
     * with showError and a context, the server's message is shown.
     */
    public static boolean check(Response<? extends LinkaAPIServiceResponse> response, boolean showError, Context context) {
        // Both the HTTP code and the body's status must agree; a 200 reply whose status is not
        // "success" still counts as a failure.
        if (response != null && response.isSuccessful() && LinkaAPIServiceResponse.isSuccess(response.body())) {
            return true;
        }
        // With showError false or no context the failure is silent, as fetch_access_keys uses it.
        if (showError && context != null) {
            LinkaAPIServiceResponse error = LinkaAPIServiceManager.extractErrorFromResponse(response);
            // A null response makes the extractor return null, so the fixed "Request failed" text
            // is shown instead.
            Toast.makeText(context, error != null && error.message != null ? error.message : "Request failed", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    // Sign-in and merchant

    public static void login(Context context, String email, String password, Callback<LinkaAPIServiceResponse.LoginResponse> callback) {
        // Nothing is saved here; the caller stores the returned token with saveAuth so that the
        // interceptor starts sending it.
        api().login(email, password).enqueue(callback);
    }

    /** Whatever the server answers, the login is cleared before the callback hears of it. */
    public static void logout(Context context, final Callback<LinkaAPIServiceResponse> callback) {
        api().logout().enqueue(new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
                // Any HTTP reply, even an error code, clears the stored login before the caller
                // hears of it.
                clearAuth();
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
                // A transport failure leaves the stored login in place.
                callback.onFailure(call, t);
            }
        });
    }

    public static void saveAuth(String authToken, String userId, String userEmail) {
        // commit() writes synchronously, so a request made right after this already carries the
        // new token headers.
        prefs().edit().putString("authToken", authToken).putString("userId", userId)
                .putString("userEmail", userEmail).commit();
    }

    public static void clearAuth() {
        // Signing out also drops both access tokens, so merchant calls after it send an empty
        // token until a new one is saved.
        prefs().edit().remove("authToken").remove("userId").remove("userEmail").commit();
        clearAccessToken();
    }

    public static boolean isLoggedIn() {
        // The manager's interceptor uses this same test to decide whether to add the X-Auth-Token
        // and X-User-Id headers.
        return !get("authToken").isEmpty();
    }

    public static String getAuthToken() {
        return get("authToken");
    }

    public static String getUserId() {
        return get("userId");
    }

    public static String getUserEmail() {
        return get("userEmail");
    }

    public static void getMerchants(Context context, Callback<LinkaAPIServiceResponse.MerchantListResponse> callback) {
        api().merchant_list().enqueue(callback);
    }

    public static void saveAccessToken(String accessToken, String userAccessToken) {
        // This form also stores userAccessToken, which command_lock and command_unlock send; the
        // one-argument form below leaves any stored userAccessToken as it is.
        prefs().edit().putString("accessToken", accessToken).putString("userAccessToken", userAccessToken).commit();
    }

    public static void saveAccessToken(String accessToken) {
        prefs().edit().putString("accessToken", accessToken).commit();
    }

    public static void clearAccessToken() {
        prefs().edit().remove("accessToken").remove("userAccessToken").commit();
    }

    public static boolean hasAccessToken() {
        return !getAccessToken().isEmpty();
    }

    public static String getAccessToken() {
        return get("accessToken");
    }

    public static void saveMerchantId(String merchantId) {
        prefs().edit().putString("merchantId", merchantId).commit();
    }

    public static String getMerchantId() {
        return get("merchantId");
    }

    public static void saveIsQuameRix(boolean isQuameRix) {
        prefs().edit().putBoolean("isQuameRix", isQuameRix).commit();
    }

    public static boolean getIsQuameRix() {
        // False when the flag was never saved.
        return prefs().getBoolean("isQuameRix", false);
    }

    public static void test_access_token(Callback<LinkaMerchantAPIServiceResponse> callback) {
        // The stored token is sent as an argument so the server can check it.
        api().test_access_token(getAccessToken()).enqueue(callback);
    }

    /** A new access token for the chosen merchant, from its API keys. */
    public static void fetch_access_keys() {
        // A silent two-step chain: list the API keys, pick the entry of the chosen merchant, trade
        // its key pair for an access token and store it. Each failure along the way stops the
        // chain without any report.
        api().merchant_keys().enqueue(new Callback<LinkaAPIServiceResponse.ApiKeysResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse.ApiKeysResponse> call, Response<LinkaAPIServiceResponse.ApiKeysResponse> response) {
                // Called without a context, so a failed key list is dropped silently.
                if (!check(response, false, null)) return;
                // Each entry whose _id matches the merchant starts its own token request; with
                // several matches, whichever reply is stored last wins.
                for (LinkaAPIServiceResponse.ApiKeysResponse.Data keys : response.body().data) {
                    if (!keys._id.equals(getMerchantId())) continue;
                    api().fetch_access_token(keys.api_key, keys.secret_key).enqueue(new Callback<LinkaMerchantAPIServiceResponse>() {
                        @Override
                        public void onResponse(Call<LinkaMerchantAPIServiceResponse> call, Response<LinkaMerchantAPIServiceResponse> response) {
                            // The stored token is replaced only on a successful reply; otherwise
                            // the previous one stays.
                            if (check(response, false, null)) saveAccessToken(response.body().data.access_token);
                        }

                        @Override
                        public void onFailure(Call<LinkaMerchantAPIServiceResponse> call, Throwable t) {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse.ApiKeysResponse> call, Throwable t) {
            }
        });
    }

    // Firmware

    public static void getFirmware(Context context, Callback<LinkaAPIServiceResponse.GetFirmwareResponse> callback) {
        api().get_firmware().enqueue(callback);
    }

    public static void saveFwVersion(String version) {
        // Stored as given; getFwVersion returns "" until this has run once.
        prefs().edit().putString("fwVersion", version).commit();
    }

    public static String getFwVersion() {
        return get("fwVersion");
    }

    public static void saveFwUrl(String url) {
        prefs().edit().putString("fwUrl", url).commit();
    }

    // Locks and keys

    public static void fetch_lock(String lockSerialNo, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // The lock is looked up by serial number under the merchant's access token.
        api().fetch_lock(getAccessToken(), lockSerialNo).enqueue(callback);
    }

    public static void fetch_lock_by_number(String lockNumber, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // The same lookup as fetch_lock, but by the lock's number.
        api().fetch_lock_by_number(getAccessToken(), lockNumber).enqueue(callback);
    }

    public static void bond_lock(Linka linka, String lockNumber, Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // The lock is bonded by its MAC address, and the literal "original" is passed as it
        // stands.
        api().bond_lock(getAccessToken(), linka.lock_mac_address, lockNumber, "original").enqueue(callback);
    }

    public static void gen_master_key(Linka linka, Callback<LinkaAPIServiceResponse.GenMasterKeyResponse> callback) {
        api().gen_master_key(getAccessToken(), linka.lock_mac_address).enqueue(callback);
    }

    public static void register_new_lock_keys(Linka linka, String accessKeyMaster, String accessKeyMaster2,
                                              Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // Both master keys are registered against the lock's MAC address in one request.
        api().register_new_lock_keys(getAccessToken(), linka.lock_mac_address, accessKeyMaster, accessKeyMaster2).enqueue(callback);
    }

    /** The merchant's bikes changed since date (ms; 0 for all). */
    public static void merchant_locks(long date, Callback<LinkaAPIServiceResponse.BicycleResponse> callback) {
        // The body is built on each call, so it carries the access token stored at that moment.
        LinkaMerchantAPIService.MerchantLocksApi body = new LinkaMerchantAPIService.MerchantLocksApi();
        body.date = date;
        body.access_token = getAccessToken();
        api().merchant_locks(body).enqueue(callback);
    }

    public static void geoblocks(Context context, Callback<LinkaAPIServiceResponse.geoblocksResponse> callback) {
        api().geoblocks(getAccessToken()).enqueue(callback);
    }

    public static void get_serial_number(String lockSerialNo, double latitude, double longitude,
                                         Callback<LinkaAPIServiceResponse.SerialNumberResponse> callback) {
        // Longitude is passed before latitude, the reverse of this method's own parameter order.
        api().get_serial_number(lockSerialNo, longitude, latitude).enqueue(callback);
    }

    // Maintenance

    public static void getMaintenanceHistory(Callback<LinkaAPIServiceResponse.MaintenanceIssueResponse> callback) {
        api().maintenance_history(getAccessToken()).enqueue(callback);
    }

    public static void reportMaintenance(String lockSerialNo, String message, Callback<LinkaAPIServiceResponse> callback) {
        // This report carries no access token; updateMaintenance's three-argument form of the same
        // call does.
        api().maintenance(lockSerialNo, message).enqueue(callback);
    }

    public static void updateMaintenance(String lockSerialNo, String status, Callback<LinkaAPIServiceResponse> callback) {
        api().maintenance(lockSerialNo, getAccessToken(), status).enqueue(callback);
    }

    // Remote (cellular) commands and lock state

    public static void command_lock(String lockSerialNo, Callback<LinkaAPIServiceResponse.CommandStatusResponse> callback) {
        // Lock and unlock send both userAccessToken and the merchant token; the siren below sends
        // only the merchant token. userAccessToken is "" unless it was saved with the two-argument
        // saveAccessToken.
        api().command_lock(lockSerialNo, get("userAccessToken"), getAccessToken()).enqueue(callback);
    }

    public static void command_unlock(String lockSerialNo, Callback<LinkaAPIServiceResponse.CommandStatusResponse> callback) {
        api().command_unlock(lockSerialNo, get("userAccessToken"), getAccessToken()).enqueue(callback);
    }

    public static void command_siren(String lockSerialNo, Callback<LinkaAPIServiceResponse.CommandStatusResponse> callback) {
        api().command_siren(lockSerialNo, getAccessToken()).enqueue(callback);
    }

    public static void get_remote_command(String commandId, Callback<LinkaAPIServiceResponse.CommandStatusResponse> callback) {
        // Looks up a remote command by its id, under the merchant token.
        api().get_remote_command(commandId, getAccessToken()).enqueue(callback);
    }

    public static void sim_connection(String lockSerialNo, Callback<LinkaAPIServiceResponse> callback) {
        api().sim_connection(lockSerialNo, getAccessToken()).enqueue(callback);
    }

    /** Rental command 0 ends the bike's rental. */
    public static void endRental(int lockNumber, Callback<LinkaAPIServiceResponse> callback) {
        // The bike is named by its number here, not its serial; the fixed arguments 0, 0, 0, 2 are
        // sent as they stand.
        api().rental(lockNumber, getAccessToken(), 0, 0, 0, 2).enqueue(callback);
    }

    public static void setServiceState(String lockSerialNo, boolean outOfService, Callback<LinkaAPIServiceResponse> callback) {
        api().set_service_state(lockSerialNo, outOfService, getAccessToken()).enqueue(callback);
    }

    public static void setDeployState(String lockSerialNo, String state, Callback<LinkaAPIServiceResponse> callback) {
        api().set_deploy_state(lockSerialNo, state, getAccessToken()).enqueue(callback);
    }

    /** Shipping mode is the deploy state SUSPEND; off is DEPLOY. */
    public static void shippingMode(String lockSerialNo, boolean on, Callback<LinkaAPIServiceResponse> callback) {
        setDeployState(lockSerialNo, on ? "SUSPEND" : "DEPLOY", callback);
    }

    public static void recoveryMode(String lockSerialNo, Callback<LinkaAPIServiceResponse> callback) {
        // The flag is passed as false on every call.
        api().set_recovery_mode(lockSerialNo, false, getAccessToken()).enqueue(callback);
    }

    // Keyfobs

    public static void keyfob_get(String macAddress, Callback<LinkaAPIServiceResponse.GetKeyfobResponse> callback) {
        // Sent without any access token, keyed only by the keyfob's MAC.
        api().keyfob_get(macAddress).enqueue(callback);
    }

    public static void keyfob_assign(String macAddress, String lockSerialNo, Callback<LinkaAPIServiceResponse> callback) {
        api().keyfob_assign(macAddress, getAccessToken(), lockSerialNo).enqueue(callback);
    }

    public static void keyfob_revoke(String lockSerialNo, Callback<LinkaAPIServiceResponse> callback) {
        // A null callback is replaced by one that ignores the reply, so callers may revoke without
        // listening.
        api().keyfob_revoke(getAccessToken(), lockSerialNo).enqueue(callback != null ? callback : new Callback<LinkaAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaAPIServiceResponse> call, Response<LinkaAPIServiceResponse> response) {
            }

            @Override
            public void onFailure(Call<LinkaAPIServiceResponse> call, Throwable t) {
            }
        });
    }

    // Stations

    public static void get_stations(Callback<LinkaAPIServiceResponse.StationsResponse> callback) {
        // Fetches every beacon of the merchant under its access token.
        api().get_all_beacons(getAccessToken()).enqueue(callback);
    }

    /** The stations' log before the current one, or the one before that (second). */
    public static void prev_stations_log(boolean second, Callback<LinkaAPIServiceResponse.PreviousStationsResponse> callback) {
        (second ? api().penultimate_stations_log_2nd(getAccessToken()) : api().penultimate_stations_log(getAccessToken())).enqueue(callback);
    }

    // Tracking (dates travel as ms)

    public static void leo_current_tracking(String lockSerialNo, Date from, Callback<LinkaAPIServiceResponse.TrackingResponse> callback) {
        // The start date travels as a string of epoch milliseconds; a null date throws here,
        // before any request is made.
        api().leo_current_tracking(getAccessToken(), lockSerialNo, String.valueOf(from.getTime())).enqueue(callback);
    }

    public static void leo_tracking_history(String lockSerialNo, Callback<LinkaAPIServiceResponse.LeoTrackingResponse> callback) {
        api().leo_tracking_history(getAccessToken(), lockSerialNo).enqueue(callback);
    }

    public static void leo_tracking_info(String trackingId, Date from, Callback<LinkaAPIServiceResponse.TrackingResponse> callback) {
        // The tracking entry is named by its id, and the start date is sent in milliseconds as in
        // leo_current_tracking.
        api().leo_tracking_info(getAccessToken(), trackingId, String.valueOf(from.getTime())).enqueue(callback);
    }

    public static void merchant_activities(String lockSerialNo, String uuid, String platform, String osVersion, String fwVersion,
                                           int batteryPercent, String message, String latitude, String longitude, int status,
                                           Callback<LinkaMerchantlockAPIServiceResponse> callback) {
        // "2", "maintenance", null and the three zeros are fixed; latitude goes before longitude
        // here, and the caller's status is sent last.
        api().merchant_activities(getAccessToken(), lockSerialNo, uuid, platform, osVersion, fwVersion, "2", "maintenance",
                null, 0, 0, 0, batteryPercent, message, latitude, longitude, status).enqueue(callback);
    }

    // Pair-up: the lock's key from the server, then a connection the lock authenticates

    /** Error code of a lock that could not be connected or refused the key. */
    public static final int ERROR_CONNECT = 670;

    /** Connects to a lock of this merchant by its MAC with the key the server holds for it. */
    public static void tryPreparePairingUpV2(final String macAddress, final LinkaMerchantAPICallbacks callbacks) {
        // Only the MAC is known on this path, so the lock starts without a name.
        final Linka linka = new Linka(macAddress, null);
        // Progress 0 is reported at once, before the key lookup starts.
        callbacks.progressCallback(true, 0);
        // The lambda passes on only the key and the code; the success and server values are not
        // used.
        LinkaMerchantlock.fetchLock(macAddress, (key, success, server, code) -> connectWithKey(linka, key, code, callbacks));
    }

    /**
     * Pairs a new lock: bonds it to the merchant under lockNumber where needed, writes fresh
     * master keys to it and registers them, then connects with them as tryPreparePairingUpV2 does.
     */
    public static void tryPreparePairingUp(Activity activity, BluetoothLEDevice device, final LinkaMerchantAPICallbacks callbacks,
                                           String lockNumber) {
        // The scanned address and name seed the lock record that the key and the controller are
        // built around.
        final Linka linka = new Linka(device.getAddress(), device.getName());
        callbacks.progressCallback(true, 0);
        // lockNumber is passed on to createAccessKey for the bond step.
        LinkaMerchantlock.createAccessKey(activity, linka, (key, success, server, code) -> {
            // Progress 1 is reported before the connection attempt, with true only when a key came
            // back.
            callbacks.progressCallback(key != null, 1);
            connectWithKey(linka, key, code, callbacks);
        }, lockNumber);
    }

    static void connectWithKey(final Linka linka, LinkaMerchantlock.LinkaMerchantlockAccessKey key, int code,
                               final LinkaMerchantAPICallbacks callbacks) {
        // Without a key, both failure callbacks get the code that came back with the missing key,
        // no connection is tried and successCallback is never reached.
        if (key == null) {
            callbacks.callback(linka, false, true, code);
            callbacks.callback(false, true, code);
            return;
        }
        // The lock type from the key is set on linka before the controller is built from it.
        linka.lock_type = key.lock_type;
        // The controller is built with the application context, not the pairing activity.
        final LockController controller = new LockController(LinkaAPIServiceConfig.getApplicationContext(), linka, key);
        controller.prepare(connected -> {
            // For example, a failed connection gives error 670, and both callbacks then receive
            // success false, failed true and 670.
            int error = connected ? 0 : ERROR_CONNECT;
            callbacks.callback(linka, connected, !connected, error);
            callbacks.callback(connected, !connected, error);
            // On failure the controller is not handed out.
            if (connected) callbacks.successCallback(controller);
        });
    }
}
