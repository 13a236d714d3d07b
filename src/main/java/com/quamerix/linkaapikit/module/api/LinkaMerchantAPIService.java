/*
 * Declares the Retrofit endpoints of the merchant-side HTTP API. Each method only describes a
 * request (verb, path, and form fields or a JSON body) and returns a Call that does nothing until
 * it is executed or enqueued. The merchant's api_key and secret_key go to fetch_access_token,
 * whose reply carries access_token, and most other methods take that token back as a form field.
 * Replies are mapped onto the LinkaAPIServiceResponse family by the converter the Retrofit
 * instance is built with.
 */
package com.quamerix.linkaapikit.module.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

/**
 * Package-private, so only classes in this package can obtain the implementation that Retrofit
 * generates at run time from these annotations. Every path starts with a slash, so Retrofit
 * resolves it against the host of the base URL and drops any path segment the base URL carries.
 */
interface LinkaMerchantAPIService {

    /**
     * Exchanges the merchant key pair for a token; the reply's data holds access_token and
     * access_token_expireAt, both as plain strings.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/fetch_access_token")
    Call<LinkaMerchantAPIServiceResponse> fetch_access_token(
            @Field("api_key") String api_key,
            @Field("secret_key") String secret_key
    );

    /**
     * Sends a stored token back for checking and shares its reply type with fetch_access_token.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/test_access_token")
    Call<LinkaMerchantAPIServiceResponse> test_access_token(
            @Field("access_token") String access_token
    );


    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/fetch_lock")
    Call<LinkaMerchantlockAPIServiceResponse> fetch_lock(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no
    );

    /**
     * Looks up a lock by lock number instead of serial; the request goes to the _v2 path although
     * the method name has no suffix.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/fetch_lock_by_number_v2")
    Call<LinkaMerchantlockAPIServiceResponse> fetch_lock_by_number(
            @Field("access_token") String access_token,
            @Field("lock_number") String lock_number
    );

    /**
     * Returns every lock of the merchant as a list.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/fetch_all_locks")
    Call<LinkaMerchantlockListAPIServiceResponse> fetch_all_locks(
            @Field("access_token") String access_token
    );

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/update_lock")
    Call<LinkaMerchantlockAPIServiceResponse> update_lock_information(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("name") String name,
            @Field("user_id") String user_id,
            @Field("user_email") String user_email
    );

    /**
     * Primitives are sent through String.valueOf, so is_locked goes out as an integer such as 1
     * and the coordinates as decimal text such as 37.5, and none of them can be omitted.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/update_lock")
    Call<LinkaMerchantlockAPIServiceResponse> update_lock_full(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("name") String name,
            @Field("user_id") String user_id,
            @Field("user_email") String user_email,
            @Field("lock_battery_percent") int lock_battery_percent,
            @Field("latitude") double latitude,
            @Field("longitude") double longitude,
            @Field("is_locked") int is_locked
    );

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/gen_master_key")
    Call<LinkaAPIServiceResponse.GenMasterKeyResponse> gen_master_key(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no
    );

    /**
     * Reports one activity record for a lock. Here latitude, longitude and api_version are
     * strings, while rental sends api_version as an int, so callers format these values
     * themselves.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/merchant_activities")
    Call<LinkaMerchantlockAPIServiceResponse> merchant_activities(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("uuid") String uuid,
            @Field("platform") String platform,
            @Field("os_version") String os_version,
            @Field("fw_version") String fw_version,
            @Field("api_version") String api_version,
            @Field("app_name") String app_name,
            @Field("bike_battery") String bike_battery,
            @Field("pac") int pac,
            @Field("actuations") long actuations,
            @Field("temperature") double temperature,
            @Field("battery_percent") int battery_percent,
            @Field("msg_desc") String msg_desc,
            @Field("latitude") String latitude,
            @Field("longitude") String longitude,
            @Field("linka_activity_status") int linka_activity_status
    );

    /**
     * Identifies the lock by an int lock_number, whereas fetch_lock_by_number and bond_lock send
     * it as a string.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/rental")
    Call<LinkaAPIServiceResponse> rental(
            @Field("lock_number") int lock_number,
            @Field("access_token") String access_token,
            @Field("latitude") double latitude,
            @Field("longitude") double longitude,
            @Field("command") int command,
            @Field("api_version") int api_version
    );

    /**
     * The two maintenance overloads hit the same path with different verbs, and Java tells them
     * apart only by arity: three strings select this PUT with a token, and two select the POST
     * below, which sends no access_token.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/maintenance")
    Call<LinkaAPIServiceResponse> maintenance(
            @Field("lock_serial_no") String lock_serial_no,
            @Field("access_token") String access_token,
            @Field("maintenance_status") String maintenance_status
    );
    
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/merchants/maintenance")
    Call<LinkaAPIServiceResponse> maintenance(
            @Field("lock_serial_no") String lock_serial_no,
            @Field("message") String message
    );

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/geoblocks")
    Call<LinkaAPIServiceResponse.geoblocksResponse> geoblocks(
            @Field("access_token") String access_token
    );

    /**
     * Sends only the token, so the history covers the merchant rather than one serial.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/maintenance_history")
    Call<LinkaAPIServiceResponse.MaintenanceIssueResponse> maintenance_history(
            @Field("access_token") String access_token
    );

    /**
     * Links a serial number to a lock number and type, with lock_number sent as text.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/bond_lock")
    Call<LinkaMerchantlockAPIServiceResponse> bond_lock(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("lock_number") String lock_number,
            @Field("lock_type") String lock_type
    );
    

    /**
     * Uploads two master key strings for a serial; a null one is dropped from the form.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @PUT("/api/merchants/register_new_lock_keys")
    Call<LinkaMerchantlockAPIServiceResponse> register_new_lock_keys(
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("access_key_master") String access_key_master,
            @Field("access_key_master_2") String access_key_master_2
    );

    //Leo - LinkaMerchantAPIService
    @SuppressWarnings("unused")
    @POST("/api/leo/get_firmware")
    Call<LinkaAPIServiceResponse.GetFirmwareResponse> get_firmware (
    );
	
    /**
     * Takes longitude before latitude, the reverse of the other methods, so positional arguments
     * must follow this order.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/leo/get_serial_number")
    Call<LinkaAPIServiceResponse.SerialNumberResponse> get_serial_number (
            @Field("lock_serial_no") String lock_serial_no,
            @Field("longitude") double longitude,
            @Field("latitude") double latitude
    );
    
    /**
     * Signs in at a path outside /api/merchants; neither this method nor logout sends an
     * access_token field.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/login_v2")
    Call<LinkaAPIServiceResponse.LoginResponse> login (
            @Field("email") String email,
            @Field("password") String password
    );

    @SuppressWarnings("unused")
    @POST("/api/logout")
    Call<LinkaAPIServiceResponse> logout (
    );

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/fleetview/penultimate_stations_log")
    Call<LinkaAPIServiceResponse.PreviousStationsResponse> penultimate_stations_log (
            @Field("access_token") String access_token
    );

    /**
     * Same token-only request and PreviousStationsResponse reply as penultimate_stations_log, on
     * its own path.
     */
    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/fleetview/penultimate_stations_log_2nd")
    Call<LinkaAPIServiceResponse.PreviousStationsResponse> penultimate_stations_log_2nd (
            @Field("access_token") String access_token
    );

