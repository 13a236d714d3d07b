/*
 * Receives the lock controller's initialization result during a master-key reset. On success it
 * waits 1500 ms, then hands the controller to PairingDelayRunnable; on failure it reports the
 * connect error code to the caller without shutting anything down.
 */
package com.quamerix.linkaapikit.module.model;

import android.os.Handler;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.quamerix.linkaapikit.module.widget.LockPairingController;

class PairingStateListener implements LockPairingController.PairingListener {
    final ResetMasterKeysCallback resetCallback;
    final LinkaMerchantlock.LinkaMerchantlockAccessKey accessKey;

    PairingStateListener(ResetMasterKeysCallback resetCallback,
                         LinkaMerchantlock.LinkaMerchantlockAccessKey accessKey) {
        this.resetCallback = resetCallback;
        this.accessKey = accessKey;
    }

    @Override
    public void onInitialized(LockPairingController controller) {
        // A Handler created this way binds to the current thread's looper, so the delayed write
        // runs on the thread that delivered onInitialized.
        final Handler handler = new Handler();
        handler.postDelayed(new PairingDelayRunnable(this, controller), 1500);
    }

    @Override
    public void onInitializeFailed(LockPairingController controller) {
        // The controller failed to initialize, so no key was written.
        this.resetCallback.callback.onObtain(null, false, true, LinkaMerchantAPIServiceImpl.ERROR_CONNECT);
    }
}
