/*
 * Final step of a master-key reset: once the lock controller has shut down, reports the
 * server-registered key and its success flag to the caller with code 0.
 */
package com.quamerix.linkaapikit.module.model;

import com.quamerix.linkaapikit.module.widget.LockPairingController;

class DeinitializeCallback implements LockPairingController.DeinitializeListener {
    final EncryptionResultCallback resultCallback;

    DeinitializeCallback(EncryptionResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onDeinitialized() {
        this.resultCallback.obtainCallback.encryptionKeyCallback.callback.onObtain(
            this.resultCallback.accessKey, this.resultCallback.success, true, 0);
    }
}