    @SuppressWarnings("unused")
    @FormUrlEncoded
    @POST("/api/fleetview/get_all_beacons")
    Call<LinkaAPIServiceResponse.StationsResponse> get_all_beacons (
            @Field("access_token") String access_token
    );

    /**
     * Looks up a remote command by id and returns the same CommandStatusResponse as command_lock,
     * command_unlock and command_siren, which address the lock by mac_addr rather than by serial
     * number.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/get_remote_command")
    Call<LinkaAPIServiceResponse.CommandStatusResponse> get_remote_command (
            @Field("command_id") String command_id,
            @Field("access_token") String access_token
    );

    /**
     * Sends a user field next to the token; command_siren takes no user.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/command_lock")
    Call<LinkaAPIServiceResponse.CommandStatusResponse> command_lock (
            @Field("mac_addr") String mac_addr,
            @Field("user") String user,
            @Field("access_token") String access_token
    );

    @FormUrlEncoded
    @POST("/api/merchant_api/command_unlock")
    Call<LinkaAPIServiceResponse.CommandStatusResponse> command_unlock (
            @Field("mac_addr") String mac_addr,
            @Field("user") String user,
            @Field("access_token") String access_token
    );

    @FormUrlEncoded
    @POST("/api/merchant_api/command_siren")
    Call<LinkaAPIServiceResponse.CommandStatusResponse> command_siren (
            @Field("mac_addr") String mac_addr,
            @Field("access_token") String access_token
    );

    /**
     * Addressed by MAC like the command methods, but answered with the base response type.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/sim_connection")
    Call<LinkaAPIServiceResponse> sim_connection (
            @Field("mac_addr") String mac_addr,
            @Field("access_token") String access_token
    );

    /**
     * date is caller-formatted text, and the reply type is shared with leo_tracking_info.
     */
    @FormUrlEncoded
    @POST("/api/fleetview/leo_current_tracking")
    Call<LinkaAPIServiceResponse.TrackingResponse> leo_current_tracking (
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no,
            @Field("date") String date
    );

