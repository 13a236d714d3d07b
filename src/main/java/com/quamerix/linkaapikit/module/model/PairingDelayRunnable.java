/*
 * Runs once PairingStateListener's delay has passed and starts the first key write through
 * sendEncryptionKey, using the context, lock and callback held by ResetMasterKeysCallback plus the
 * newly generated key.
 */
package com.quamerix.linkaapikit.module.model;

import com.quamerix.linkaapikit.module.widget.LockPairingController;

class PairingDelayRunnable implements Runnable{
  private final PairingStateListener pairingListener;

  private final LockPairingController controller;

  PairingDelayRunnable(PairingStateListener pairingStateListener, LockPairingController controller) {
    this.pairingListener = pairingStateListener;
    this.controller = controller;
  }

  @Override
  public void run() {
    LinkaMerchantlock.sendEncryptionKey(
      this.pairingListener.resetCallback.context,
      this.controller,
      this.pairingListener.resetCallback.linka,
      this.pairingListener.resetCallback.callback,
      this.pairingListener.accessKey);
  }
}
