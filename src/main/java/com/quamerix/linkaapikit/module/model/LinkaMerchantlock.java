/*
 * Obtains a lock's access key, asking the server first and writing fresh keys to the lock when the
 * server holds no usable one. createAccessKey fetches the lock's record: a registered, unrevoked
 * key is returned directly, a 507 reply leads to bondLock, and other usable replies regenerate the
 * master keys. Those keys are then written to the lock through a chain of callback classes that
 * ends by registering them with the server. Results reach the caller through
 * KeyObtainCallback.onObtain, and two static flags shared with EncryptionKeyCallback guard that
 * chain against its timeout.
 */
package com.quamerix.linkaapikit.module.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.quamerix.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.api.LinkaMerchantlockAPIServiceResponse;
import com.quamerix.linkaapikit.module.api.SettingConfiguration;
import com.quamerix.linkaapikit.module.helpers.LogHelper;
import com.quamerix.linkaapikit.module.widget.LockControllerBundle;
import com.quamerix.linkaapikit.module.widget.LockPairingController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkaMerchantlock {

    public static String TAG = "LinkaMerhcantLock";
    /**
     * Looks the lock up by its MAC address; lockId is used only when the server answers 507 and
     * bondLock is tried.
     */
    public static void createAccessKey(final Context context, final Linka linka, final KeyObtainCallback callback, final String lockId) {
        LinkaMerchantAPIServiceImpl.fetch_lock(linka.lock_mac_address, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    boolean success = false;
                    LinkaMerchantlockAPIServiceResponse fetchLockResp = response.body();
                    if (fetchLockResp != null) {
                        LinkaMerchantlockAPIServiceResponse.Data data = fetchLockResp.data;
                        // Only a key that is registered and not revoked is handed back; any other
                        // body, including a null one, falls through to a master-key reset below.
                        if (data != null && data.is_key_registered && !data.is_key_revoked) {
                            success = true;

                            LinkaMerchantlockAccessKey accessKey = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(data);
                            // The configuration is copied as it stands, possibly null, whereas
                            // fetchLock substitutes an empty one and adds the status fields.
                            accessKey.settingConfiguration = fetchLockResp.data.setting_configuration;
                            callback.onObtain(accessKey, true, true, 0);
                        }
                    }

                    if (!success)
                        startLinkaResettingMasterKeys(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                } else {
                    // A rejected reply with code 507 is retried as a bond request; other codes
                    // pass through as http_code, and -1 stands for no reply at all.
                    if (response != null && response.code() == 507) {
                        bondLock(linka, callback, lockId);
                    } else if (response != null) {
                        callback.onObtain(null, false, true, response.code());
                    } else {
                        callback.onObtain(null, false, true, -1);
                    }
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }
    /**
     * Looks up a lock's stored key and status without ever starting a reset; any unusable reply or
     * network failure is reported as -1.
     */
    public static void fetchLock(final String mac_address, final KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.fetch_lock(mac_address, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if(LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    boolean success = false;
                    LinkaMerchantlockAPIServiceResponse fetchLockResp = response.body();
                    if (fetchLockResp != null) {
                        LinkaMerchantlockAPIServiceResponse.Data data = fetchLockResp.data;
                        if ((data!= null) && data.is_key_registered && !data.is_key_revoked) {
                            success = true;
                            Log.e("Tobin",String.valueOf(data.lock_type));
                            LinkaMerchantlockAccessKey accessKey =
                                    LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(fetchLockResp.data);
                            // The status fields are copied from the top level of the reply onto
                            // the setting configuration, so callers read them there. lastCellPing,
                            // keyfob and deployState keep the configuration's own value when the
                            // top-level value is null. A reply without a configuration starts from
                            // an empty one.
                            accessKey.settingConfiguration = fetchLockResp.data.setting_configuration != null ? fetchLockResp.data.setting_configuration : new SettingConfiguration();

                            if(fetchLockResp.data.lastCellPing != null){
                                accessKey.settingConfiguration.lastCellPing = fetchLockResp.data.lastCellPing;
                            }
                            accessKey.settingConfiguration.active = fetchLockResp.data.active;
                            accessKey.settingConfiguration.is_lost = fetchLockResp.data.is_lost;
                            accessKey.settingConfiguration.out_of_service = fetchLockResp.data.out_of_service;

                            if(fetchLockResp.data.keyfob != null)
                                accessKey.settingConfiguration.keyfob = fetchLockResp.data.keyfob;

                            accessKey.settingConfiguration.recoveryMode = fetchLockResp.data.recovery_mode;
                            if(fetchLockResp.data.deploy_state != null)
                                accessKey.settingConfiguration.deployState = fetchLockResp.data.deploy_state;

                            Log.e("Tobin",accessKey.lock_type);

                            callback.onObtain(accessKey, true, true, 0);
                        }
                    }

                    if(!success)
                        callback.onObtain(null, false, true, -1);
                } else {
                    callback.onObtain(null, false, true, -1);
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }


    // Generates new master keys on the server, then pairs with the lock to install them
    public static void startLinkaResettingMasterKeys(Context context, Linka linka, KeyObtainCallback callback) {
        LinkaMerchantAPIServiceImpl.gen_master_key(linka, new ResetMasterKeysCallback(context, linka, callback));
    }


    /**
     * Single result channel for every operation here: in the shown calls the key is null exactly
     * when success is false, server is always true, and http_code is 0 on success, an HTTP status,
     * -1 for a network failure or missing reply, or a step-specific code such as 601 for the
     * pairing timeout.
     */
    public interface KeyObtainCallback {
        void onObtain(LinkaMerchantlockAccessKey key, boolean success, boolean server, int http_code);
    }


    /**
     * Holds the key strings for one lock, each starting empty. makeLinkaMerchantlockAccessKey
     * fills only adminKey2, v2AdminKey, v2AdminKey2, lock_type and masterKey, while
     * accessMasterKey and the origin keys are filled only by ResetMasterKeysCallback for freshly
     * generated keys.
     */
    public static class LinkaMerchantlockAccessKey {
        public String lock_type = "";
        public SettingConfiguration settingConfiguration;
        String accessMasterKey = "";
        String masterKey = "";
        String originKey = "";
        String originKeyV2 = "";
        String adminKey2 = "";
        String v2AdminKey = "";
        String v2AdminKey2 = "";

        public String getMasterKey() {
            return masterKey;
        }

        public String getAdminKey_2() {
            return adminKey2;
        }

        public String getV2_AdminKey_2() {
            return v2AdminKey2;
        }

        /**
         * Copies only non-null fields, so a field absent from the reply keeps its empty default.
         * Example: a reply with only access_key_master_2 set yields masterKey equal to it, with
         * every other string, lock_type included, left as "".
         */
        public static LinkaMerchantlockAccessKey makeLinkaMerchantlockAccessKey(LinkaMerchantlockAPIServiceResponse.Data data) {
            LinkaMerchantlockAccessKey accessKey = new LinkaMerchantlockAccessKey();

            if (data.access_key_admin_2 != null)
                accessKey.adminKey2 = data.access_key_admin_2;

            if (data.v2_access_key_admin != null)
                accessKey.v2AdminKey = data.v2_access_key_admin;

            if (data.lock_type != null)
                accessKey.lock_type = data.lock_type;

            if (data.v2_access_key_admin_2 != null)
                accessKey.v2AdminKey2 = data.v2_access_key_admin_2;

            if (data.access_key_master_2 != null) {
                accessKey.masterKey = data.access_key_master_2;
            }
            return accessKey;
        }
    }


    /**
     * Asks the server to bond the lock under lockId. A usable key is returned with no setting
     * configuration, a reply without one leads to a master-key reset, and a rejected reply passes
     * its HTTP code through.
     */
    static void bondLock(Linka linka, KeyObtainCallback callback, String lockId) {
        LinkaMerchantAPIServiceImpl.bond_lock(linka, lockId, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if (LinkaMerchantAPIServiceImpl.check(response, false, null)) {
                    boolean success = false;
                    LinkaMerchantlockAPIServiceResponse bondLockResp = response.body();
                    if (bondLockResp != null) {
                        LinkaMerchantlockAPIServiceResponse.Data data = bondLockResp.data;
                        if (data != null && data.is_key_registered && !data.is_key_revoked) {
                            success = true;

                            LinkaMerchantlockAccessKey accessKey = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(data);
                            callback.onObtain(accessKey, true, true, 0);
                        }
                    }

                    if (!success) {
                        startLinkaResettingMasterKeys(LinkaAPIServiceConfig.getApplicationContext(), linka, callback);
                    }
                } else {
                    callback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }


    /**
     * Shared by the timeout runnable in sendEncryptionKey and EncryptionKeyCallback; true from the
     * start of a key write until the lock answers the first write.
     */
    static boolean pairingInProgress = false;
    /**
     * Set when the timeout fires first, so EncryptionKeyCallback ignores a late answer; being
     * static, the same two flags serve every pairing.
     */
    static boolean pairingTimedOut = false;
    /**
     * Writes the first of the two new master keys to the lock, starting the chain
     * EncryptionKeyCallback, registerNewLockKeys, EncryptionKeyObtainCallback,
     * EncryptionResultCallback, DeinitializeCallback.
     */
    static void sendEncryptionKey(final Context context, final LockPairingController controller, final Linka linka,
        KeyObtainCallback callback, LinkaMerchantlockAccessKey key) {
        String primaryKey = key.masterKey;
        String secondaryKey = key.accessMasterKey;
        if (controller != null) {
            LockControllerBundle bundle=controller.lockControllerBundle;
            bundle.setOriginKeys(key.originKey,key.originKeyV2,bundle.originKeyMode);

            // The order depends on the bundle's current key index. Example: with index 0 the lock
            // receives accessMasterKey first and masterKey second; with any other index, masterKey
            // first and accessMasterKey second.
            if (bundle.keyState.getCurrentKeyIndex() == 0) {
                primaryKey = key.accessMasterKey;
                secondaryKey = key.masterKey;
            }
        }

        // Both flags are reset before the timer is armed, so a timed-out flag left by an earlier
        // pairing does not make EncryptionKeyCallback drop this pairing's answer.
        pairingInProgress = true;
        pairingTimedOut = false;


            final Handler handler = new Handler();
            // Handler.postDelayed takes milliseconds, so 12000 * 2 gives 24000 ms, that is 24
            // seconds.
            final int pairingTimeout = 12000 * 2;
            // Gives up on pairing if the lock has not answered in time
            Runnable giveUp = new Runnable() {
                @Override
                public void run() {
                    // Acts only while the first write is still unanswered; once the lock has
                    // answered, later steps report their own codes.
                    if (pairingInProgress) {
                        pairingTimedOut = true;
                        controller.deinitialize(null);
                        callback.onObtain(null, false, true, 601);
                    }
                }
            };
            handler.postDelayed(giveUp, pairingTimeout);

            LogHelper.e(TAG, "Set Encryption key !!");
            // EncryptionKeyCallback receives both key strings so later steps can write the second
            // key and set the bundle's keys.
            controller.doAction_SetEncryptionKey(LockKeys.parse(primaryKey), new EncryptionKeyCallback(context, linka, key,
                    controller, callback, primaryKey,secondaryKey));

    }

    /**
     * Registers both new master keys with the server, accessMasterKey then masterKey, and returns
     * the key built from the reply. That key has an empty accessMasterKey, since
     * makeLinkaMerchantlockAccessKey does not fill it.
     */
    static void registerNewLockKeys(final Context context, final Linka linka, final LinkaMerchantlockAccessKey key
            , final KeyObtainCallback callback){
        LinkaMerchantAPIServiceImpl.register_new_lock_keys(linka, key.accessMasterKey, key.masterKey, new Callback<LinkaMerchantlockAPIServiceResponse>() {
            @Override
            public void onResponse(Call<LinkaMerchantlockAPIServiceResponse> call, Response<LinkaMerchantlockAPIServiceResponse> response) {
                if(LinkaMerchantAPIServiceImpl.check(response, false, context)) {
                    LinkaMerchantlockAccessKey registeredKey = LinkaMerchantlockAccessKey.makeLinkaMerchantlockAccessKey(response.body().data);
                    callback.onObtain(registeredKey, true, true, 0);
                } else {
                    callback.onObtain(null, false, true, response.code());
                }
            }

            @Override
            public void onFailure(Call<LinkaMerchantlockAPIServiceResponse> call, Throwable t) {
                callback.onObtain(null, false, true, -1);
            }
        });
    }

}
