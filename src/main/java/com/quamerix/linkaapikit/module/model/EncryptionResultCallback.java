/*
 * Handles the lock's answer to the second encryption-key write. On success it records the second
 * key under the key index saved before the write and shuts the controller down, letting
 * DeinitializeCallback report the registered key. On failure it reports 605.
 */
package com.quamerix.linkaapikit.module.model;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;
import com.quamerix.linkaapikit.module.widget.LockActionController;

class EncryptionResultCallback implements LockActionController.ActionCallback {
    final EncryptionKeyObtainCallback obtainCallback;

    final int previousKeyIndex;
    final LinkaMerchantlock.LinkaMerchantlockAccessKey accessKey;
    /**
     * Success flag from the server registration, not from the lock write; it is the flag the
     * caller finally receives.
     */
    final boolean success;

    EncryptionResultCallback(EncryptionKeyObtainCallback obtainCallback, int previousKeyIndex,
                             LinkaMerchantlock.LinkaMerchantlockAccessKey accessKey,
                             boolean success) {
        this.obtainCallback = obtainCallback;
        this.previousKeyIndex = previousKeyIndex;
        this.accessKey = accessKey;
        this.success = success;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            final EncryptionKeyCallback parentCallback = this.obtainCallback.encryptionKeyCallback;
            parentCallback.controller.lockControllerBundle.setKey(
                    LockKeys.parse(parentCallback.secondaryKey), this.previousKeyIndex,
                LockKeys.Privilege.PRIV_ADMIN);

            // The caller hears of success only after the controller has shut down.
            parentCallback.controller.deinitialize(new DeinitializeCallback(this));
        } else {
            this.obtainCallback.encryptionKeyCallback.controller.deinitialize(null);
            this.obtainCallback.encryptionKeyCallback.callback.onObtain(null, false, true, 605);
        }
    }
}