    @FormUrlEncoded
    @POST("/api/fleetview/leo_tracking_history")
    Call<LinkaAPIServiceResponse.LeoTrackingResponse> leo_tracking_history (
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no
    );

    /**
     * Fetches one tracking entry by tracking_id instead of by serial.
     */
    @FormUrlEncoded
    @POST("/api/fleetview/leo_tracking_info")
    Call<LinkaAPIServiceResponse.TrackingResponse> leo_tracking_info (
            @Field("access_token") String access_token,
            @Field("tracking_id") String tracking_id,
            @Field("date") String date
    );

    @SuppressWarnings("unused")
    @PUT("/api/fleetview/merchantlocks")
    Call<LinkaAPIServiceResponse.BicycleResponse> merchant_locks (
            @Body MerchantLocksApi body
    );

    /**
     * Declared inside an interface, so it is implicitly public and static and can be created with
     * new from outside. Callers fill its public fields directly.
     */
    class MerchantLocksApi {
        @Expose @SerializedName("latitudeX")
        public int latitudeX;

        @Expose @SerializedName("latitudeY")
        public int latitudeY;

        @Expose @SerializedName("longitudeX")
        public int longitudeX;

        @Expose @SerializedName("longitudeY")
        public int longitudeY;

        @Expose @SerializedName("date")
        public long date;

        /**
         * Unlike in the form methods, the token travels inside the JSON body.
         */
        @Expose @SerializedName("access_token")
        public String access_token;
    };

    /**
     * The boolean goes out through String.valueOf as true or false.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/set_recovery_mode")
    Call<LinkaAPIServiceResponse> set_recovery_mode (
            @Field("lock_serial_no") String lock_serial_no,
            @Field("enable") boolean enable,
            @Field("access_token") String access_token
    );

    /**
     * state is free text; SettingConfiguration defaults deployState to DEPLOY.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/set_deploy_state")
    Call<LinkaAPIServiceResponse> set_deploy_state (
            @Field("lock_serial_no") String lock_serial_no,
            @Field("state") String state,
            @Field("access_token") String access_token
    );

    @FormUrlEncoded
    @POST("/api/merchant_api/set_service_state")
    Call<LinkaAPIServiceResponse> set_service_state (
            @Field("lock_serial_no") String lock_serial_no,
            @Field("out_of_service") boolean out_of_service,
            @Field("access_token") String access_token
    );

    /**
     * Plain GETs without any query or token parameter.
     */
    @GET("/api/merchants/merchant_list")
    Call<LinkaAPIServiceResponse.MerchantListResponse> merchant_list (
    );

    @GET("/api/merchants/merchant_keys")
    Call<LinkaAPIServiceResponse.ApiKeysResponse> merchant_keys (
    );

    /**
     * Ties a keyfob's MAC address to a lock serial. keyfob_revoke detaches by serial alone, and
     * keyfob_get looks up by MAC without a token.
     */
    @FormUrlEncoded
    @POST("/api/keyfob/assign")
    Call<LinkaAPIServiceResponse> keyfob_assign (
            @Field("mac_address") String mac_address,
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no
    );

    @FormUrlEncoded
    @POST("/api/keyfob/get")
    Call<LinkaAPIServiceResponse.GetKeyfobResponse> keyfob_get (
            @Field("mac_address") String mac_address
    );

    @FormUrlEncoded
    @POST("/api/keyfob/revoke")
    Call<LinkaAPIServiceResponse> keyfob_revoke (
            @Field("access_token") String access_token,
            @Field("lock_serial_no") String lock_serial_no
    );

    /**
     * Sends two settings as ints that match audio and gpsOffBatteryPercent in
     * SettingConfiguration, where -1 marks an unset value; being primitives, both are always sent.
     */
    @FormUrlEncoded
    @POST("/api/merchant_api/modify_settings_lock")
    Call<LinkaAPIServiceResponse> modify_settings_lock (
            @Field("mac_addr") String mac_addr,
            @Field("access_token") String access_token,
            @Field("audio") int audio,
            @Field("gpsOffBatteryPercent") int gpsOffBatteryPercent
    );

}
