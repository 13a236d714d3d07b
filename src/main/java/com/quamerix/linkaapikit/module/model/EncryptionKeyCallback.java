/*
 * Handles the lock's answer to the first encryption-key write in a master-key reset. On success it
 * registers the new keys with the server and hands the next step to EncryptionKeyObtainCallback,
 * which reaches the controller, the caller's callback and both key strings through this object. On
 * failure it shuts the controller down and reports code 607.
 */
package com.quamerix.linkaapikit.module.model;

import android.content.Context;

import com.quamerix.linkaapikit.module.widget.LockActionController;
import com.quamerix.linkaapikit.module.widget.LockPairingController;

final class EncryptionKeyCallback implements LockActionController.ActionCallback {
    final Context context;
    final Linka linka;
    final LinkaMerchantlock.LinkaMerchantlockAccessKey key;
    final LockPairingController controller;
    final LinkaMerchantlock.KeyObtainCallback callback;
    final String primaryKey;
    final String secondaryKey;

    EncryptionKeyCallback(Context context, Linka linka,
                          LinkaMerchantlock.LinkaMerchantlockAccessKey key,
                          LockPairingController controller,
                          LinkaMerchantlock.KeyObtainCallback callback,
                          String primaryKey, String secondaryKey) {
        this.context = context;
        this.linka = linka;
        this.key = key;
        this.controller = controller;
        this.callback = callback;
        this.primaryKey = primaryKey;
        this.secondaryKey = secondaryKey;
    }

    @Override
    public void onResult(boolean success) {
        // Once the pairing timeout has fired, the caller has already received code 601, so a late
        // answer is dropped to avoid a second report.
        if (LinkaMerchantlock.pairingTimedOut) {
            return;
        }
        LinkaMerchantlock.pairingInProgress = false;

        if (success) {
            LinkaMerchantlock.registerNewLockKeys(context, linka, key,
                new EncryptionKeyObtainCallback(this));
        } else {
            this.controller.deinitialize(null);
            this.callback.onObtain(null, false, true, 607);
        }
    }
}
