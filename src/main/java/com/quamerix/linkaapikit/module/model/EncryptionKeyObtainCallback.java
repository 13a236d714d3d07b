/*
 * Continues a master-key reset after the server registered the new keys: writes the second key to
 * the lock and passes its result to EncryptionResultCallback, or shuts the controller down and
 * reports an error code.
 */
package com.quamerix.linkaapikit.module.model;

import com.quamerix.linkaapikit.module.Lock.FirmwareAPI.Comms.LockKeys;

class EncryptionKeyObtainCallback implements LinkaMerchantlock.KeyObtainCallback {
  final EncryptionKeyCallback encryptionKeyCallback;

  EncryptionKeyObtainCallback(EncryptionKeyCallback encryptionKeyCallback) {
    this.encryptionKeyCallback = encryptionKeyCallback;
  }

  @Override
  public void onObtain(LinkaMerchantlock.LinkaMerchantlockAccessKey key, boolean success,
                       boolean server, int http_code) {

    // A null key means registration was rejected or failed on the network, reported as 604.
    if (key == null) {
      this.encryptionKeyCallback.controller.deinitialize(null);
      this.encryptionKeyCallback.callback.onObtain(null, false, true, 604);
      return;
    }

    // Both indices are read before setKey so that EncryptionResultCallback can later bind the
    // second key to the slot that was previous at this point.
    int previousKeyIndex =
        this.encryptionKeyCallback.controller.lockControllerBundle.keyState.getPreviousKeyIndex();
    int currentKeyIndex = this.encryptionKeyCallback.controller.lockControllerBundle.keyState.getCurrentKeyIndex();

    this.encryptionKeyCallback.controller.lockControllerBundle.setKey(
        LockKeys.parse(this.encryptionKeyCallback.primaryKey),
        currentKeyIndex, LockKeys.Privilege.PRIV_ADMIN);

    // A false return means the write was not started, reported as 606.
    if (!this.encryptionKeyCallback.controller.doAction_SetEncryptionKey(
        LockKeys.parse(this.encryptionKeyCallback.secondaryKey),
        new EncryptionResultCallback(this, previousKeyIndex, key,
            success))) {
      this.encryptionKeyCallback.controller.deinitialize(null);
      this.encryptionKeyCallback.callback.onObtain(null, false, true, 606);
    }
  }
}
